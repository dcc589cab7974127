/*
 * Handles the player screen's user actions (play, pause, replay, seeking, speed, subtitles, ads,
 * overlays and closing) by checking mPlayer and its state, then updating the player, the
 * controller view and the trackers. A speed change takes one of two paths: it either steps through
 * the rate list from the parameters, or it moves to another playlist variant by releasing the
 * player and initializing again at a rescaled position. Preparing, initializing and changing
 * orientation are posted to mHandler as messages rather than run inline. Closing sets
 * mPlayerClosing, releases the player and finishes the host activity with a result code: 2 when
 * the user closes the player, 3 when casting starts.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import java.util.List;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

import org.json.JSONException;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {

	protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

	private boolean mShouldInitialize = false;
	private boolean mWaitingReplay = false;
	private boolean mPlayerClosing = false;
	private boolean mShouldAutoPlay = true;
	private AnalyticsGA mAnalyticsGA;

	private Context mContext;
	private Handler mHandler;
	private MoviePlayerParam mMoviePlayerParam;
	private MoviePlayerAsset mContentVideoAsset;
	private MovieControllerView mMovieControllerView;
	private VideoTracker mCurrentMediaTracker;
	private ContentVideoTracker mContentVideoTracker;
	private AdManagerInterface mAdManager;
	private MoviePlayerInterface mPlayer;
	private SubtitleHandler mSubtitleHandler;
	private ClickThroughHandler mClickThroughHandler;
	private MovieScaler mMovieScaler;

	private int mPlayListIndex = 0;
	private VariantPlaylist mPlayList = null;
	/**
	 * Duration of the variant at the playlist's first index, recorded just before switching away
	 * from it.
	 */
	private int mFirstIndexVariantDuration = 0;
	/**
	 * Start position for the next variant after a switch, already rescaled to that variant's
	 * speed.
	 */
	private int mChangeContentPosition = 0;
	/**
	 * The -1.0f start value is not in any rate list, so the first toggle's indexOf returns -1 and
	 * the next index picks element 0.
	 */
	private float currentPlaybackRate = -1.0f;

	private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;
	private MoviePlayerAsset mCurrentMoviePlayerAsset;
	private PlayerFragmentCallback mPlayerFragmentCallback;
	/**
	 * Both skip amounts are read once when the fragment is built, and a value of 0 turns that skip
	 * button into a no-op.
	 */
	private final int skipBackwardButtonSeconds = (int)RemoteEnv.getSkipBackwardSeconds();
	private final int skipForwardButtonSeconds = (int)RemoteEnv.getSkipForwardSeconds();

	public interface PlayerFragmentCallback {
		void onCallbackEvent(OverlayWebViewJSBuilder builder);
		void onCompletePlayback();
		void onPrepare();
		void onReplayPlayback();
	}

	public interface OverlayWebViewFragmentControlInterface {
		boolean getOverlayWebViewVisibility();
		void setOverlayWebViewVisibility(boolean visibility);
		boolean isShowingOverlayWebView();
		boolean isOverlayWebViewAvailable();
	}

	/**
	 * Switches the playback rate of the content video.
	 * Does nothing for live content.
	 **/
	public void toggleSpeed() {
		Log.enter(TAG, "toggleSpeed");

		if (mPlayer == null) {
			return;
		}

		if (isPlayInPlayingOrPauseState()) {
			if (isPlaybackRateAvailableByIntentParams()) {
				if (mPlayer.isLive()){
					return;
				}
				// Live streams never change rate, and DVR streams change rate only when the player
				// does not report being within the duration that resets the rate.
				if(mPlayer.isDVR() == false || mPlayer.isPlayingWithinDurationToResetPlaybackRate() == false) {
					List<Float> allSpeed = mMoviePlayerParam.getPlaybackRates();
					// With rates [1.0, 1.5, 2.0], a current 1.5 gives index 1 and moves to 2.0,
					// and a current 2.0 gives index 2, which is at least size-1, so it wraps to
					// 1.0.
					int currentSpeedIndex = allSpeed.indexOf(currentPlaybackRate);
					if (currentSpeedIndex >= allSpeed.size() - 1) {
						currentPlaybackRate = allSpeed.get(0);
					} else {
						currentPlaybackRate = allSpeed.get(currentSpeedIndex + 1);
					}
					mPlayer.setPlaybackRate(currentPlaybackRate);

					if (mMovieControllerView != null) {
						mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
						mMovieControllerView.toggleSpeedButtonVisibility(true);
					}

					// The tracker gets a rate-change event only while the player reports state 3,
					// and the new rate is added as a query parameter first.
					if (mContentVideoTracker != null &&
							mPlayer.getCurrentState() == 3) {
						mContentVideoTracker.addQueryParam("playbackrate", String.valueOf(currentPlaybackRate));
						mContentVideoTracker.sendChangePlaybackRateEvent(mContentVideoAsset.getLastPlaybackPosition());
					}

					if(mPlayer != null)
						saveCurrentPosLocalPlayback(mPlayer.getCurrentPosition(), "onChangeContentSpeed");
				}else {
					Log.d(TAG, "Do not change the playbackRate because it may be out off live windows");
					return;
				}
			}else {
				if(mPlayList == null){
					return;
				}
				//content switching
				mHandler.removeCallbacksAndMessages(null);
				toggleProgressDialog(true);
				// The position and speed are captured before releasePlayer, because the player and
				// mMoviePlayerParam are replaced below.
				int oldPosition = mPlayer.getCurrentPosition();
				double oldSpeed = mMoviePlayerParam.getSpeed();
				int startIndex = mPlayList.getFirstIndex();
				if(mPlayListIndex == startIndex) {
					mFirstIndexVariantDuration = mPlayer.getDuration();
				}
				releasePlayer();

				mPlayListIndex = mPlayList.getNextIndex(mPlayListIndex);
				mMoviePlayerParam = mPlayList.get(mPlayListIndex);
				mMovieControllerView.setSpeedButtonValue(mMoviePlayerParam.getSpeed());
				mMovieControllerView.toggleSpeedButtonVisibility(true);

				double newSpeed = mMoviePlayerParam.getSpeed();
				// This keeps the same point in the content across variants of different speed, so
				// 60000 at old speed 1.0 becomes 60000 / 2.0 * 1.0 = 30000 in a 2.0 variant.
				mChangeContentPosition = (int)((double)oldPosition / newSpeed * oldSpeed);

				// The new variant's session id is written back into the cookie only when the
				// variant carries a non-empty one.
				if(TextUtils.isEmpty(mPlayList.get(mPlayListIndex).getSid()) == false)
					WebApiHelper.restoreSessionIdInCookie(getActivity(), mPlayList.get(mPlayListIndex).getSid());
				// The flag is set before the message is sent so that it is already set when the
				// handler receives the initialize message.
				mShouldInitialize = true;

				Log.d(TAG, "WHAT_INITIALIZE");
				mHandler.sendEmptyMessage(10);
			}

			// Both the rate path and the variant path end by scheduling the controller to hide
			// after 4000.
			hideMovieControllerWithDelay(4000);
		}
	}

	private void toggleSubtitle() {
		Log.enter(TAG, "toggleSubtitle");
		if(mSubtitleHandler == null) return;
		List<String> labels = mSubtitleHandler.getLabels();
		// The labels are read before toggling, and the returned index is used against that same
		// list to show the newly chosen language.
		int toggleIdx = mSubtitleHandler.toggleLanguage();
		String label = labels.get(toggleIdx);
		mMovieControllerView.setSubtitle(label);
		hideMovieControllerWithDelay(4000);
	}


	/**
	 * Plays playback content.
	 */
	protected void play() {
		Log.enter(TAG, "play");

		if (mPlayer == null){
			return;
		}

		if(isSurfaceViewHidden()) {
			return;
		}

		if (mPlayer.isPlaying()) {
			return;
		}

		// This records the wish to play even when the state below only queues preparation, or
		// matches no branch and does nothing.
		mShouldAutoPlay = true;

		// State 5 queues the prepare message rather than starting, states 4 and 2 start at once,
		// and any other state leaves playback unchanged.
		int state = mPlayer.getCurrentState();
		if(state == 5){
			Log.d(TAG, "WHAT_PREPARE_PLAYER 2");
			mHandler.sendEmptyMessage(3);
		}else if(state == 4 || state == 2){
			// Move the playing position of live/DVR playback back to the live window.
			if (mPlayer.isLive() || (mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow())) {
				// Playback resumes at the live position when the stream is live, or when it is DVR
				// and has fallen outside the live window.
				mPlayer.seekToLivePosition(false);
			}
			mPlayer.start();
			showMovieController();
		}
	}

	/**
	 * Pauses playback content.
	 */
	protected void pause() {
		Log.enter(TAG, "pause");
		if (mPlayer == null){
			return;
		}

		if(isSurfaceViewHidden()) {
			return;
		}

		if (!mPlayer.isPlaying()){
			return;
		}

		if (!mPlayer.canPause()){
			return;
		}

		mPlayer.pause();
	}

	/**
	 * Replays playback content.
	 */
	private void replay() {
		Log.enter(TAG, "replay");
		// The flags are reset before preparing again, and dropping the analytics object lets
		// preparePlayer create a new one for network content.
		mWaitingReplay = false;
		mShouldAutoPlay = true;
		if(mAnalyticsGA != null) mAnalyticsGA = null;

		if(mPlayerFragmentCallback != null){
			mPlayerFragmentCallback.onReplayPlayback();
		}

		// The ad seek and the prepare message are posted, so they run after the replay callback
		// has returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.enter(TAG, "run", "");
				if(mAdManager != null) {
					mAdManager.seekContent(1, 3);
				}
				toggleProgressDialog(true);
				Log.d(TAG, "WHAT_PREPARE_PLAYER 3");
				mHandler.sendEmptyMessage(3);
			}
		});
	}

	/**
	 * Toggles playing and pausing.
	 */
	protected void togglePlayPause() {
		Log.enter(TAG, "togglePlayPause");
		// Unlike play and pause, this reads mPlayer without a null check, so callers need a player
		// to exist.
		if (mPlayer.isPlaying()) {
			pause();
		} else {
			play();
		}
	}

	public void togglePlayPauseByUser() {
		Log.enter(TAG, "togglePlayPauseByUser");

		// On panorama content a tap while the controller is hidden does not toggle playback.
		if(isPanorama() && isMovieControllerVisible() == false){
			return;
		}
		// Only pausing is blocked when the controller may not be shown, and starting from a paused
		// state is still allowed.
		if(isAllowShowingController() == false && mPlayer.isPlaying() == true){
			return;
		}
		togglePlayPause();
	}
	private void skipCurrentMedia() {
		Log.d(TAG, "Enter skipCurrentMedia");

		if(mCurrentMoviePlayerAsset == null) return;
		if(mPlayer == null) return;

		// The asset decides whether it can be skipped against the live player state, and the
		// "adskip" event is sent only after the skip call.
		if (mCurrentMoviePlayerAsset.canSkip(mPlayer)){
			mPlayer.skip();
			if(mPlayerFragmentCallback != null){
				mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adskip"));
			}
		}
	}

	private void showOverlayWebView()
	{
		Log.enter(TAG, "showOverlayWebView");

		if(isPlayingLinearAd()) {
			return;
		}

		if(mOverlayWebViewFragmentController == null) {
			return;
		}

		boolean shortcutPermission = mOverlayWebViewFragmentController.getOverlayWebViewVisibility();
		boolean isExistWebUrl = mOverlayWebViewFragmentController.isOverlayWebViewAvailable();
		boolean isShowingOverlayWebView = mOverlayWebViewFragmentController.isShowingOverlayWebView();

		// The overlay opens only when it is permitted, has a page to show and is not already open,
		// and the controller is then hidden.
		if(shortcutPermission && isExistWebUrl && !isShowingOverlayWebView)
		{
			mOverlayWebViewFragmentController.setOverlayWebViewVisibility(true);
			hideMovieController();
		}
	}
	/**
	 * SkipForward
	 */
	private void seekForwardWithSkipOffset() {
		if(mPlayer == null) return;
		if(skipForwardButtonSeconds == 0) return;
		if(mPlayer.isSeeking()) return;
		final double speed = mMoviePlayerParam.getSpeed();
		// A speed of 0 would make the offset below infinite, so the skip does nothing instead.
		if (speed == 0.0){
			return;
		}
		// The skip is expressed in the current variant's timeline, so 10 seconds at speed 2.0
		// gives 10 * 1000 / 2.0 = 5000.
		mPlayer.seekWithOffset((int) (skipForwardButtonSeconds * 1000 / speed));
	}
	private void skipForward(){
		Log.enter(TAG, "skipForward");

		if(isAllowShowingController() == false) return;
		if(isPlayingLinearAd()) {
			return;
		}else{
			seekForwardWithSkipOffset();
		}
	}

	/**
	 * SkipBackward
	 */
	private void seekBackwardWithSkipOffset() {
		if(mPlayer == null) return;
		if(skipBackwardButtonSeconds == 0) return;
		if(mPlayer.isSeeking()) return;
		final double speed = mMoviePlayerParam.getSpeed();
		if (speed == 0.0){
			return;
		}
		// The negated product gives a backward offset, so 10 seconds at speed 1.0 gives -10000.
		mPlayer.seekWithOffset((int) (- skipBackwardButtonSeconds * 1000 / speed));
	}
	private void skipBackward(){
		Log.enter(TAG, "skipBackward");

		if(isAllowShowingController() == false) return;
		if(isPlayingLinearAd()){
			return;
		}else {
			seekBackwardWithSkipOffset();
		}
	}

	/**
	 * Toggles enlarged player view.
	 */
	private void togglePlayerPortraitExpand(MotionEvent event) {
		Log.enter(TAG, "togglePlayerPortraitExpand");
		if(enableEnlargement() == false){
			return;
		}
		// Enlargement applies only to content video and not during a seek, so a tap during an ad
		// or a seek does nothing.
		if(isPlayingContentVideo() == false) return;
		if(mPlayer.isSeeking() == true) return;

		mMovieScaler.togglePlayerPortraitExpand(event, getView());
	}

	private boolean enableEnlargement(){
		boolean enlargementValue = RemoteEnv.isAvailableEnlargementFunc();

		// The remote setting is the default, and the parameter's "enable" value overrides it when
		// present; a JSONException keeps the remote value.
		if(mMoviePlayerParam.mEnlargementParam == null)
			return enlargementValue;

		try {
			enlargementValue = mMoviePlayerParam.mEnlargementParam.getBoolean("enable");
		} catch (JSONException e) {
			Log.w(TAG, "enableEnlargement", e);
		}

		return enlargementValue;
	}

	/**
	 * Toggles enable or disable sending google analytics data.
	 */
	private void optoutGoogleAnalytics() {
		Log.enter(TAG, "optoutGoogleAnalytics");
		if(mAnalyticsGA == null) {
			return;
		}

		// The current sending flag is inverted, and the button image is updated before the new
		// value is stored.
		boolean current = !mAnalyticsGA.getEnableSending();
		Log.d(TAG, "set enableSending="+current);
		mMovieControllerView.toggleOptoutButtonImage(current);
		mAnalyticsGA.setEnableSending(mContext, current);
	}

	/**
	 * Opens the web site of the selected ad.
	 */
	private void openAdSite() {
		Log.enter(TAG, "openAdSite");
		// The linear-ad tracker is notified with the current position before the click-through URL
		// is opened.
		if(mCurrentMediaTracker != null && mCurrentMediaTracker instanceof LinearAdTrackerAdapter){
			((LinearAdTrackerAdapter)mCurrentMediaTracker).onOpenClickThroughUrl(mPlayer.getCurrentPosition(),0);
		}

		if(mClickThroughHandler != null) {
			mClickThroughHandler.openClickThrough(mPlayer.getAsset().getWebPageUrl());
		}
	}

	private void startCardBoadMode(){
		Log.enter(TAG, "startCardBoadMode");
		if(mPlayer != null && mPlayer instanceof VRPlayer) {
			((VRPlayer) mPlayer).setCardBoardViewMode();
		}
	}

	private boolean isBehindLiveWindow(ExoPlaybackException e) {
		// Only source errors can be behind the live window, and the whole cause chain is searched
		// because the exception may be wrapped.
		if (e.type != ExoPlaybackException.TYPE_SOURCE) {
			return false;
		}
		Throwable cause = e.getSourceException();
		while (cause != null) {
			if (cause instanceof BehindLiveWindowException) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}

	private void toggleProgressDialog(boolean visible){
		Log.enter(TAG, "toggleProgressDialog", "visible="+visible);

		if(mMovieControllerView == null){
			// Do nothing before creating the view.
			return;
		}

		if (visible) {
			// The replay button is hidden while the spinner shows so the two don't overlap.
			mMovieControllerView.toggleReplayButtonVisibility(false);
		}

		mMovieControllerView.toggleProgressVisibility(visible);
		// Hiding the spinner shows the controller again only when it was already visible.
		if (visible == false && isMovieControllerVisible()) {
			_showMovieController();
		}
	}

	protected void closePlayer(){
		Log.enter(TAG, "closePlayer", "stopPlaybackWithUserOperation");
		if(mAnalyticsGA != null){
			mAnalyticsGA.onEnd();
		}

		// The closing flag is set before release so that code reacting to the release can tell
		// this is a deliberate close.
		mPlayerClosing = true;
		releasePlayer();

		if(getActivity() != null){
			getActivity().setResult(2);
			getActivity().finish();
		}
	}

	protected void closePlayerByCastStart(){
		Log.enter(TAG, "closePlayerByCastStart");
		if(mAnalyticsGA != null){
			mAnalyticsGA.onSessionEnd();
		}

		mPlayerClosing = true;
		releasePlayer();

		Activity activity = getActivity();
		if(activity != null) {
			activity.setResult(3);
			activity.finish();
		}
	}

	protected void toggleFullscreen() {
		Log.d(TAG, "WHAT_TOGGLE_SCREEN_ORIENTATION");
		mHandler.sendEmptyMessage(4);
	}

	private void setupViewController(MoviePlayerAsset asset) {
		Log.enter(TAG, "setupViewController", "");

		mMovieControllerView.reset();
		mMovieControllerView.setTitle(asset.getTitle());
		mMovieControllerView.toggleWebPageButtonVisibility(!TextUtils.isEmpty(asset.getWebPageUrl()));
		mMovieControllerView.setSeekBarColor(isPlayingLinearAd());
		mMovieControllerView.enableRemainingTimeView(isPlayingLinearAd());

		// A negative skippable position means the asset cannot be skipped at all.
		if(asset.getSkippablePosition() < 0) {
			mMovieControllerView.enableSkipButton(false);
		}else {
			mMovieControllerView.enableSkipButton(true);
		}

		// The seek bar is enabled only when seeking both forward and backward is allowed, and this
		// method never disables it.
		if(asset.isAllowSeekForward() && asset.isAllowSeekRewind()) {
			mMovieControllerView.enableSeekBar(true);
		}

		// The speed button starts hidden; rates from the parameters take priority over a
		// playback-rate playlist, and live content never shows the button.
		mMovieControllerView.toggleSpeedButtonVisibility(false);
		if(isPlaybackRateAvailableByIntentParams()) {
			if(!mPlayer.isLive()) {
				mMovieControllerView.toggleSpeedButtonVisibility(true);
				mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
			}
		}else if(isPlaybackRateAvailableByPlayList()){
			mMovieControllerView.toggleSpeedButtonVisibility(true);
			mMovieControllerView.setSpeedButtonValue(mMoviePlayerParam.getSpeed());
		}

		if(isPanorama() && VRPlayer.isCardboardModeSupported(getActivity())){
			mMovieControllerView.toggleCardBoardViewButtonVisibility(true);
		}else{
			mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
		}

		// The opt-out button shows only when an analytics object exists and opt-out is allowed,
		// and its image then follows the stored preference.
		if (mAnalyticsGA != null) {
			if (AnalyticsGA.allowShowingOptoutButton(mContext)) {
				mMovieControllerView.toggleOptoutButtonVisibility(true);
				mMovieControllerView.toggleOptoutButtonImage(AnalyticsGA.getEnableSendingInPreferences(mContext));
			} else {
				mMovieControllerView.toggleOptoutButtonVisibility(false);
			}
		}else{
			mMovieControllerView.toggleOptoutButtonVisibility(false);
		}

		updateCastButton();
		updateSubtitleButton();
		updateTitleStyle(getResources().getConfiguration().orientation);
	}

	private boolean isPlaybackRateAvailableByIntentParams(){
		// Every one of these must hold, including that no ad is playing and that the parameters
		// supply a rate list.
		if(mVideoAccessor == null || mPlayer == null || mMoviePlayerParam == null) return false;
		if(mVideoAccessor.isPlayingAdvertise()) return false;
		if(mPlayer.isPlaybackRateAvailable() == false) return false;
		if(mMoviePlayerParam.getPlaybackRates() == null) return false;
		return true;
	}

	private boolean isPlaybackRateAvailableByPlayList(){
		// Switching needs a playback-rate playlist with at least two entries to move between.
		return (mPlayList != null && mPlayList.isPlaybackrateList() && mPlayList.size() > 1);
	}

	public void preparePlayer() {
		Log.enter(TAG, "preparePlayer", "");
		// Prepare messages still queued are dropped, so a prepare requested earlier does not run
		// again after this direct call.
		mHandler.removeMessages(3);
		preparePlayer2();

		String contentUrl = mMoviePlayerParam.getContentUrl();
		Uri contentUri = Uri.parse(contentUrl);
		// A URL with no scheme, such as a bare file path, or with the file scheme is treated as
		// local playback and gets no analytics.
		if(TextUtils.isEmpty(contentUri.getScheme()) || contentUri.getScheme().equals("file")){
			Log.d(TAG, "Do not use Google Analytics for download playback.");
		}else{
			initGoogleAnalytics();
		}
	}
}
