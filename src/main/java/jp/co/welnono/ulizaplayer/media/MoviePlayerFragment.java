/*
 * Hosts video playback for the player screen and keeps the shared state that the rest of the class
 * works on: the current player, the current asset (content or linear ad), the DRM session, ads,
 * subtitles, cast and the view surface. Anonymous listener fields turn outside events into actions
 * on that state: external-display changes, alert-dialog buttons, key events, DRM license results,
 * VR player clicks, audio-focus changes and surface lifecycle. The DRM license callback sits
 * between license loading and the ad query, so ads are only queried after loading succeeds or
 * fails with reason 2. Delayed work goes through mHandler as WHAT_ message codes.
 */
package jp.co.welnono.ulizaplayer.media;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;
import com.google.vr.sdk.widgets.video.VrVideoView;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.UlizaPlayerInterface;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

/**
 * A fragment that also acts as a companion-ad slot, so the ad side can hand companion ads to it.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    private Context mContext;

    /**
     * Normal speed; currentPlaybackRate starts at -1 instead, a value that no real playback rate
     * takes.
     */
    private static final float INIT_PLAYBACK_RATE = 1.0f;

    public static final String KEY_PLAYLIST_PREV_URL = "previousUrl";
    public static final String KEY_PLAYLIST_NEXT_URL = "nextUrl";
    private static final String KEY_PLAYLIST_URL = "playlist_url";

    private static final int LOADER_ID_PLAYLIST_LOADER = 302;
    private static final int LOADER_ID_THUMBNAIL_LOADER = 303;

    /**
     * Interval in milliseconds, so 15000 is 15 seconds.
     */
    private static final int PERIOD_INTERVAL_SAVE_PLAYBACKFILE = 15000;
    /**
     * Delay in milliseconds before a retry; the alert's positive button posts WHAT_INITIALIZE
     * after this 1 second.
     */
    private static final int PERIOD_RETRY_PREPARE_MEDIAPLAYER = 1000;

    private static final int SHOW_CONTROLLER_DISABLE = 1;
    /**
     * Interval in milliseconds, twice per second.
     */
    private static final int UPDATE_PROGRESS_INTERVAL = 500;

    public static final String USER_DEFINED_METADATA_KEY = "suvt";

    /**
     * Message codes for mHandler; each must stay distinct, because the handler tells queued
     * messages apart only by this number.
     */
    private static final int WHAT_PREPARE_PLAYER = 3;
    private static final int WHAT_TOGGLE_SCREEN_ORIENTATION = 4;
    private static final int WHAT_GOOGLE_ANALYTICS = 5;
    private static final int WHAT_INITIALIZE = 10;
    private static final int WHAT_UPDATE_PROGRESS = 10002;

    public static final String KEY_ACTION_FROM_MAIN_ACTIVITY = "movie_player_key_action";

    public static final String PATH_FROM_MAIN_ACTIVITY = "mainactivity2movieplayerfragment";
    public static final String SCHEME_FROM_MAIN_ACTIVITY = "scheme_from_main_activity";

    public static final String ACTION_FROM_MAIN_ACTIVITY = "action_from_main_activity";

    public static final String ACTION_CLOSE_PLAYER = "action_close_player";

    public static final String KEY_MOVIE_PLAYER_PARAM = "_param";

    /**
     * Implemented by the host to hear about preparation, completion, replay and overlay web-view
     * events from this fragment.
     */
    public interface PlayerFragmentCallback {
        void onPrepare();

        void onCompletePlayback();

        void onReplayPlayback();

        void onCallbackEvent(OverlayWebViewJSBuilder builder);
    }

    /**
     * Implemented by the host, which owns the fullscreen switch; the fragment asks it to toggle
     * and queries the current mode.
     */
    public interface PlayerFragmentControlInterface {
        void togglePlayerFullscreen(boolean needExternalDisplay);

        boolean isPlayerFullscreenMode();
    }

    /**
     * Implemented by the host that owns the overlay web view, so the fragment can show or hide it
     * and check whether it is present or showing.
     */
    public interface OverlayWebViewFragmentControlInterface {
        void setOverlayWebViewVisibility(boolean newValue);

        boolean getOverlayWebViewVisibility();

        boolean isOverlayWebViewAvailable();

        boolean isShowingOverlayWebView();
    }

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    /**
     * Detail codes placed in the error alert; code 2 is sent as the string "2" when ticket
     * acquisition fails.
     */
    private static final int ERROR_DETAIL_CODE_FAILED_HEAD_REQUEST = 1;
    private static final int ERROR_DETAIL_CODE_FAILED_GET_TICKET = 2;

    public static final Long THINOUT_DURATION_DEFAULT = 500L;

    /**
     * Filled when the class loads, through an instance initializer of an anonymous subclass; all
     * four listed keys map to 0. The map is public, static and mutable, so every instance and
     * caller shares the same entries.
     */
    public static final SparseArray<Long> thinOutDuration = new SparseArray<Long>() {
        {
            put(109, 0L);
            put(110, 0L);
            put(130, 0L);
            put(120, 0L);
        }

    };

    /**
     * Static, so one builder is shared by every instance of this fragment.
     */
    private static final StringBuilder mFormatBuilder = new StringBuilder();

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private PlayerFragmentControlInterface mPlayerFragmentController;
    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    /**
     * Set to true when license loading fails for any reason other than 2, before the error alert
     * is shown.
     */
    private boolean mShouldInitialize = false;

    private AdManagerInterface mAdManager;

    /**
     * Filled by the license callback on success; left null when loading fails with reason 2, and
     * ads are still queried in that case.
     */
    private DrmSessionManager2 mMediaDrmSessionManager = null;
    /**
     * Quit on every callback result; it is set to null only on the failures that show an alert.
     */
    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    private MoviePlayerInterface mPlayer;

    private boolean mIsExpanding;

    private MovieControllerView mMovieControllerView;
    private boolean mIsMovieControllerVisible = false;
    private boolean mWaitingReplay = false;
    private VrVideoView mVrVideoView = null;

    private MoviePlayerParam mMoviePlayerParam;

    private MovieThumbnailData mMovieThumbnailData = null;

    private boolean mPlayerClosing = false;

    private boolean mHorizontalVideo = false;
    private int mPlayListIndex = 0;

    private VariantPlaylist mPlayList = null;
    private int mFirstIndexVariantDuration = 0;

    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MoviePlayerAsset mContentVideoAsset;
    private ContentVideoTracker mContentVideoTracker;
    private VideoTracker mCurrentMediaTracker;
    private CompanionAdTrackerAdapter mCompanionAdTracker;

    private int mChangeContentPosition = 0;

    private GestureHandler mGestureHandler;

    /**
     * Starts at -1, outside the range of real rates, unlike INIT_PLAYBACK_RATE.
     */
    private float currentPlaybackRate = -1;

    private boolean mSubtitleInitialized = false;

    private boolean mCastInitialized = false;
    /**
     * Set back to true when the user confirms the error alert, so the retried initialization
     * starts playing on its own.
     */
    private boolean mShouldAutoPlay = true;
    private CastManager mCastManager;

    private AudioFocusHelper mAudioFocusHelper;

    private EmbeddedAlertView mAlertView;

    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;
    private ClickThroughHandler mClickThroughHandler;

    private OrientationResetHandler mOrientationResetHandler;
    private UlizaPlayerInterface.MovieControllerListener mMovieControllerListenerObserver;
    private UlizaPlayerInterface.GestureListener mGestureListenerObserver;

    private MovieScaler mMovieScaler;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private View mSurfaceOverlayView;
    private SubtitleLayout mSubtitleView;
    private SubtitleHandler mSubtitleHandler;

    private BroadcastReceiver controlPlayerReceiver;
    private BroadcastReceiver mLocaleReceiver;
    private BroadcastReceiver mTrackingFailedReceiver;

    private AdControllerManagerInterface mAdControllerManager;
    private Handler mHandler;
    private WvRightsLoader mWvRightsLoader;
    private WidevineController mWvCtrl;
    private AnalyticsGA mAnalyticsGA;
    /**
     * Asks allowPlayback whether the reported display kind and connection state permit playback,
     * and aborts playback when it refuses.
     */
    private final ExternalDisplayDetectHandler.ExternalDisplayDetectListener mExternalDisplayDetectObserver = new ExternalDisplayDetectHandler.ExternalDisplayDetectListener() {
        @Override
        public void onExternalDisplayDetected(int displayState, boolean needExternalDisplay) {
            Log.enter(TAG, "onExternalDisplayDetected","kind=" + displayState + " connected=" + needExternalDisplay);
            if (!allowPlayback(displayState, needExternalDisplay)) {
                abortPlayback();
            }
        }
    };


    /**
     * Positive retries by posting WHAT_INITIALIZE one second later with autoplay on. Negative ends
     * the host activity with RESULT_OK. Any visibility change, shown or hidden, closes the
     * progress dialog.
     */
    private EmbeddedAlertView.Listener mAlertViewListener = new EmbeddedAlertView.Listener() {
        @Override
        public void onClickPositive() {
            Log.enter(TAG, "onClickPositive", "EmbeddedAlertView.Listener");
            mShouldAutoPlay = true;
            mHandler.sendEmptyMessageDelayed(WHAT_INITIALIZE, PERIOD_RETRY_PREPARE_MEDIAPLAYER);

        }

        @Override
        public void onClickNegative() {
            Log.enter(TAG, "onClickNegative", "EmbeddedAlertView.Listener");
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onChangeVisibility(boolean visible) {
            Log.enter(TAG, "onChangeVisibility", "EmbeddedAlertView.Listener" + " visible=" + visible);
            toggleProgressDialog(false);
        }
    };

    private boolean mBackgroundServiceInitialized = false;


    private boolean mIsFirstPlayback = true;
    private long mLastSaveTimestamp = 0L;
    /**
     * Reports on the current asset rather than on the player itself: with no asset the URL is null
     * and the position is 0. The position is the asset's stored last playback position.
     */
    private MoviePlayerAccessorInterface mVideoAccessor = new MoviePlayerAccessorInterface() {
        @Override
        public String getAssetUrl() {
            Log.enter(TAG, "getAssetUrl", "");
            if (mCurrentMoviePlayerAsset == null) return null;
            return mCurrentMoviePlayerAsset.getPath();
        }

        @Override
        public int getCurrentPosition() {
            return mCurrentMoviePlayerAsset == null ? 0 : mCurrentMoviePlayerAsset.getLastPlaybackPosition();
        }

        @Override
        public boolean isPlayingAdvertise() {
            // True only while the current asset is a linear ad, such as a pre-roll; content assets
            // and a null asset give false.
            return (mCurrentMoviePlayerAsset == null) ? false : mCurrentMoviePlayerAsset instanceof LinearAdAsset;
        }

        // Back is always consumed, but it acts only on key-up with repeat count 0, so one press
        // triggers onBackButtonClicked once. The down event and auto-repeats are swallowed.
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event == null) return false;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                    onBackButtonClicked();
                }
                return true;
            }
            // True for every key except the three media play/pause keys. For example, MEDIA_PAUSE
            // gives false, so it still reaches the gesture handler while the overlay is showing.
            boolean isCommunicationKey = (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    && (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY)
                    && (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PAUSE);
            // While the overlay web view is showing, other keys go unhandled here so they can
            // reach other handlers.
            if (isShowingOverlayWebView() && isCommunicationKey) return false;
            // Until a player exists, every key except back goes unhandled.
            if (mPlayer == null) return false;
            // The gesture handler decides what a key does from a status string built from four
            // flags: content, live, panorama and linear ad.
            return mGestureHandler.dispatchKeyEvent(event, GestureHandler.getPlayerStatusString(isPlayingContentVideo(), mPlayer.isLive(), isPanorama(), isPlayingLinearAd()));
        }
    };

    private static final int APPLICATION_STATUS_BACKGROUND = 0;
    private static final int APPLICATION_STATUS_FOREGROUND = 1;

    /**
     * Handles the outcome of DRM license loading. Every outcome first quits the loader, so it
     * stops before ads are queried or an alert appears.
     */
    private final DashDrmLicenseLoader.Callback dashDrmLicenseLoaderCb = new DashDrmLicenseLoader.Callback() {
        @Override
        public void onLoadCompleted(DrmSessionManager2 sessionManager) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadCompleted", "sessionManager=" + sessionManager);
            mMediaDrmSessionManager = sessionManager;
            dashDrmLicenseLoader.quit();
            queryAd();
        }

        @Override
        public void onLoadFailed(int why, Exception e) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadFailed", "failedReason=" + why + ", exception=" + e);
            dashDrmLicenseLoader.quit();
            // Reason 2 is not treated as fatal; playback continues without a session manager and
            // the ad query runs as on success.
            if (why == 2) {
                mMediaDrmSessionManager = null;
                queryAd();
            } else {
                // Marks the fragment for re-initialization and drops the loader, so any retry has
                // to build a new one.
                mShouldInitialize = true;
                dashDrmLicenseLoader = null;
                EmbeddedAlertView.Param param;
                // A ticket failure gets status 12001, detail code "2" and the exception's own
                // message.
                if (e != null && e instanceof WidevineMediaDrmRequestExecutor.TicketAcquisitionFailedException) {
                    param = new EmbeddedAlertView.ParamBuilder()
                            .setTitle(getString(R.string.playbackerror_title_fail_playback))
                            .setStatus(12001)
                            .setDetailCode(String.valueOf(ERROR_DETAIL_CODE_FAILED_GET_TICKET))
                            .setDetailMessage( e.getMessage() )
                            .build();
                    performErrorAction(param);
                } else {
                    // The detail message is the exception's message when it is non-empty,
                    // otherwise its simple class name. For example, an IOException with an empty
                    // message gives "IOException"; with no exception it is null.
                    String detailMessage = ( e != null ) ? ( !TextUtils.isEmpty( e.getMessage() ) ) ? e.getMessage() : e.getClass().getSimpleName() : null;
                    param = new EmbeddedAlertView.ParamBuilder()
                            .setTitle(getString(R.string.playbackerror_title_fail_playback))
                            .setStatus(12002)
                            .setDetailCode("40003")
                            .setDetailMessage(detailMessage)
                            .build();
                    performErrorAction(param);
                }
            }
        }
    };

    /**
     * A tap on the mono VR view toggles the controller and overlay. Replay is forwarded only after
     * the content video has finished and while a controller listener is set.
     */
    private final VRPlayer.VrPlayerListener vrPlayerListener = new VRPlayer.VrPlayerListener() {
        @Override
        public void onClickVrPlayerMono() {
            toggleControllerAndOverlayWebView();
        }

        @Override
        public void onClickRePlay() {
            if (isContentVideoCompleted() && mMovieControllerViewListener != null) mMovieControllerViewListener.onReplayClicked();
        }
    };

    /**
     * Regaining focus restores full volume (1, 1) but never resumes a paused player. A duckable
     * transient loss lowers the volume to 0.1. Every other loss, and unplugged audio hardware,
     * pauses playback.
     */
    private final AudioFocusHelper.LocalAudioStateChangeListener mAudioStateChangeListener = new AudioFocusHelper.LocalAudioStateChangeListener() {
        @Override
        public void onObtainAudioFocus() {
            Log.enter(TAG, "onObtainAudioFocus", "");
            if (mPlayer != null) mPlayer.setVolume(1, 1);
        }

        @Override
        public void onLossAudioFocusTransientCanDuck() {
            Log.enter(TAG, "onLossAudioFocusTransientCanDuck", "");
            if (mPlayer != null) mPlayer.setVolume(0.1f, 0.1f);
        }

        @Override
        public void onLossAudioFocusTransient() {
            Log.enter(TAG, "onLossAudioFocusTransient", "");
            pauseVideo();
        }

        @Override
        public void onLossAudioFocus() {
            Log.enter(TAG, "onLossAudioFocus", "");
            pauseVideo();
        }

        @Override
        public void onUnpluggedAudioHardware() {
            Log.enter(TAG, "onUnpluggedAudioHardware", "");
            pauseVideo();
        }

        // Pauses only when a player exists and is playing, so repeated focus losses are harmless.
        private void pauseVideo() {
            if (mPlayer != null && mPlayer.isPlaying()) mPlayer.pause();
        }
    };
    /**
     * Keeps mSurfaceHolder set only between surface creation and destruction, so a null holder
     * means no valid surface exists. The redraw and change callbacks take no action.
     */
    private final SurfaceHolder.Callback2 mSurfaceHolderCb = new SurfaceHolder.Callback2() {
        @Override
        public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
            Log.enter(TAG, "surfaceRedrawNeeded", "");
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.enter(TAG, "surfaceCreated", "");
            mSurfaceHolder = surfaceHolder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.enter(TAG, "surfaceDestroyed", "");
            mSurfaceHolder = null;
        }
    };
}
