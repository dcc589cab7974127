/*
 * Drives the on-screen movie controller for a player and also serves as an image slot for
 * companion ads. A Handler tick (message 10002) polls the player about every 500 ms of media time
 * to refresh the seek bar, the time labels and the skip and remaining-time labels. A second
 * message (113) hides the controller after a timeout. Key-driven seeks build up in
 * mPendingSeekPosition, where -1 means none. A later call either commits that position with seekTo
 * or drops it after 10 seconds. mIsMovieControllerVisible and mWaitingReplay decide which buttons
 * show, and intents built from playlist JSON keys start the next or previous item.
 */
package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import com.google.vr.sdk.widgets.video.VrVideoView;
import java.util.List;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Companion;

/**
 * Through CompanionAdSlotInterface the ad layer asks canPlay first, then preferResource to pick a
 * resource, then play with its bytes, and finally clear to remove what was shown.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    /**
     * The only event sent through onCallbackEvent here is a JS builder for "adstart", sent when a
     * companion image is placed.
     */
    public interface PlayerFragmentCallback {
        void onCompletePlayback();
        void onCallbackEvent(OverlayWebViewJSBuilder jsBuilder);
        void onPrepare();
        void onReplayPlayback();
    }

    private Context mContext;
    private MoviePlayerInterface mPlayer;
    private MovieControllerView mMovieControllerView;
    /**
     * Set to true in _showMovieController, unless an overlay web view is showing. Set back to
     * false only in hideMovieController.
     */
    private boolean mIsMovieControllerVisible = false;
    /**
     * While true, the controller shows only the replay button, and showMovieController does not
     * arm the hide timer.
     */
    private boolean mWaitingReplay = false;

    private EmbeddedAlertView mAlertView;
    private Handler mHandler;
    private PlayerFragmentCallback mPlayerFragmentCallback;
    private MoviePlayerParam mMoviePlayerParam;
    private AnalyticsGA mAnalyticsGA;
    private CompanionAdTrackerAdapter mCompanionAdTracker;
    private AdControllerManagerInterface mAdControllerManager;
    private CastManager mCastManager;
    
    private VrVideoView mVrVideoView = null;

    private MovieThumbnailData mMovieThumbnailData = null;
    /**
     * Shown as the duration instead of the player's own when the playback speed differs from
     * VariantPlaylist.FIRST_INDEX_KEYVALUE.
     */
    private int mFirstIndexVariantDuration = 0;
    /**
     * -1 means no seek is pending. Any other value is a target in ms, clamped to the range 0 to
     * duration.
     */
    private int mPendingSeekPosition = -1;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;

    @Override
    public boolean canPlay() {
        // The slot accepts ads only while the controller view exists and the param is in
        // fullscreen mode, so mMoviePlayerParam must be set once the view is.
        Log.enter(TAG, "canPlay", "");
        if (mMovieControllerView == null) {
            return false;
        }
        if (!mMoviePlayerParam.isFullscreenMode()) {
            return false;
        }
        return true;
    }

    //CompanionAdSlotInterface
    @Override
    public Companion.Resource preferResource(final List<Companion.Resource> resources) {
        Log.enter(TAG, "preferResource", "");
        // The first GIF, JPG or PNG wins, in list order. For example, [HTML, PNG, JPG] gives the
        // PNG. An empty list, or one with no such type, gives null.
        for (final Companion.Resource resource : resources) {
            final Companion.ResourceType type = resource.getType();
            if (type == Companion.ResourceType.GIF
                    || type == Companion.ResourceType.JPG
                    || type == Companion.ResourceType.PNG) {
                return resource;
            }
        }
        return null;
    }

    //CompanionAdSlotInterface
    @Override
    public int play(final Companion ad, final byte[] data) {
        Log.enter(TAG, "play", "");
        // Null or empty data throws. Bytes that do not decode return 1, and success returns 0.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("invalid arguments");
        }
        final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (image == null) {
            return 1;
        }
        final CompanionImageView view = new CompanionImageView(mContext);
        view.setAdjustViewBounds(true);
        view.setCompanion(ad);
        // The view is enabled and clickable only when the ad has a non-empty click-through URL.
        final boolean hasClickThroughUrl = !TextUtils.isEmpty(ad.getClickThroughUrl());
        view.setEnabled(hasClickThroughUrl);
        view.setClickable(hasClickThroughUrl);
        view.setCompanionListener(mCompanionListener);
        view.setImageBitmap(image);
        // A new tracker replaces the previous one on every call, and mAdControllerManager must be
        // non-null here.
        mCompanionAdTracker = new CompanionAdTrackerAdapter(mContext, ad, mAdControllerManager.getAdvertisingInfo());
        // With no controller view, the image is decoded but not displayed, yet the "adstart" event
        // and the analytics start still fire.
        if (mMovieControllerView != null) {
            mMovieControllerView.setCompanionAd(view, image.getWidth(), image.getHeight());
        }
        if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstart"));
        }
        if (mAnalyticsGA != null) {
            mAnalyticsGA.onAdStart();
        }
        return 0;
    }

    // CompanionAdSlotInterface
    @Override
    public void clear() {
        Log.enter(TAG, "clear", "");
        if (mMovieControllerView == null) {
            return;
        }
        // Does nothing when the controller view is absent.
        mMovieControllerView.removeViewsFromCompanionAdFrame();
    }

    private void updateProgress() {
        // 10002: progress update message
        mHandler.removeMessages(10002);
        // Removing the queued tick first keeps at most one progress message pending, since both
        // the tick and showMovieController call here.
        if (mPlayer == null || mMovieControllerView == null) {
            return;
        }
        // The pending-seek target is drawn by shiftPendingSeekPosition. Returning here also skips
        // the reschedule at the end, so the tick stops until updateProgress is called again.
        if (inPendingSeek()) {
            return;
        }
        int duration = mPlayer.getDuration();
        int currentPosition = mPlayer.getCurrentPosition();
        MediaType.MediaStreamType streamType = MediaType.MediaStreamType.UNKNOWN;

        // DVR is checked before live, so a stream that reports both is treated as DVR.
        if (mPlayer.isDVR()) {
            streamType = MediaType.MediaStreamType.DVR;
        } else if (mPlayer.isLive()) {
            streamType = MediaType.MediaStreamType.LIVE;
        } else {
            streamType = MediaType.MediaStreamType.VOD;
        }
        // In these player states the seek bar is disabled and the labels are blanked with -1.
        // Control returns early, so no next tick is scheduled.
        if (mPlayer.getCurrentState() == 0
                || mPlayer.getCurrentState() == 1
                || mPlayer.getCurrentState() == -2
                ) {
            mMovieControllerView.enableSeekBar(false);
            updateTimeLabel(-1, -1);
            return;
        }
        if (!isSurfaceViewHidden()) {
            double speed = mMoviePlayerParam.getSpeed();
            // Position is scaled to the first variant's timeline. For example, at speed 2.0 a
            // reported position of 30000 becomes 60000, set against mFirstIndexVariantDuration.
            if (Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE) != 0) {
                duration = mFirstIndexVariantDuration;
                if (currentPosition >= 0) {
                    // The compound assignment casts back to int and truncates: speed 1.5 at
                    // position 333 gives 499.
                    currentPosition *= speed;
                }
            }
                switch (streamType) {
                case UNKNOWN:
                    mMovieControllerView.enableSeekBar(false);
                        updateTimeLabel(-1, -1);
                        break;
                case DVR:
                    // While a DVR stream is not playing, the asset's last playback position and
                    // duration are shown instead of the player's.
                    if (!mPlayer.isPlaying() && mCurrentMoviePlayerAsset != null) {
                        currentPosition = mCurrentMoviePlayerAsset.getLastPlaybackPosition();
                        duration = mCurrentMoviePlayerAsset.getDuration();
                    }
                    updateTimeLabel(currentPosition, duration);
                    updateLiveButton();
                    mMovieControllerView.setSeekBarProgress(currentPosition, duration);
                    mMovieControllerView.enableSeekBar(true);
                    mMovieControllerView.isAllowSkipButton(true);
                    break;
                case LIVE:
                    mMovieControllerView.enableSeekBar(false);
                    mMovieControllerView.isAllowSkipButton(false);
                    updateTimeLabel(-1, -1);
                    break;
                case VOD:
                    // The seek bar and skip button are enabled only when the asset allows both
                    // forward and rewind seeks. Otherwise they keep their earlier state.
                    if(mCurrentMoviePlayerAsset.isAllowSeekForward() && mCurrentMoviePlayerAsset.isAllowSeekRewind()){
                        mMovieControllerView.enableSeekBar(true);
                        mMovieControllerView.isAllowSkipButton(true);
                    }
                    mMovieControllerView.setSeekBarProgress(currentPosition, duration);
                    updateTimeLabel(currentPosition, duration);
                    // A negative skippable position means the asset has no skip point, so no skip
                    // label is drawn.
                    if (mCurrentMoviePlayerAsset != null && mCurrentMoviePlayerAsset.getSkippablePosition() >= 0) {
                        updateSkipViewLabel(currentPosition, duration);
                    }
                    updateRemainingTimeLabel(currentPosition, duration);
                    break;
                default:
                    break;
                }
            }
        if (mAnalyticsGA != null) {
            // The analytics update is skipped while a linear ad plays.
            if (!isPlayingLinearAd()) {
                isUpdateGoogleAnalyticsInfo();
            }
        }

        //アニメーション周期の余韻を感じさせなくする(=タイミングをあわせる)
        final int UPDATE_PROGRESS_MILLIS = 500;
        final double TO_MILLIS = (double)UPDATE_PROGRESS_MILLIS;
        // Aligns the next tick to the next 500 ms boundary of media time. At position 1230 the
        // wait is 500 - 230 = 270 ms.
        double diffMillis = TO_MILLIS - (currentPosition % UPDATE_PROGRESS_MILLIS);
        // Media time runs speed times faster than wall time, so at speed 2.0 the 270 ms wait
        // becomes 135 ms.
        diffMillis = (diffMillis / mMoviePlayerParam.getSpeed());
        mHandler.sendEmptyMessageDelayed(10002, (int)diffMillis);
    }

    public boolean isMovieControllerVisible() {
        return mIsMovieControllerVisible;
    }

    private void toggleControllerAndOverlayWebView() {
        Log.enter(TAG, "toggleControllerAndOverlayWebView");
        // A visible controller is swapped for the overlay web view. A hidden one is shown without
        // touching the overlay.
        if (isMovieControllerVisible()) {
            hideMovieController();
            showOverlayWebView();
        } else {
            showMovieController();
        }
    }

    public void toggleMovieController() {
        if (isMovieControllerVisible()) {
            hideMovieController();
        } else {
            showMovieController();
        }
    }

    public void showMovieController() {
        // The timeout comes from the remote ad interval, then the content interval, and falls back
        // to 4000 ms when neither kind of video is playing.
        if (isPlayingAdvertisement()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInAd());
        } else if (isPlayingContentVideo()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInContents());
        } else {
            showMovieController(4000);
        }
    }

    public void showMovieController(int timeoutMillis) {
        Log.enter(TAG, "showMovieController", "timeout=" + timeoutMillis);
        if (mMovieControllerView == null) {
        	return;
        }
        // Refreshing first opens the controller with current labels and restarts the progress
        // tick.
        updateProgress();
    	_showMovieController();
        // The skip button is enabled whenever the asset has a skippable position. It is never
        // disabled here.
        if (mCurrentMoviePlayerAsset != null) {
            if (mCurrentMoviePlayerAsset.getSkippablePosition() >= 0) {
                mMovieControllerView.enableSkipButton(true);
            }
        }

        // 113: hide controller message
        mHandler.removeMessages(113);
        // A timeout of zero or less, such as the -1 from shiftPendingSeekPosition, or a pending
        // replay keeps the controller up with no hide timer.
        if (timeoutMillis > 0 && !mWaitingReplay) {
            hideMovieControllerWithDelay(timeoutMillis);
        }
    }

    public void hideMovieControllerWithDelay(int timeoutMillis) {
        // During an ad or content video the remote interval replaces the argument, so the caller's
        // value counts only in neither case.
        if (isPlayingAdvertisement()) {
            timeoutMillis = RemoteEnv.getIntervalMovieControllerViewInAd();
        } else if (isPlayingContentVideo()) {
            timeoutMillis = RemoteEnv.getIntervalMovieControllerViewInContents();
        }
        // A non-positive interval schedules no hide, and any earlier hide message stays in place.
        if (timeoutMillis > 0) {
            mHandler.removeMessages(113);
            Log.d(TAG, "WHAT_HIDE_CONTROLLER");
            mHandler.sendEmptyMessageDelayed(113, timeoutMillis);
        }
    }

    private void setVrTouchTrackingEnabled(boolean enabled) {
        // Set Vr TouchTrackingEnabled
        if (mVrVideoView != null && mVrVideoView.getVisibility() == View.VISIBLE) {
            mVrVideoView.setTouchTrackingEnabled(enabled);
        }
    }

    public void hideMovieController() {
        Log.enter(TAG, "hideMovieController", "");
        // The pending hide is always cancelled, even when an early return below keeps the
        // controller on screen.
        mHandler.removeMessages(113);
        // While an alert is showing, the controller stays visible.
        if (mAlertView != null && mAlertView.isShowing()) {
            return;
        }
        if (!mIsMovieControllerVisible) {
            return;
        }
        mIsMovieControllerVisible = false;

        mMovieControllerView.hideThumbnail();
        mMovieControllerView.toggleControllerVisibility(false);
        mMovieControllerView.togglePlayPauseButtonVisibility(false);
        mMovieControllerView.toggleSkipButtonVisibility(false);
        mMovieControllerView.toggleReplayButtonVisibility(false);
        // Matches the remaining-time view being enabled for linear ads in _showMovieController.
        if (isPlayingLinearAd()) {
            mMovieControllerView.enableRemainingTimeView(false);
        }
        setVrTouchTrackingEnabled(true);
    }


    private void _showMovieController() {
        // While the overlay web view shows, nothing appears and the visibility flag is left
        // unchanged.
        if (isShowingOverlayWebView()) {
            return;
        }
        mIsMovieControllerVisible = true;
        mMovieControllerView.toggleControllerVisibility(true);
        // State 3 counts as playing and state 4 as paused. canPause decides whether the button
        // stays during playback.
        boolean isPlaying = mPlayer != null && mPlayer.getCurrentState() == 3;
        boolean isPaused = mPlayer != null && mPlayer.getCurrentState() == 4;
        boolean canPlay = (mPlayer != null && mPlayer.canPause());

        // In restricted mode the bottom bar and skip button are hidden, and the play/pause button
        // shows only while paused.
        if (!isAllowShowingController()) {
            mMovieControllerView.toggleBottomBarVisibility(false);
            mMovieControllerView.togglePlayPauseButtonImage(isPlaying);
            mMovieControllerView.togglePlayPauseButtonVisibility(isPaused);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            return;
        }

        // While the progress indicator is visible, all three buttons are hidden and VR touch
        // tracking is left as it was.
        if (mMovieControllerView.isProgressVisible()) {
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            mMovieControllerView.toggleReplayButtonVisibility(false);
            return;
        }

        setVrTouchTrackingEnabled(false);

        // A pending replay shows only the replay button and hides the cardboard, speed and
        // subtitle buttons.
        if (mWaitingReplay) {
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            mMovieControllerView.toggleReplayButtonVisibility(true);
            mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
            mMovieControllerView.toggleSpeedButtonVisibility(false);
            mMovieControllerView.toggleSubtitleButtonVisibility(false);
            return;
        }

        if (mPlayer == null) {
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            return;
        }
        // The image flag is false when not playing and true when playing and pausable. A playing
        // but unpausable player shows neither button.
        if (!isPlaying) {
            mMovieControllerView.togglePlayPauseButtonImage(false);
            mMovieControllerView.togglePlayPauseButtonVisibility(true);
            mMovieControllerView.toggleSkipButtonVisibility(true);
        } else if (canPlay) {
            mMovieControllerView.togglePlayPauseButtonImage(true);
            mMovieControllerView.togglePlayPauseButtonVisibility(true);
            mMovieControllerView.toggleSkipButtonVisibility(true);
        } else {
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);
        }

        // A linear ad hides the skip button set visible just above and turns on the remaining-time
        // view instead.
        if (isPlayingLinearAd()) {
            mMovieControllerView.enableRemainingTimeView(true);
            mMovieControllerView.toggleSkipButtonVisibility(false);
        }
    }

    private void updateSkipViewLabel(int currentPosition, int duration) {
        if (mMovieControllerView == null) {
            return;
        }
        int skippablePosition = mCurrentMoviePlayerAsset.getSkippablePosition();
        if (currentPosition < skippablePosition) {
            // The leftover milliseconds of the duration are added before the integer division. For
            // skippable 5000, duration 15300 and current 2000, (5000 + 300 - 2000) / 1000 gives 3
            // seconds.
            int seconds = ((skippablePosition + (duration % 1000)) - currentPosition) / 1000;
            String subString = String.valueOf(seconds);
            String message = ResourceUtils.getString(mContext, "ad_video_controller_can_skip_later_message", subString);
            mMovieControllerView.setSkipViewLabel(message, false);
        } else {
            String message = ResourceUtils.getString(mContext, "ad_video_controller_can_skip_now_message");
            mMovieControllerView.setSkipViewLabel(message, true);
        }

    }

    private void updateRemainingTimeLabel(int currentPosition, int duration) {
        // A negative duration is treated as unknown. The label is drawn only during linear ads.
        if (duration < 0) {
            return;
        }
        if (!isPlayingLinearAd()) {
            return;
        }
        int remainingPosition = duration - currentPosition;
        String remainingTimeLabel = stringForTime(remainingPosition);
        // An empty formatted time leaves the previous label unchanged.
        if (!TextUtils.isEmpty(remainingTimeLabel)) {
            String message = ResourceUtils.getString(mContext, "ad_video_controller_remaining_play_time_message", remainingTimeLabel);
            mMovieControllerView.setRemainingTimeViewLabel(message);
        }
    }

    /**
     * Returns true when it has handled the input. An open alert gets selectPositive, posted to run
     * on a later loop pass that rechecks mAlertView. A pending seek is committed, and during an ad
     * the input skips, hides or shows.
     */
    private boolean fixTemporaryStatus() {
        Log.enter(TAG, "fixTemporaryStatus");
        if (mAlertView != null && mAlertView.isShowing()) {
        	mHandler.post(new Runnable() {
				@Override
				public void run() {
		            if (mAlertView != null) {
			            mAlertView.selectPositive();
		            }
				}
        	});
            return true;
        }
        if (inPendingSeek()) {
            decidePendingSeek();
            return true;
        }
        if (isPlayingAdvertisement()) {
            if (isSkipButtonFocused()) {
                skipCurrentMedia();
            } else if (isMovieControllerVisible()) {
                hideMovieController();
            } else {
                showMovieController();
            }
            return true;
        }
        return false;
    }

    private void movePosition(boolean forward) {
        // Applies only to content video. A zero duration is ignored, and a negative one just shows
        // the controller.
        if (!isPlayingContentVideo()) {
            return;
        }
        int duration = mPlayer.getDuration();
        if (duration == 0) {
            return;
        }
        if (duration < 0) {
            showMovieController();
            return;
        }
        // Each step is 1% of the duration, so 600000 ms gives 6000 ms. Integer division makes the
        // step 0 for durations under 100 ms.
        int offset = (forward ? 1 : -1) * (duration / 100);
        shiftPendingSeekPosition(offset);
    }

    private boolean inPendingSeek() {
        return mPendingSeekPosition != -1;
    }

    private void shiftPendingSeekPosition(int offset) {
        Log.enter(TAG, "shiftPendingSeekPosition", "amount=" + offset);
        if (mPlayer == null || mHandler == null) {
            return;
        }
        int duration = mPlayer.getDuration();
        // The first shift starts from the current position, and later shifts build on the pending
        // value.
        if (mPendingSeekPosition == -1) {
            mPendingSeekPosition = mPlayer.getCurrentPosition();
        }
        mPendingSeekPosition += offset;
        // Clamped, so a rewind from 3000 by 6000 gives 0.
        if (mPendingSeekPosition < 0) {
            mPendingSeekPosition = 0;
        } else if (mPendingSeekPosition > duration) {
            mPendingSeekPosition = duration;
        }
        // -1: keep the controller shown without a hide timeout
        showMovieController(-1);
        updateTimeLabel(mPendingSeekPosition, duration);
        mMovieControllerView.setSeekBarProgress(mPendingSeekPosition, duration);
        // Picks the thumbnail for the fraction of the timeline, for example 0.25 for 150000 of
        // 600000.
        float ratio = (float)mPendingSeekPosition / (float)duration;
        if (mMovieThumbnailData != null) {
            mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(ratio), ratio);
        }
        // Each shift restarts the 10-second window, so pressing nothing for 10 s discards the
        // pending seek.
        mHandler.removeCallbacks(mPendingSeekCancelRunnable);
        mHandler.postDelayed(mPendingSeekCancelRunnable, 10000L);
    }

    private Runnable mPendingSeekCancelRunnable = new Runnable() {
        @Override
        public void run() {
            Log.enter(TAG, "mPendingSeekCancelRunnable.run");
            cancelPendingSeek();
        }
    };

    private void cancelPendingSeek() {
        Log.enter(TAG, "cancelPendingSeek");
        if (mHandler == null) {
            return;
        }
        mHandler.removeCallbacks(mPendingSeekCancelRunnable);
        // If an alert keeps the controller up, the pending position is still reset to -1.
        hideMovieController();
        mPendingSeekPosition = -1;
    }

    public void decidePendingSeek() {
        Log.enter(TAG, "decidePendingSeek");
        // Copied before cancelPendingSeek resets the field to -1.
        int pendingSeekPosition = mPendingSeekPosition;
        cancelPendingSeek();
        if(mPlayer == null)
            return;
        if (mPlayer.isSeeking()) {
            return;
        }
        if (mAlertView != null && mAlertView.isShowing()) {
            return;
        }
        // The seek is dropped while the player is seeking, an alert or the overlay shows, or the
        // player is neither playing nor paused.
        if (!isPlayInPlayingOrPauseState()) {
            return;
        }
        if (isShowingOverlayWebView()) {
            return;
        }
        // Called with no seek pending, the copy is -1 and nothing seeks.
        if (pendingSeekPosition >= 0) {
            mPlayer.seekTo(pendingSeekPosition);
            mMovieControllerView.hideThumbnail();
        }
    }

    private void focusSkipButton() {
        Log.enter(TAG, "focusSkipButton", "");
        MoviePlayerAsset asset = (mPlayer == null) ? null : mPlayer.getAsset();
        if (asset == null) {
            return;
        }

        // The button is focused only when the asset reports that skipping is allowed for the
        // current player.
        if (!asset.canSkip(mPlayer)) {
           return;
        }

        if(mMovieControllerView != null) {
            mMovieControllerView.focusSkipButton();
        }
    }

    private boolean isSkipButtonFocused() {
        if(mMovieControllerView != null) {
            return mMovieControllerView.isSkipButtonFocused();
        }
        return false;
    }

    private void playNextVideo() {
        Log.enter(TAG, "playNextVideo");
        // Next and previous are ignored while an advertisement plays.
        if (isPlayingAdvertisement()) {
            return;
        }
        startAnotherVideo("nextUrl");
    }

    private void playPreviousVideo() {
        Log.enter(TAG, "playPreviousVideo");
        if (isPlayingAdvertisement()) {
            return;
        }
        startAnotherVideo("previousUrl");
    }

    private void startAnotherVideo(String videoKey) {
        Log.enter(TAG, "startAnotherVideo");
        // A missing key in the playlist JSON makes this a no-op.
        String variant = Util.optStringFromJson(mMoviePlayerParam.mPlaylistParam, videoKey);
        if (variant == null) {
            return;
        }
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(variant));
	    try {
			startActivity(intent);
	        // The current activity is finished unless the URI uses the player's own launch scheme.
	        // Any exception, such as no activity handling the URI, is swallowed and the current
	        // screen stays.
	        if (!getString(R.string.ulizaplayer_intent_LAUNCH_PLAYER_SCHEME).equals(Uri.parse(variant).getScheme())) {
	        	getActivity().finish();
	        }
		} catch (Exception e) {
		}
    }

    private void updateCastButton() {
        Log.enter(TAG,"updateCastButton");
        if (mCastManager == null) {
            return;
        }
        Boolean enable = Boolean.valueOf("true");
        // Cast is enabled only when the player state is 2 or higher and no advertisement is
        // playing.
        enable = enable & (mPlayer != null && mPlayer.getCurrentState() >= 2);
        enable = enable & !mVideoAccessor.isPlayingAdvertise();
        mCastManager.setCastButtonEnable(enable);
    }

}
