/*
 * Runs one movie playback screen: it turns a MoviePlayerParam into a content asset, checks the
 * parameters before playback, and switches the single player between linear ads and the content
 * video. mPlayer, mContentVideoAsset, mCurrentMoviePlayerAsset and mCurrentMediaTracker together
 * record what is playing or about to play, and the is-playing checks read them. Deferred work goes
 * through mHandler as posted runnables or numbered messages, so steps run in queue order.
 * Orientation changes drive the fullscreen state through the host's
 * PlayerFragmentControlInterface, and errors go to the log beacon, analytics and an embedded
 * alert.
 */
package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ExtensionParser;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Ad;

/**
 * Passed as the first argument to AdManager in initAdManager, so the ad manager reaches this
 * fragment through CompanionAdSlotInterface.
 */
public class MoviePlayerFragment extends Fragment implements  CompanionAdSlotInterface{
    /**
     * Tag used for every Log call in this class.
     */
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();


    /**
     * implemented by the host to switch the player between fullscreen and normal mode
     */
    public interface PlayerFragmentControlInterface {
        /**
         * Called by toggleExpandOrCollapse only when the expand state actually changes.
         */
        void togglePlayerFullscreen(boolean isFullScreen);

        /**
         * Read on every configuration change; when it returns true the movie controller is shown
         * again.
         */
        boolean isPlayerFullscreenMode();
    }

    /**
     * Last fullscreen state sent to the host; it starts false, so a first portrait configuration
     * change sends nothing.
     */
    private boolean mIsExpanding;
    private Context mContext;
    /**
     * Serializes deferred work; performErrorAction clears everything still queued here before it
     * posts the alert.
     */
    private Handler mHandler;

    private ContentVideoTracker mContentVideoTracker;

    private MoviePlayerInterface mPlayer;
    /* used in Linear Ad. in the Linear Ad, MediaPlayer is not started yet
     * so just hold the current movieplayer asset which will be played
     */
    private MoviePlayerAsset mCurrentMoviePlayerAsset;

    /**
     * Source of the URL, content type, start position and beacon values; findParamError treats a
     * null value as no error.
     */
    private MoviePlayerParam mMoviePlayerParam;
    /**
     * Replaced on every setupContentVideo call; isPlayingContentVideo compares it with the
     * player's asset using equals.
     */
    private MoviePlayerAsset mContentVideoAsset;

    private MovieScaler mMovieScaler;
    private EmbeddedAlertView mAlertView;

    private AnalyticsGA mAnalyticsGA;
    private PlayerFragmentControlInterface mPlayerFragmentController;
    /**
     * VISIBLE means the video surface is covered; isSurfaceViewHidden reads only this.
     */
    private View mSurfaceOverlayView;
    private MovieControllerView mMovieControllerView;
    private WidevineController mWvCtrl;
    /**
     * Must be set before toggleScreenOrientation, or that call only logs an error and leaves the
     * orientation unchanged.
     */
    private OrientationResetHandler mOrientationResetHandler;
    /**
     * Current Tracking Assets
     * This tracker does not always belong to mContentVideoAsset
     * ex. when playing Ad, which belongs to LinearAd and uses different trackings
     */
    private VideoTracker mCurrentMediaTracker;

    private boolean mIsMovieControllerVisible = false;
    private boolean mPlayerClosing = false;

    /**
     * Resume position in milliseconds; when it is above 0 it overrides the parameter's start
     * position in setupContentVideo.
     */
    private int mChangeContentPosition = 0;
    /**
     * When non-null, the content asset is built with the playlist flag set.
     */
    private VariantPlaylist mPlayList = null;

    private AdControllerManagerInterface mAdControllerManager;
    private AdManagerInterface mAdManager;

    /**
     * Decides from the current configuration, not the requested orientation: landscape requests
     * SENSOR_PORTRAIT, and any other orientation requests SENSOR_LANDSCAPE.
     */
    private void toggleScreenOrientation() {
        Log.enter(TAG, "toggleScreenOrientation", "current=" + getActivity().getRequestedOrientation());

        if (null == mOrientationResetHandler) {
            Log.e(TAG, "Orientation Reset Handler has not been initialized");
            return;
        }

        // switch to the other orientation; the reset handler releases the lock afterwards
        int orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ;
        getActivity().setRequestedOrientation(orientation);
        mOrientationResetHandler.enableIfNecessary();
    }

    /**
     * The flag is checked first and a detached fragment counts as closing, so isFinishing is only
     * called on a non-null activity.
     */
    protected boolean isPlayerClosing() {
        if (mPlayerClosing) return true;

        if (getActivity() == null) return true; // maybe null

        return getActivity().isFinishing();
    }

    /**
     * Hiding covers the surface and turns the volume down to 0.01 instead of 0; showing restores a
     * volume of 1. A null player only skips the volume step.
     */
    private void setSurfaceViewVisibility(boolean isVisible) {
        if (isVisible) {
            if (mPlayer != null) { // mPlayer may be null
                mPlayer.setVolume(1, 1);
            }
            mSurfaceOverlayView.setVisibility(View.INVISIBLE);
        } else {
            // cover the surface with the overlay view and mute the player
            if (mPlayer != null) { // mPlayer may be null
                mPlayer.setVolume(0.01f, 0.01f);
            }
            mSurfaceOverlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return true if the overlay view currently covers the surface
     */
    private boolean isSurfaceViewHidden() {
        // With no overlay view the surface counts as visible.
        if (null == mSurfaceOverlayView) {
            return false;
        }
        if (View.VISIBLE == mSurfaceOverlayView.getVisibility()) {
            return true;
        }
        return false;
    }


    /**
     * Default path, with no HTTP fallback.
     */
    private void setupContentVideo() {
        setupContentVideo(false);
    }

    /**
     * @param isFallbackTry if true, fallback media url to http before preparing the player
     */
    private void setupContentVideo(boolean isFallbackTry) {
        Log.enter(TAG, "setupContentVideo", "httpFallback=" + isFallbackTry);

        // get conent uri
        String path;
        // Only remote Widevine content is rewritten: the scheme is replaced, the query and
        // fragment are dropped, and the host and path stay. Local Widevine files keep their plain
        // path.
        if (MediaType.MediaContentType.WIDEVINE_WVM == mMoviePlayerParam.getContentType()
                && !mMoviePlayerParam.isLocalMedia()) {
            Uri streamUri = Uri.parse(mMoviePlayerParam.getContentUrl());

            // for Widevine, convert url
            // http: -> widevine
            path = streamUri.buildUpon()
                    .scheme("widevine")
                    .clearQuery()
                    .fragment(null)
                    .toString();
        } else {
            path = mMoviePlayerParam.getContentUrl();
        }

        // Runs after the Widevine rewrite, so the fallback check sees the rewritten path.
        if (isFallbackTry && UriUtils.isUrlOverSsl(path)) {
            path = UriUtils.fallbackURL(path);
        }

        // mChangeContentPosition (ms) comes first; otherwise the start position in seconds is
        // scaled, so a start of 30 gives 30000 ms, and anything not positive gives 0.
        int seekPosition = mChangeContentPosition; // first set position

        if (seekPosition <= 0) {
            // must treated as milli-seconds
            if (mMoviePlayerParam.getStartPosition() > 0) {
                seekPosition = mMoviePlayerParam.getStartPosition() * 1000;
            } else {
                seekPosition = 0;
            }
        }

        // Example: 800 or exactly 1000 ms become 0, while 1001 ms is kept.
        if (0 < seekPosition && seekPosition <= 1000) {
            // positions within the first second start from the beginning
            seekPosition = 0; // reset
        }

        // A new asset replaces the old one, so playback state in the previous asset is not carried
        // over.
        mContentVideoAsset = (new MoviePlayerAsset.Builder())
                .setTitle(mMoviePlayerParam.getTitle())
                .setPlaybackRate(mMoviePlayerParam.getSpeed())
                .setPath(path)
                .setContentType(mMoviePlayerParam.getContentType())
                .setStartPosition(seekPosition)
                .setSkippablePosition(-1) // no limit, by defualt
                .setAllowPause(true)
                .setAllowSeekForward(true)
                .setAllowSeekRewind(true)
                .setRewindPeriodIfSeekEnd(getRewindPeriodIfSeekEnd(mMoviePlayerParam.getContentType()))
                .setPanoramaParam(mMoviePlayerParam.getPanoramaParam())
                .setIsPlayListContents(mPlayList != null ? true : false)
                .build();
    }

    /**
     * Looks up the remote rewind setting for each known type; every other type uses the Other
     * value.
     */
    private int getRewindPeriodIfSeekEnd(MediaType.MediaContentType contentType) {
        switch (contentType) {
            case MP4:
                return RemoteEnv.getRewindPeriodIfSeekEndByMp4();
            case HLS:
                return RemoteEnv.getRewindPeriodIfSeekEndByHls();
            case WIDEVINE_WVM:
                return RemoteEnv.getRewindPeriodIfSeekEndByWvm();
            case DASH:
                return RemoteEnv.getRewindPeriodIfSeekEndByDash();
            default:
                return RemoteEnv.getRewindPeriodIfSeekEndByOther();
        }
    }

    /**
     * The order matters: the host's fullscreen state is read before
     * toggleExpandOrCollapseFromOrientation changes it, and the title, subtitle and scaler are
     * updated last.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        if (null != mMovieControllerView) { // mMovieControllerView can be null, if finished already
            boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;
            boolean hidesNav = isLandscape && isShowingOverlayWebView(); // hide navigation while overlay is shown in landscape

            mMovieControllerView.setNavVisibility(!hidesNav);
            // The system UI may be hidden only in landscape.
            mMovieControllerView.allowHideSystemUi(isLandscape);

            toggleCompanionAdVisibility(newConfig);
        }

        if (mPlayerFragmentController != null) {
            if (mPlayerFragmentController.isPlayerFullscreenMode()) showMovieController();
        }

        toggleExpandOrCollapseFromOrientation(newConfig);

        updateTitleStyle(newConfig.orientation);
        updateSubtitleView(newConfig.orientation);
        toggleControllerFitsSystemWindow(newConfig);

        if (mMovieScaler != null) {
            mMovieScaler.updateConfigration(newConfig);
        }
    }

    /**
     * The linear-ad flag is passed too, so the title style also depends on whether an ad is
     * playing.
     */
    public void updateTitleStyle(int orientation) {
        Log.enter(TAG, "updateTitleStyle");

        // update title style

        if (mMovieControllerView != null) {
            boolean isLandscape  = (orientation == Configuration.ORIENTATION_LANDSCAPE);
            mMovieControllerView.setTitleStyle(isLandscape, isPlayingLinearAd());
        }
    }

    /**
     * Variant for callers with no Configuration at hand, such as pullAd; it uses the current
     * resources' configuration and does nothing if either is null.
     */
    private void toggleCompanionAdVisibility() {
        Resources res = getResources();
        Configuration config = null;
        if (res != null) {
            config = res.getConfiguration();
        }
        if (config != null) {
            toggleCompanionAdVisibility(config);
        }
    }

    private void toggleCompanionAdVisibility(Configuration newConfig) {
        // The companion ad frame is shown only in portrait and hidden in every other orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMovieControllerView.toggleCompanionAdFrameVisibility(true);
        } else {
            mMovieControllerView.toggleCompanionAdFrameVisibility(false);
        }
    }

    /**
     * False while an ad or no asset is loaded, and false when there is no player.
     */
    protected boolean isPlayingContentVideo() {
        return (mPlayer != null && mPlayer.getAsset() != null &&
                mContentVideoAsset != null &&
                mPlayer.getAsset().equals(mContentVideoAsset));
    }

    /**
     * Checks only the asset type: unlike isPlayingLinearAd, a finished ad still counts, and the
     * pending mCurrentMoviePlayerAsset is never checked.
     */
    protected boolean isPlayingAdvertisement() {
        return (mPlayer != null && mPlayer.getAsset() != null &&
                (mPlayer.getAsset() instanceof LinearAdAsset));
    }

    /**
     * true if the player's asset, or the pending asset when there is no player asset,
     * is a linear ad that has not finished yet
     */
    protected boolean isPlayingLinearAd() {
        // The player's asset takes priority; the pending asset is checked only when the player has
        // none, for example after pullAd has set it and before the player is prepared.
        if (mPlayer != null && mPlayer.getAsset() != null) {
            if (mPlayer.getAsset() instanceof LinearAdAsset) {
                if (mPlayer.getAsset().isPlaybackFinished()) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (mCurrentMoviePlayerAsset != null &&
                mCurrentMoviePlayerAsset instanceof LinearAdAsset) {
            if (mCurrentMoviePlayerAsset.isPlaybackFinished()) {
                return false;
            }
        } else {
            return false;
        }

        // Reached only when an unfinished LinearAdAsset was found.
        return true;
    }

    /**
     * Requires mPlayer to be set; true for live streams, or for DVR streams that are being played
     * outside the live window.
     */
    protected boolean isPlayingLiveDvr() {
        return mPlayer.isLive() || (mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow());
    }

    protected boolean isContentVideoCompleted() {
        // No content asset counts as completed.
        if (mContentVideoAsset == null) {
            return true;
        }

        if (mContentVideoAsset.isPlaybackFinished()) {
            return true;
        }

        return false;
    }

    /**
     * find parameters which does not have valid values.
     *
     * @return message if one of parameter is invalid, null if everything was OK
     */
    private String findParamError() {
        Log.enter(TAG, "findParamError", "");

        // The checks run in order and the first match wins, so a remote DASH stream on a build
        // without DASH support gets the unsupported message before any network check.
        if (mMoviePlayerParam == null) {
            Log.d(TAG, "MoviePlayerParam was not set yet");
            return null;
        }

        if (MediaType.MediaContentType.WIDEVINE_WVM == mMoviePlayerParam.getContentType()
                && TextUtils.isEmpty(mMoviePlayerParam.getWidevineStreamId())) {
            return "WidevineStreamId is empty";
        } else if (MediaType.MediaContentType.DASH == mMoviePlayerParam.getContentType()
                && !AppOption.isDashPlaybackSupported()) {
            return getString(R.string.playbackerror_desc_unsupport_content);
        } else if (MediaType.MediaContentType.HLS != mMoviePlayerParam.getContentType()
                && MediaType.MediaContentType.MP4 != mMoviePlayerParam.getContentType()
                && null != mMoviePlayerParam.getPanoramaParam()) {
            /* panorama movies are played only by HLS or MP4 */
            return getString(R.string.playbackerror_desc_unsupport_content);
        } else if (!mMoviePlayerParam.isLocalMedia()) {
            // Any non-zero status is an error: 1003 gets its own message and every other non-zero
            // value gets the generic connection message.
            int networkStat = NetworkUtils.checkNetworkStat(mContext);

            if (0 != networkStat) {
                if (1003 == networkStat) { // playback over 3G is not allowed
                    return getString(R.string.msg_not_allowed_3g_playback);
                }

                return getString(R.string.msg_network_connection_error);
            }
        } else {
            // For local media the content URL is used as a file path.
            File file = new File(mMoviePlayerParam.getContentUrl());

            if (!file.exists()) {
                return getString(R.string.msg_not_found_play_contents);
            }

            if (!file.canRead()) {
                return getString(R.string.msg_not_readable_contents);
            }
        }

        return null;
    }

    private void toggleExpandOrCollapseFromOrientation(Configuration newConfig) {
        Log.enter(TAG, "toggleExpandOrCollapseFromOrientation", "isExpanding=" + mIsExpanding);

        boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation);

        // The analytics fullscreen flag is updated on every configuration change, even when the
        // expand state stays the same.
        if (mAnalyticsGA != null) {
            mAnalyticsGA.mIsFullScreen = isLandscape;
        }
        toggleExpandOrCollapse(isLandscape);
    }

    private void toggleExpandOrCollapse(boolean expandWhenTrue) {
        // Makes repeated calls with the same state no-ops, so the host is not told again.
        if (expandWhenTrue == mIsExpanding) {
            return;
        }

        mIsExpanding = expandWhenTrue;

        mMovieControllerView.toggleFullscreenButtonImage(mIsExpanding);

        if (mIsExpanding) {
            mPlayerFragmentController.togglePlayerFullscreen(true);
        } else {
            mPlayerFragmentController.togglePlayerFullscreen(false);
        }
    }

    private void performErrorAction(EmbeddedAlertView.Param param) {
        // Errors allow a retry unless the caller says otherwise.
        performErrorAction(param, true);
    }

    private void performErrorAction(final EmbeddedAlertView.Param param, final boolean canRetry) {

        Log.enter(TAG, "performErrorAction", "canRetry=" + canRetry + " " + param);
        // Clears the controller flag first, then reports to the beacon and analytics, closes the
        // overlay, and only then queues the alert.
        mIsMovieControllerVisible = false;

        if (param.status != 12004) {
            // status 12004 is not sent to the beacon
            ContentVideoTracker beacon = setupContentVideoBeacon(false);
            if (beacon != null) {
                // Joins status, detail code and message with underscores; for example status 5,
                // code 2 and message "x" give "5_2_x".
                String statusLogText = (new StringBuilder())
                        .append(param.status).append("_")
                        .append(param.detailCode).append("_")
                        .append(param.detailMessage).toString();

                // Uses the content video's last position even if the error came during an ad, and
                // 0 when there is no content asset.
                int position = 0;
                if (null != mContentVideoAsset) {
                    position = mContentVideoAsset.getLastPlaybackPosition();
                }

                beacon.sendErrorEvent(statusLogText, position);
            }
        }

        if (mAnalyticsGA != null && !isPlayingLinearAd()) {
            mAnalyticsGA.onError(param.status, param.detailCode, param.detailMessage);
        }

        if (isShowingOverlayWebView()) {
            setOverlayWebViewVisibility(false);
        }

        // Drops every pending callback and message, including queued prepare or close messages, so
        // the alert is the next thing the handler runs.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it was posted, so two errors in a row
                // never stack two alerts.
                if (null == mAlertView) return;
                if (mAlertView.isShowing()) return;

                // A retryable error shows only a retry button; otherwise only a close button is
                // shown.
                if (canRetry) {
                    String retryText = getString(R.string.action_retry);
                    mAlertView.show(param, retryText, null);
                } else {
                    String defaultText = getString(R.string.action_close);
                    mAlertView.show(param, null, defaultText);
                }
            }
        });
    }


    /**
     * Always builds a fresh tracker, filled from getMyArguments() instead of mMoviePlayerParam,
     * and never cached.
     */
    private ContentVideoTracker setupPlaylistErrorBeacon() {
        Log.enter(TAG, "setupPlaylistErrorBeacon");
        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
            return null;
        }

        final ContentVideoTracker beacon = new ContentVideoTracker(
                mContext, RemoteEnv.getLogApi(), mContentVideoAccessor
        );
        return setupStaticBeaconParam(beacon, getMyArguments());
    }


    /**
     * When force is false, a tracker already set in mContentVideoTracker is returned as is; this
     * method never assigns that field itself.
     */
    private ContentVideoTracker setupContentVideoBeacon(boolean force) {
        Log.enter(TAG, "setupContentVideoBeacon");

        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
            return null;
        }

        if (!force && null != mContentVideoTracker) {
            return mContentVideoTracker;
        }

        ContentVideoTracker beacon = new ContentVideoTracker(
                mContext, RemoteEnv.getLogApi(), mContentVideoAccessor
        );

        // Without parameters the tracker is returned with no static query values.
        if (null == mMoviePlayerParam) return beacon;
        return setupStaticBeaconParam(beacon, mMoviePlayerParam);
    }

    /**
     * Each query value is added only when non-empty. The playback rate is gated on the speed
     * string but sends getSpeed(), and mAdControllerManager must be set because its advertising
     * info is read directly.
     */
    private ContentVideoTracker setupStaticBeaconParam(
            ContentVideoTracker beacon, MoviePlayerParam param) {

        Log.enter(TAG, "setupStaticBeaconParam");
        if (!TextUtils.isEmpty(param.getWidevineStreamId())) {
            beacon.addQueryParam("videoid", param.getWidevineStreamId());
        }

        String sessionId = SessionIdManager.getSessionId(mContext);
        if (!TextUtils.isEmpty(sessionId)) {
            beacon.addQueryParam(RemoteEnv.getSessionName(), sessionId);
        }

        if (!TextUtils.isEmpty(param.getSpeedString())) {
            beacon.addQueryParam("playbackrate", String.valueOf(param.getSpeed()));
        }

        String deviceId = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
        if (!TextUtils.isEmpty(deviceId)) {
            beacon.addQueryParam("deviceid", deviceId);
        }

        if (!TextUtils.isEmpty(param.getBeaconPresetParam())) {
            beacon.addQueryParams(param.getBeaconPresetParam());
        }

        return beacon;
    }

    /**
     * The controller check comes before the content-type check, so it throws even for non-Widevine
     * content when the controller is not set.
     */
    private boolean isNeedAcquireRights() {
        if (null == mWvCtrl) {
            throw new IllegalStateException("Widevine Controller is not initialized yet");
        }

        if (MediaType.MediaContentType.WIDEVINE_WVM != mMoviePlayerParam.getContentType()) {
            return false;
        }

        if (mMoviePlayerParam.isLocalMedia()) {
            return true;
        }

        return true;
    }

    private void queryAd() {
        Log.enter(TAG, "queryAd");
        // Only logs when initAdManager has not run yet.
        if (null == mAdManager) {
            Log.e(TAG, "mAdManager == null");
            return;
        }
        mAdManager.queryAd();
    }

    private void initAdManager() {
        Log.enter(TAG, "initAdManager", "");
        // mAdControllerManager must already be set, since its ad client is read here.
        mAdManager = new AdManager(this, mAdProgress, mAdEventListener, mAdControllerManager.getAdClient());
    }

    /**
     * A null ad skips to the next playback. Otherwise the content player is released, the scaler's
     * layout is saved and reset, companion ads are shown, and the ad asset is queued for
     * preparation on the handler.
     */
    public void pullAd(final Ad ad) {
        Log.enter(TAG, "pullAd");
        if (null == ad) {
            // no ad was returned: go on with the next playback
            handleNextPlayback();
            return;
        }

        boolean isLiveOrPlayingWithinLiveWindow = false;
        // Only isLive counts here; DVR streams are not checked, whatever the window position.
        if (null != mPlayer && (mPlayer.isLive())) {
            isLiveOrPlayingWithinLiveWindow = true;
        }

        // The live check above is done before the player is released.
        releasePlayer();

        if (isLiveOrPlayingWithinLiveWindow) {
            // Stores 2147483647 - 5000 = 2147478647 ms as the content's last position.
            mContentVideoAsset.updateLastPlaybackPosition(Integer.MAX_VALUE - 5 * 1000);
        }

        mMovieScaler.saveExpandAndPosition();
        mMovieScaler.resetExpandAndPosition();

        CompanionAdsControllerInterface companionAdsController = getCompanionAdsController();
        if (companionAdsController != null) {
            toggleCompanionAdVisibility();
            companionAdsController.showCompanionAds(ad);
        }
        // Posted so the button text, tracker and pending asset are set on the handler in order;
        // mCurrentMoviePlayerAsset is set before message 3 is sent, so preparation and
        // isPlayingLinearAd both see the ad.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "run", "");
                String detailButtonText = getDetailButtonTextFromAd(ad);
                if (detailButtonText != null) {
                    mMovieControllerView.setWebPageButtonText(detailButtonText);
                } else {
                    Resources resources = getResources();
                    // With no detail text from the ad, the default string is used, and only when
                    // resources are available.
                    if (resources != null) {
                        mMovieControllerView.setWebPageButtonText(resources.getString(R.string.ad_video_controller_jump_ad_web_page));
                    }
                }

                LinearAdTrackerAdapter tracker = new LinearAdTrackerAdapter(
                        mContext, ad, mAdControllerManager.getAdvertisingInfo());
                final LinearAdAsset asset = LinearAdAsset.Builder.fromAd(ad);

                mCurrentMoviePlayerAsset = asset;
                mCurrentMediaTracker = tracker;

                Log.d(TAG, "WHAT_PREPARE_PLAYER 7");
                mHandler.sendEmptyMessage(3); // WHAT_PREPARE_PLAYER
            }
        });
    }

    private String getDetailButtonTextFromAd(Ad ad) {
        // Only the first extension is parsed; null means the caller falls back to the default
        // button text.
        if (ad == null || ad.getExtensions() == null || ad.getExtensions().isEmpty()) {
            return null;
        }

        ExtensionParser parser = new ExtensionParser();
        String extension = (String) ad.getExtensions().get(0);
        parser.parse(extension);

        return parser.getDetailButtonTextFromAd();
    }

    public CompanionAdsControllerInterface getCompanionAdsController() {
        // Null when no ad controller manager is set; pullAd then skips companion ads.
        if(mAdControllerManager == null) {
            return null;
        }
        return mAdControllerManager.getCompanionAdsController();
    }

    public void onBackButtonClicked() {
        Log.enter(TAG, "onBackButtonClicked", "");

        // Back is handled in priority order: close the overlay, then on Android TV dismiss a
        // visible controller, and only then close the player.
        if (isShowingOverlayWebView()) {
            setOverlayWebViewVisibility(false);
            return;
        }
        // On Android TV, if the player controller is visible, we DO NOT FINISH Activity,
        // instead, just dismiss the player controller
        if(Util.isAndroidTv(getContext()) && isMovieControllerVisible()) {
            cancelPendingSeek();
            hideMovieController();
            return;
        }

        finishPlaybackImmediately();

        // Analytics end is reported only on the closing path, not when the overlay or the
        // controller was dismissed.
        if (mAnalyticsGA != null) {
            mAnalyticsGA.onEnd();
        }
    }

    private void finishPlaybackImmediately() {
        Log.d(TAG, "WHAT_CLOSE_PLAYER");
        // Sent as a message, so closing runs after the messages already queued on mHandler.
        mHandler.sendEmptyMessage(106); // WHAT_CLOSE_PLAYER
    }

}
