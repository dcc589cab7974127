/*
 * Hosts movie playback in a fragment and ties a player, a controller view, ad managers, an overlay
 * web view and a cast manager together, giving the host play, pause, seek and stop. Player
 * position and duration go through updateTimeLabel and updateLiveButton. getJSBuilder packs asset
 * and player state into an OverlayWebViewJSBuilder, which is sent out through
 * PlayerFragmentCallback. Casting runs initializeCast then startCast, and afterCastStart either
 * reports an error or closes the local player. allowBackgroundFunc gates background playback, and
 * inner receivers and MyHandler feed broadcasts and queued messages back into the fragment.
 */
package jp.co.welnono.ulizaplayer.media;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import java.util.Formatter;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.LocalPlaybackInfoFile;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import org.json.JSONObject;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    /**
     * Static, so one builder is shared by every instance. Each instance's mFormatter appends into
     * it, and stringForTime empties it before each use.
     */
    private static final StringBuilder mFormatBuilder = new StringBuilder();

    /**
     * Carries messages such as the one postProcessLoadCastMediaInfoFailed sends.
     */
    private Handler mHandler;

    /**
     * Only when this is set and the content has completed does playPlayback take the replay path
     * instead of resuming.
     */
    private boolean mWaitingReplay = false;

    /**
     * Set back to true whenever playPlayback restarts the player from state 4 or 2.
     */
    private boolean mShouldAutoPlay = true;

    private Context mContext;

    private MoviePlayerParam mMoviePlayerParam;

    private MoviePlayerAsset mContentVideoAsset;

    /**
     * Changed only through setIsFirstPlayback and copied into every builder getJSBuilder returns.
     */
    private boolean mIsFirstPlayback = true;

    private MovieControllerView mMovieControllerView;

    private MoviePlayerInterface mPlayer;

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    private AdManagerInterface mAdManager;

    private AdControllerManagerInterface mAdControllerManager;

    private ContentVideoTracker mContentVideoTracker;

    /**
     * Wall-clock milliseconds of the last successful local playback-info save, and 0 until one
     * succeeds.
     */
    private long mLastSaveTimestamp = 0;

    /**
     * Formats with the device's default locale, writing into the shared mFormatBuilder.
     */
    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    private CastManager mCastManager;

    /**
     * Returns true only when a cast was started here. The cast button and listener are attached
     * before the state check, so they stay wired even when states 1 or 2 make this return false.
     */
    private boolean initializeCast() {
        Log.enter(TAG, "initializeCast");
        if (mCastManager == null) {
            return false;
        }
        // Local media never goes to the cast manager, and in that case the button and listener are
        // not set up either.
        if (mMoviePlayerParam.isLocalMedia()) {
            return false;
        }

        mCastManager.setUpCastButton(mMovieControllerView.getCastButton());
        mCastManager.setCastManagerListener(mCastManagerListener);

        int castState = mCastManager.getCastState();
        if (castState == 1 || castState == 2) {
            return false;
        }

        startCast();
        return true;
    }

    /**
     * The start position is in milliseconds. A positive, unfinished last position on the asset
     * wins. Otherwise the parameter's start position, which is in seconds, is scaled, so 30
     * becomes 30000. Otherwise casting starts at 0.
     */
    private void startCast() {
        Log.enter(TAG, "startCast");
        if (mCastManager == null) {
            return;
        }

        int startPosition = 0;
        if (mContentVideoAsset != null
                && mContentVideoAsset.getLastPlaybackPosition() > 0
                && !mContentVideoAsset.isPlaybackFinished()) {
            startPosition = mContentVideoAsset.getLastPlaybackPosition();
        } else {
            if (mMoviePlayerParam != null
                    && mMoviePlayerParam.getStartPosition() > 0) {
                startPosition = mMoviePlayerParam.getStartPosition() * 1000;
            }
        }
        // The viewer id is only overwritten when advertising info exists, so an earlier value can
        // remain.
        if (mAdControllerManager != null
                && mAdControllerManager.getAdvertisingInfo() != null) {
            mCastManager.viewerId = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
        }
        // isVOD is true only when the stream is neither live nor DVR, and it is left unchanged
        // when there is no player.
        if (mPlayer != null) {
            mCastManager.isVOD = !mPlayer.isLive() && !mPlayer.isDVR();
        }

        // Reuses the existing tracker, or builds one through setupContentVideoBeacon(true) so the
        // cast session always has a tracker.
        ContentVideoTracker tracker = (mContentVideoTracker == null) ?
                setupContentVideoBeacon(true) : mContentVideoTracker;
        mCastManager.contentVideoTracker = tracker;

        mCastManager.startCast(mMoviePlayerParam, startPosition, mContext);
    }

    /**
     * Does nothing without a cast manager and otherwise releases the current session.
     */
    private void disconnectCastConnection() {
        Log.enter(TAG, "disConnectCast");
        if (mCastManager == null) {
            return;
        }

        mCastManager.releaseCurrentSession();
    }
    /**
     * A result of 0 is the only success and leads to closing the local player. Result 2 goes to
     * auth-failure handling with code 12001. Result 3 and any other nonzero value each show their
     * own long toast and keep local playback.
     */
    private void afterCastStart(int result) {
        Log.enter(TAG, "afterCastStart");
        if (result == 2) {
            handleAuthFailed(true, 12001);
            return;
        }

        if (result == 3) {
            String errorMessage = getString(R.string.playbackerror_desc_unsupport_cast_content);
            Log.e(TAG, errorMessage);
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        } else if (result != 0) {
            String errorMessage = getString(R.string.playbackerror_title_cast_data_error);
            Log.e(TAG, errorMessage);
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        }

        if (result != 0) {
            return;
        }
        closePlayerByCastStart();
    }

    /**
     * Message 10 is sent only when no content asset was loaded before the cast media info failed.
     */
    private void postProcessLoadCastMediaInfoFailed() {
        Log.enter(TAG, "postProcessLoadCastMediaInfoFailed");
        if (mContentVideoAsset == null) {
            mHandler.sendEmptyMessage(10);
        }
    }

    /**
     * Clears both labels during a linear ad. A non-DVR stream with positive duration and position
     * inside it shows both values, so 75000 and 3723000 give "01:15" and "1:02:03". Live shows the
     * live string, and DVR shows only the position.
     */
    private void updateTimeLabel(long currentPosition, long duration) {
        String durationStr = null;
        String currentPositionStr = null;
        if (isPlayingLinearAd()) {
            mMovieControllerView.updateTimeLabel(null, null);
            return;
        }

        // mPlayer is dereferenced here before the null checks below, so this method expects a
        // player to be set.
        if (duration > 0 && (currentPosition >= 0 && currentPosition <= duration) && !mPlayer.isDVR()) {
            currentPositionStr = stringForTime(currentPosition);
            durationStr = stringForTime(duration);
        } else {
            if (mPlayer != null && mPlayer.isLive()) {
                currentPositionStr = ResourceUtils.getString(mContext,
                        "ulizaplayer_timelabel_live");
            } else {
                if (mPlayer != null && mPlayer.isDVR()) {
                    // DVR is the only case that turns the live button on and returns early with no
                    // duration text.
                    mMovieControllerView.toggleLiveButton(true);

                    // Negative DVR positions display as 00:00.
                    if (currentPosition < 0) {
                        currentPositionStr = stringForTime(0);
                    } else {
                        currentPositionStr = stringForTime(currentPosition);
                    }
                    mMovieControllerView.updateTimeLabel(currentPositionStr, null);
                    return;
                }
            }
        }
        // Reached for live and for out-of-range VOD positions, where the duration label is null
        // and the live button is off.
        mMovieControllerView.toggleLiveButton(false);
        mMovieControllerView.updateTimeLabel(currentPositionStr, durationStr);
    }

    /**
     * Negative input returns null unless the stream is DVR. Milliseconds are truncated to whole
     * seconds, so 3723000 becomes 3723 seconds, split into 1 hour, 2 minutes and 3 seconds as
     * "1:02:03". Under an hour it gives minutes and seconds, so 75000 becomes "01:15".
     */
    private String stringForTime(long timeMs) {
        if (timeMs < 0 && !mPlayer.isDVR()) {
            return null;
        }

        long totalSeconds = timeMs / 1000;
        int seconds = (int)(totalSeconds % 60);
        int minutes = (int)((totalSeconds / 60) % 60);
        int hours   = (int)(totalSeconds / 3600);

        // Formatter appends to its builder, so without this reset each result would include all
        // earlier strings.
        mFormatBuilder.setLength(0);
        return hours > 0
                ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the object nested under key, serialized back to a string. The result is null when
     * src does not parse or when key is absent or not a JSON object.
     */
    private String getSubJsonStr(String src, String key) {
        JSONObject srcJsonObj = Util.newJSONObject(src);
        if (srcJsonObj == null) {
            return null;
        }

        JSONObject subJsonstr = srcJsonObj.optJSONObject(key);
        if (subJsonstr == null) {
            return null;
        }
        return subJsonstr.toString();
    }


    /**
     * event must not be null. "adstart" always marks ad and playing. For other events, a negative
     * asset duration also counts as an ad, and playback status comes from the player, or false
     * without one.
     */
    public OverlayWebViewJSBuilder getJSBuilder(String event) {
        OverlayWebViewJSBuilder jsBuilder = new OverlayWebViewJSBuilder();
        jsBuilder.setEvent(event);

        if (event.equals("adstart")) {
            jsBuilder.setIsAd(true);
            jsBuilder.setPlaybackStatus(true);
        } else {
            if (mContentVideoAsset != null && mContentVideoAsset.getDuration() < 0) {
                jsBuilder.setIsAd(true);
            } else {
                jsBuilder.setIsAd(isPlayingAdvertisement());
            }
            if (mPlayer != null) {
                jsBuilder.setPlaybackStatus(mPlayer.isPlaying());
            } else {
                jsBuilder.setPlaybackStatus(false);
            }
        }

        if (mContentVideoAsset != null) {
            jsBuilder.setTitle(mContentVideoAsset.getTitle()).setUrl(mContentVideoAsset.getPath());

            // Positions are in seconds. A negative last position or live/DVR outside an ad gives
            // -1, and live/DVR during an ad gives 0. VOD is clamped to the duration, so duration
            // 60000 with last position 65000 gives 60.0.
            if (mContentVideoAsset.getLastPlaybackPosition() < 0) {
                jsBuilder.setPosition(-1);
            } else if (mContentVideoAsset.isLive() || mContentVideoAsset.isDVR()) {
                if (isPlayingAdvertisement()) {
                    jsBuilder.setPosition(0);
                } else {
                    jsBuilder.setPosition(-1);
                }
            } else {
                if (mContentVideoAsset.getDuration() < mContentVideoAsset.getLastPlaybackPosition()) {
                    jsBuilder.setPosition(mContentVideoAsset.getDuration() / 1000f);
                } else {
                    jsBuilder.setPosition(mContentVideoAsset.getLastPlaybackPosition() / 1000f);
                }
            }

            // Unknown (negative) durations and DVR both report -1, so DVR never exposes a window
            // length.
            if (mContentVideoAsset.getDuration() < 0 || mContentVideoAsset.isDVR()) {
                jsBuilder.setDuration(-1);
            } else {
                jsBuilder.setDuration(mContentVideoAsset.getDuration() / 1000f);
            }

            // While the last position is still 0, only a "play" event resolves the stream type,
            // and a duration of exactly -1 stays unknown. Once playback has moved, DVR is checked
            // before live.
            if (mContentVideoAsset.getLastPlaybackPosition() == 0) {
                if (event.equals("play")) {
                    if (mContentVideoAsset.getDuration() == -1) {
                        jsBuilder.setContentsType(OverlayWebViewJSBuilder.StreamType.unknown);
                    } else if (mContentVideoAsset.isDVR()) {
                        jsBuilder.setContentsType(OverlayWebViewJSBuilder.StreamType.dvr);
                    } else if (mContentVideoAsset.isLive()) {
                        jsBuilder.setContentsType(OverlayWebViewJSBuilder.StreamType.live);
                    } else {
                        jsBuilder.setContentsType(OverlayWebViewJSBuilder.StreamType.vod);
                    }
                } else {
                    jsBuilder.setContentsType(OverlayWebViewJSBuilder.StreamType.unknown);
                }
            } else {
                if (mContentVideoAsset.isDVR()) {
                    jsBuilder.setContentsType(OverlayWebViewJSBuilder.StreamType.dvr);
                } else if (mContentVideoAsset.isLive()) {
                    jsBuilder.setContentsType(OverlayWebViewJSBuilder.StreamType.live);
                } else {
                    jsBuilder.setContentsType(OverlayWebViewJSBuilder.StreamType.vod);
                }
            }
            // Falls back to a 0×0 size when the asset has none.
            if (mContentVideoAsset != null && mContentVideoAsset.getVideoSize() != null) {
                jsBuilder.setVideoSize(mContentVideoAsset.getVideoSize());
            } else {
                jsBuilder.setVideoSize(new Point(0, 0));
            }
        }

        if (mContext != null) {
            jsBuilder.setSid(SessionIdManager.getSessionId(mContext));
            // Orientation is read only while the fragment is added, since resources need an
            // attached context.
            if (isAdded() && getResources() != null && getResources().getConfiguration() != null) {
                jsBuilder.setOrientation(getResources().getConfiguration().orientation);
            }
        }
        // 1 when the fragment is resumed, otherwise 0, matching isInBackground.
        jsBuilder.setAppStatus(isResumed() ? 1 : 0);
        jsBuilder.setIsFirstPlayback(mIsFirstPlayback);

        return jsBuilder;
    }

    /**
     * Resumes only from player states 4 or 2 and does nothing otherwise. Live streams, and DVR
     * streams outside the live window, are moved to the live position before start.
     */
    public void playPlayback() {
        if (isContentVideoCompleted() && mWaitingReplay) {
            mMovieControllerViewListener.onReplayClicked();
        } else {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.getCurrentState() == 4 ||
                    mPlayer.getCurrentState() == 2) {
                mShouldAutoPlay = true;
                if (mPlayer.isLive() || (mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow())) {
                    mPlayer.seekToLivePosition(false);
                }
                mPlayer.start();
            }
        }
    }

    public void pausePlayback() {
        if (mPlayer == null) {
            return;
        }
        // Skips players that are not playing or cannot pause.
        if (mPlayer.isPlaying() && mPlayer.canPause()) {
            mPlayer.pause();
        }
    }

    public void seekPlayback(int msec) {
        // Seeking is ignored for DVR streams, and msec goes to the player unchanged.
        if (mPlayer == null || mPlayer.isDVR()) {
            return;
        }
        mPlayer.seekTo(msec);
    }

    public void stopPlayback() {
        closePlayer();
    }

    /**
     * Nav visibility changes only while the movie controller is hidden, because a visible
     * controller returns first.
     */
    public void setNavVisibility(boolean visible) {
        if (mMovieControllerView == null) {
            return;
        }

        if (isMovieControllerVisible()) {
            return;
        }
        mMovieControllerView.setNavVisibility(visible);
    }


    /**
     * Get whether or not the overlay webview can be displayed or not.
     * @return True when showing or hidden
     */
    private Boolean isOverlayWebViewAvailable() {
        if (mOverlayWebViewFragmentController != null) {
            return  mOverlayWebViewFragmentController.isOverlayWebViewAvailable();
        }
        return false;
    }

    /**
     * Get Whether or not the overlay webview is shown.
     * @return True when showing
     */
    private Boolean isShowingOverlayWebView() {
        if (mOverlayWebViewFragmentController != null) {
            return  mOverlayWebViewFragmentController.isShowingOverlayWebView();
        }
        return false;
    }

    private void setOverlayWebViewVisibility(boolean isVisible) {
        if (mOverlayWebViewFragmentController != null) {
            mOverlayWebViewFragmentController.setOverlayWebViewVisibility(isVisible);
        }
    }

    private void seekToLivePosition() {
        if (mPlayer == null) {
            // With duration 600000 the threshold is 540000, so a position of 550000 stays put
            // while 500000 jumps to live.
            return;
        }

        // If playing in the last minute, it will not seek.
        if (mPlayer.getDuration() - 60 * 1000 < mPlayer.getCurrentPosition()) {
            return;
        }
        mPlayer.seekToLivePosition(true);
    }

    /**
     * Uses the same 60-second window as seekToLivePosition, so the halo shows exactly when that
     * method would not seek. For example, duration 600000 and position 545000 turn it on.
     */
    private void updateLiveButton() {
        if (mMovieControllerView == null) {
            return;
        }

        if (mPlayer != null) {
            final long DURATION_OFFSET = 60 * 1000;
            if (mPlayer.getCurrentPosition() > mPlayer.getDuration() - DURATION_OFFSET) {
                mMovieControllerView.toggleHaloTolivebutton(true);
            } else {
                mMovieControllerView.toggleHaloTolivebutton(false);
            }
        }
    }

    /**
     * Any non-resumed state, including paused, counts as background.
     */
    public boolean isInBackground() {
        return !this.isResumed();
    }

    public boolean isBackgroundPlayback() {
        if (mPlayer == null) {
            return false;
        }
        return isInBackground() && mPlayer.isPlaying();
    }

    /**
     * Every check must pass: player parameters present, app option on, content not WIDEVINE_WVM,
     * not a playlist, user setting on, not disabled by the parameters, no ad URL configured and
     * not panorama. Any one of them vetoes.
     */
    private boolean allowBackgroundFunc() {
        if (mMoviePlayerParam == null) {
            return false;
        }

        if (!AppOption.isBackgroundPlaybackSupported()) {
            return false;
        }

        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
            return false;
        }

        if (mMoviePlayerParam.isPlayList()) {
            return false;
        }

        // check UserSettings
        if (!AppSettings.allowBackgroundPlaybackByUser()) {
            return false;
        }

        if (mMoviePlayerParam.ismDisableBackgroundPlayback()) {
            return false;
        }

        if (mAdManager != null && !TextUtils.isEmpty(mAdManager.getAdUrl())) {
            return false;
        }

        if (isPanorama()) {
            return false;
        }
        return true;
    }

    /**
     * Sends the show flag to BGControllerService as query parameters on a custom URI. A show
     * request also carries the playing state and the title, or an empty title, and is dropped with
     * no player or while the activity is finishing. A hide request carries only the flag.
     */
    private void toggleBackgroundController(boolean showBackController) {
        Log.enter(TAG, "toggleBackgroundController");

        if (mContentVideoAsset == null || !allowBackgroundFunc()) {
            return;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("scheme_uliza_bg_controller")
                .path("fragment2BGController")
                .appendQueryParameter("key_show_bg_controller",
                        String.valueOf(showBackController));
        if (showBackController) {
            if (mPlayer == null) {
                return;
            }
            if (getActivity().isFinishing()) {
                return;
            }

            String title = "";
            if (!TextUtils.isEmpty(mContentVideoAsset.getTitle())) {
                title = mContentVideoAsset.getTitle();
            }
            builder.appendQueryParameter("player_info_isPlaying",
                    String.valueOf(mPlayer.isPlaying()))
                    .appendQueryParameter("player_info_title", title);
        }

        Intent intent = new Intent(mContext, BGControllerService.class);
        intent.setData(builder.build());
        BGControllerService.sendNotificationToService(mContext, intent);
    }

    /**
     * Pushes an "appstatuschange" builder so listeners see the current resumed state through
     * setAppStatus.
     */
    public void appStatusChanged() {
        if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("appstatuschange"));
        }
    }

    public void setIsFirstPlayback(boolean isFirstPlayback){
        mIsFirstPlayback = isFirstPlayback;
    }

    /**
     * Milliseconds are truncated to whole seconds before saving, so 12999 is stored as 12. Nothing
     * is saved once the content has completed, and the timestamp moves only when the save reports
     * success.
     */
    private void saveCurrentPosLocalPlayback(int currentPos, String infoFilePath) {
        Log.enter(TAG, "saveCurrentPosLocalPlayback", "msec=" + currentPos);

        if (mContentVideoAsset == null || isContentVideoCompleted()) {
            return;
        }

        int seconds = currentPos / 1000;
        boolean ret =
                LocalPlaybackInfoFile.savePlaybackInfoFile(mContentVideoAsset.getPath(), mContentVideoAsset.getContentType(),
                        seconds, mContext, infoFilePath);
        if (ret) {
            updateLastSaveTimeStampWhenDownloadPlayback();
        }
    }

    private void updateLastSaveTimeStampWhenDownloadPlayback() {
        mLastSaveTimestamp = System.currentTimeMillis();
    }

    /**
     * The host receives overlay events and playback lifecycle notifications through this callback.
     */
    public interface PlayerFragmentCallback {
        void onCallbackEvent(OverlayWebViewJSBuilder jsBuilder);

        void onCompletePlayback();

        void onPrepare();

        void onReplayPlayback();
    }

    public interface PlayerFragmentControlInterface {
        void togglePlayerFullscreen(boolean showFullscreen);

        boolean isPlayerFullscreenMode();
    }

    /**
     * The private overlay helpers delegate to this interface and fall back to false or no-op when
     * none is set.
     */
    public interface OverlayWebViewFragmentControlInterface {
        boolean isOverlayWebViewAvailable();

        boolean isShowingOverlayWebView();

        void setOverlayWebViewVisibility(boolean isVisible);

        boolean getOverlayWebViewVisibility();
    }

    /**
     * Being a static nested class it holds no implicit reference to the fragment, and it forwards
     * each message to the fragment's handleMessage.
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayerFragment> {
        public MyHandler(MoviePlayerFragment outerClass) {
            super(outerClass);
        }

        @Override
        protected void handleMessage(Message msg, MoviePlayerFragment outerClass) {
            outerClass.handleMessage(msg);
        }
    }

    /**
     * Acts only on data URIs with the main-activity scheme and the path
     * "/mainactivity2movieplayerfragment", where substring(1) drops the leading slash. The player
     * is closed when the action parameter asks for it.
     */
    protected class ControlPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.enter(TAG, "onReceive", "");
            if (intent == null || intent.getData() == null) {
                return;
            }

            Uri uri = intent.getData();
            if (!uri.getScheme().equals("scheme_from_main_activity")) {
                return;
            }

            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return;
            }

            if (!path.substring(1).equals("mainactivity2movieplayerfragment")) {
                return;
            }

            if (uri.getQueryParameter("movie_player_key_action").equals("action_close_player")) {
                closePlayer();
            }
        }
    }

    protected class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            if (mPlayer == null)
                return;

            // While backgrounded, resends the show request so the service gets the current title
            // and playing state again.
            if (allowBackgroundFunc()) {
                if (isInBackground()) {
                    toggleBackgroundController(true);
                }
            }
        }
    }

    /**
     * Needs the failed-send action plus both request_url and status_code extras. The default of
     * 1000 is never used because the extra's presence is checked first.
     */
    protected class TrackingFailedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            if (!"jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED".equals(intent.getAction())) {
                return;
            }

            if (!intent.hasExtra("request_url") || !intent
                    .hasExtra("status_code")) {
                Log.d(TAG, "missing any data: " + intent.toString());
                return;
            }

            int statusCode =
                    intent.getIntExtra("status_code", 1000);
            // Only a 401 is handled: the background controller is hidden, the player is released
            // and an error view with status 12004 is shown. Other codes are ignored.
            if (statusCode == 401) {
                if (allowBackgroundFunc())
                    toggleBackgroundController(false);
                releasePlayer();
                EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12004)
                        .build();
                performErrorAction(param);
            }
        }
    }

}
