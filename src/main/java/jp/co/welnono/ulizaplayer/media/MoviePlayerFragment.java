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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.vr.sdk.widgets.video.VrVideoView;
import java.io.File;
import java.io.StringReader;
import java.security.cert.Extension;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.LocalPlaybackInfoFile;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.UlizaPlayerInterface;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.ExtensionParser;
import jp.co.welnono.ulizaplayer.ads.admanager.AdEventListener;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgress;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgressInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.exoplayer.MoviePlayerBasedExoPlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MediaPlayerErrorException;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.media.movieplayer.WidevineWvmMoviePlayer;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpTrafficFallback;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.subtitle.IMediaClock;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;
import org.json.JSONException;
import org.json.JSONObject;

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
            if (why == DashDrmLicenseLoader.STATUS_LOADED_NO_PROTECTION) {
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

    ////************************** View control ***************************************////
    private MovieControllerView.MovieControllerViewListener mMovieControllerViewListener = new MovieControllerView.MovieControllerViewListener() {
        // Every click handler here follows one pattern: the observer gets a code from 1 to 14, and
        // a true reply ends handling; otherwise a message is built and dispatched at once, and
        // true is returned to report the tap as consumed.
        @Override
        public boolean onCloseClicked() {
            Log.enter(TAG, "onCloseClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(1)) {
                return true;
            }
            // With no handler no message can be built, so the close is reported as unhandled by
            // returning false.
            if(mHandler == null) {
                return false;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_CLOSE_PLAYER, 0, 0, null));
            return true;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pending messages 113 and 10002 are dropped so they do not fire while the user is
            // still dragging.
            mHandler.removeMessages(UlizaPlayerInterface.WHAT_HIDE_CONTROLLER);
            mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(mPlayer == null) {
                return;
            }

            //Be sure that the user touches SeekBar
            if (!fromUser) {
                return;
            }

            // The thumbnail position is the fraction of the bar, e.g. progress 250 of max 1000
            // gives 0.25.
            if (mMovieThumbnailData != null) {
                float position = (float) progress / seekBar.getMax();
                mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(position), position);
            }

            long duration = mPlayer.getDuration();
            // A zero or negative duration leaves the time label unchanged, though the thumbnail
            // has already been updated.
            if (duration <= 0) {
                return;
            }

            // At the base speed the label uses the player's duration: 60000 × 250 / 1000 = 15000.
            // Otherwise the stored first-variant duration is scaled the same way, after a cast to
            // long so the product cannot overflow int.
            if (Double.compare(mMoviePlayerParam.getSpeed(), VariantPlaylist.FIRST_INDEX_KEYVALUE) == 0) {
                long newPosition = (long) (duration * progress / seekBar.getMax());
                updateTimeLabel(newPosition, duration);
            } else {
                long newPosition = (long) mFirstIndexVariantDuration * progress / seekBar.getMax();
                updateTimeLabel(newPosition, mFirstIndexVariantDuration);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(mPlayer == null) {
                return;
            }
            // The seek target always uses the player's duration, whatever the speed: 120000 × 500
            // / 1000 = 60000, then narrowed to int for seekTo.
            long seekTime = (long) mPlayer.getDuration() * seekBar.getProgress() / seekBar.getMax();
            mPlayer.seekTo((int) seekTime);
            mMovieControllerView.hideThumbnail();
        }

        @Override
        public boolean onPlayPauseClicked() {
            Log.enter(TAG, "onPlayPauseClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(2)) {
                return true;
            }
            // Built with obtainMessage but never sent, so the play or pause action runs before
            // this method returns.
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_TOGGLE_PLAY_PAUSE, 0, 0, null));
            return true;
        }

        @Override
        public boolean onSkipForwardButtonClicked() {
            Log.enter(TAG, "onSkipForwardButtonClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(3)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_SKIP_FORWARD, 0, 0, null));
            return true;
        }


        @Override
        public boolean onSkipBackwardButtonClicked() {
            Log.enter(TAG, "onSkipBackwardButtonClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(4)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_SKIP_BACKWARD, 0, 0, null));
            return true;
        }

        @Override
        public boolean onSkipClicked() {
            Log.enter(TAG, "onSkipClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(5)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_SKIP_AD, 0, 0, null));
            return true;
        }

        @Override
        public boolean onOptoutClicked() {
            Log.enter(TAG, "onOptoutClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(6)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_OPTOUT_GOOGLE_ANALYTICS, 0, 0, null));
            return true;
        }

        @Override
        public boolean onOpenWebPageClicked() {
            Log.enter(TAG, "onOpenWebPageClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(7)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_OPEN_AD_SITE, 0, 0, null));
            return true;
        }

        @Override
        public boolean onChangeContentSpeed() {
            Log.enter(TAG, "onChangeContentSpeed");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(8)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_TOGGLE_SPEED, 0, 0, null));
            return true;
        }

         @Override
        public boolean onChangeSubtitle() {
            Log.enter(TAG, "onChangeSubtitle");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(9)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_TOGGLE_SUBTITLE, 0, 0, null));
             return true;
        }

        @Override
        public boolean onLiveButtonClicked() {
            Log.enter(TAG, "onLiveButtonClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(10)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_LIVE, 0, 0, null));
            return true;
        }

        @Override
        public boolean onFullscreenClicked() {
            Log.enter(TAG, "onFullscreenClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(11)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_TOGGLE_FULLSCREEN, 0, 0, null));
            return true;
        }

        @Override
        public boolean onCardBoardViewClicked() {
            Log.enter(TAG, "onCardBoardViewClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(12)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_START_CARD_BOAD_MODE, 0, 0, null));
            return true;
        }

        @Override
        public boolean onReplayClicked() {
            Log.enter(TAG, "onReplayClicked");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(13)) {
                return true;
            }
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_REPLAY, 0, 0, null));
            return true;
        }

        @Override
        public boolean onShownNavigation() {
            Log.enter(TAG, "onShownNavigation");
            if (mMovieControllerListenerObserver != null && mMovieControllerListenerObserver.onClick(14)) {
                return true;
            }
            // Showing the navigation also goes through the control messages (112), so the observer
            // can intercept it with code 14.
            handleMessagePlayerControll(mHandler.obtainMessage(UlizaPlayerInterface.WHAT_SHOW_CONTROLLER, 0, 0, null));
            return true;
        }
    };

    ////************************** Player control ***************************************////
    private PlayerStateChangedListenerHelper mPlayerStateChangedListener = new PlayerStateChangedListenerHelper() {

        @Override
        public void onVideoSizeChanged(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onVideoSizeChanged", "");
            Point videoSize = mp.getVideoSize();
            // A null size means there are no dimensions yet, so the scaler and surface keep their
            // previous size.
            if (videoSize == null) {
                return;
            }
            mMovieScaler.setVideoSize(videoSize.x, videoSize.y);
            if (mSurfaceHolder != null) {
                mSurfaceHolder.setFixedSize(videoSize.x, videoSize.y);
            }
            // The content asset takes the player's size only while no advertisement plays, so an
            // ad's dimensions never overwrite it; with no player the asset is reset to 0 by 0.
            if ( mContentVideoAsset != null && mPlayer != null) {
                if (!isPlayingAdvertisement()) {
                    mContentVideoAsset.setVideoSize(mPlayer.getVideoSize());
                }
            } else if (mContentVideoAsset != null) {
                // set default video size is 0
                mContentVideoAsset.setVideoSize(new Point(0, 0));
            }
        }

        @Override
        public void onBufferingStarted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onBufferingStarted", "");
            // The dialog is shown on every buffering start but hidden on completion only in the
            // playing or paused state, so it stays up until prepare or seek completion clears it.
            toggleProgressDialog(true);

        }

        @Override
        public void onBufferingCompleted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onBufferingCompleted", "");
            if (isPlayInPlayingOrPauseState()) {
                toggleProgressDialog(false);
            }
        }

        @Override
        public void onSeekStarted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onSeekStarted", "");
            // Stays -1 when the info carries no SeekOperation, and -1 is then what the ad manager
            // receives.
            int to = -1;
            if (playerStateInfo.obj != null && playerStateInfo.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                IPlayerStateChangedListener.SeekOperation seekOp = (IPlayerStateChangedListener.SeekOperation) playerStateInfo.obj;
                to = seekOp.to;
                int from = seekOp.from;
            }

            if (mAdManager != null) {
                // Phase 1 marks the start of a seek; onSeekCompleted sends phase 2 with its own
                // target.
                mAdManager.seekContent(to, 1);
            }

            toggleProgressDialog(true);
            // The skip button stays disabled until the seek finishes, or until a paused player
            // reports an unfinished seek.
            mMovieControllerView.setDisableSkipButton(true);
        }

        @Override
        public void onSeekCompleted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onSeekCompleted", "");
            int to = -1;
            if (playerStateInfo.obj != null && playerStateInfo.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                IPlayerStateChangedListener.SeekOperation seekOp = (IPlayerStateChangedListener.SeekOperation) playerStateInfo.obj;
                to = seekOp.to;
                int from = seekOp.from;
                if (!seekOp.seekDone) {
                    // Only a paused player ends the seek here; otherwise wait for the seek to finish
                    if (mPlayer.getCurrentState() == 4) {
                        toggleProgressDialog(false);    //hide ProgressDialog
                        mMovieControllerView.setDisableSkipButton(false);
                    }
                    return;
                }
            }

            // Reached when the seek is done or the info carries no SeekOperation; only this path
            // refreshes progress, subtitles and the ad manager.
            toggleProgressDialog(false);
            mMovieControllerView.setDisableSkipButton(false);
            updateProgress();
            if (isMovieControllerVisible()) {
                // A controller left visible by the seek is scheduled to hide after a delay of
                // 4000.
                hideMovieControllerWithDelay(4000);
            }

            if (mSubtitleHandler != null) {
                // Subtitles are refreshed so the cues match the new position.
                mSubtitleHandler.refresh();
            }

            if (mAdManager != null) {
                mAdManager.seekContent(to, 2);
            }
        }

        @Override
        public void onPrepared(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onPrepared", "");
            // The dialog and surface are updated before the null check, so the loading state is
            // cleared even when no player is held.
            toggleProgressDialog(false);
            setSurfaceViewVisibility(true);

            if(mPlayer == null) {
                return;
            }
            // The controller is set up from the asset the player now holds before playback starts
            // or pauses.
            setupViewController(mPlayer.getAsset());
            mMovieControllerView.setDisableSkipButton(false);

            if (mShouldAutoPlay) {
                mPlayer.start();
            } else {
                mPlayer.pause();
            }

            // There are three cases: during an ad the overlay web view is hidden and the
            // controller shown; with no overlay the controller is shown; with the overlay showing
            // the controller is hidden.
            if (mVideoAccessor.isPlayingAdvertise()) {
                setOverlayWebViewVisibility(false);
                showMovieController();
            } else if (!isShowingOverlayWebView()) {
                showMovieController();
            } else {
                mIsMovieControllerVisible = true;
                hideMovieController();
            }

            // Start analytics when content is prepared
            if (mAnalyticsGA != null && !isPlayingLinearAd()) {
                MediaType.MediaStreamType mediaStreamType = MediaType.MediaStreamType.UNKNOWN;
                // DVR is tested before isLive, so it takes precedence, and anything else counts as
                // VOD; UNKNOWN never survives this chain.
                if (mPlayer.isDVR()) {
                    mediaStreamType = MediaType.MediaStreamType.DVR;
                } else if (mPlayer.isLive()) {
                    mediaStreamType = MediaType.MediaStreamType.LIVE;
                } else {
                    mediaStreamType = MediaType.MediaStreamType.VOD;
                }
                // The content type is assigned before onPrepared reports the duration, and the
                // stream type is updated after it.
                mAnalyticsGA.mContentType = mMoviePlayerParam.getContentType();
                mAnalyticsGA.onPrepared(mPlayer.getDuration());
                mAnalyticsGA.updateStreamType(mediaStreamType);
            }

            // Expansion and position are restored only after the size and controller are set up.
            mMovieScaler.resumeExpandAndPosition();

            Util.logSupportVideoSize(mPlayer.getVideoSize());
        }

        @Override
        protected void onStarted(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onStarted", "");
            // Created on the first start and reused for later starts.
            if (mAudioFocusHelper == null) {
                mAudioFocusHelper = new AudioFocusHelper(mContext);
            }

            mAudioFocusHelper.requestAudioFocus();

            // Without audio focus, the background controller is turned off where background play
            // is allowed, the player is released and error 12005 is shown; the return skips
            // subtitles and listener registration.
            if (!mAudioFocusHelper.hasAudioFocus()) {
                if(allowBackgroundFunc()) {
                    toggleBackgroundController(false);
                }
                releasePlayer();
                EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12005).build();
                performErrorAction(param);
                return;
            } else {
                // The change listener is registered only while focus is held.
                mAudioFocusHelper.setAudioFocusChangeListener(mAudioStateChangeListener);
            }

            if (mSubtitleHandler != null) {
                mSubtitleHandler.startWhenReady();
            }

            // Runs on every start, after the subtitles have been started.
            updateLastSaveTimeStampWhenDownloadPlayback();
        }

        @Override
        protected void onPaused(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onPaused", "");
            // Subtitles pause with playback, and onStarted resumes them through startWhenReady.
            if (mSubtitleHandler != null) {
                mSubtitleHandler.pause();
            }
        }

        @Override
        public void onStateChanged(MoviePlayerInterface mp, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onStateChanged", "info=" + playerStateInfo);

            // The helper's own handling runs first, then the hosting activity receives every raw
            // state change; when detached, getActivity() is null, the instanceof test fails and
            // nothing is forwarded.
            super.onStateChanged(mp, playerStateInfo);

            if (getActivity() instanceof IPlayerStateChangedListener) {
                ((IPlayerStateChangedListener) getActivity()).onStateChanged(mp, playerStateInfo);
            }
        }
    };

    /**
     * Routes MediaPlayerErrorException to onMediaPlayerError using its what and extra; every other
     * exception is handled by the ad, live-window or alert branches below.
     */
    private MoviePlayerInterface.ErrorListener mMoviePlayerErrorListener = new MoviePlayerInterface.ErrorListener()
    {
        @Override
        public void onError(MoviePlayerInterface mpi, Exception e)
        {
            Log.enter(TAG, "onError", "");

            if ( e instanceof MediaPlayerErrorException )
            {
                MediaPlayerErrorException mpe = (MediaPlayerErrorException) e;
                onMediaPlayerError(mpi, mpe.what, mpe.extra);
                return;
            }

            Log.d(TAG, "Playback failed with exception", e);

            if (allowBackgroundFunc())
            {
                toggleBackgroundController(false);
            }
            // An ad that fails before being played once is dropped, and the content asset becomes
            // current again, so queryAd runs instead of an error alert being shown.
            if (isPlayingAdvertisement() && !mCurrentMoviePlayerAsset.isPlayedOnce()) //コンテンツの再生途中での広告の再生
            {
                releasePlayer();
                mCurrentMoviePlayerAsset = mContentVideoAsset;
                queryAd();
            } else {
                releasePlayer();

                toggleProgressDialog(false);

                // Only a player that fell behind the live window is retried; the content is set up
                // again with false, while the HTTP fallback in onMediaPlayerError passes true.
                if (retryWithBehindWindowFallback(e, mCurrentMoviePlayerAsset)) {

                    Log.w(TAG, "Behind live Window, try fallback");

                    toggleProgressDialog(true);

                    setupContentVideo(false);

                    // The current asset is switched before message 3 is posted, so the handler
                    // sees the content asset when it processes the restart.
                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);

                } else {
                    // Any other exception is turned into a detail code and message by
                    // ExoPlayerErrorStatus, under the same status 12003 that onMediaPlayerError
                    // uses.
                    ExoPlayerErrorStatus status = ExoPlayerErrorStatus.fromException(mContext, e);
                    EmbeddedAlertView.Param param =
                            new EmbeddedAlertView.ParamBuilder()
                                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                    .setStatus(12003)
                                    .setDetailCode(status.code)
                                    .setDetailMessage(status.message)
                                    .build();
                    performErrorAction(param);
                }
            }
        }

        // True only for a non-null ExoPlaybackException with a non-null asset that
        // isBehindLiveWindow reports as behind; null input or any other exception type gives
        // false.
        private boolean retryWithBehindWindowFallback(Exception e, MoviePlayerAsset asset)
        {
            if ( (e == null) || (asset == null) )
                return false;
            else if (false == (e instanceof ExoPlaybackException))
                return false;

            // ライブウィンドウから外れたかどうかのチェック
            return isBehindLiveWindow((ExoPlaybackException) e);
        }

        // Retries the content once over a fallback protocol; every other failure ends in an alert.
        private void onMediaPlayerError(MoviePlayerInterface mpi, int what, int extra)
        {
            Log.enter(TAG, "onMediaPlayerError", "what=" + what + ", extra=" + extra);

            boolean retryIfPossible = false;

            // コンテンツのみで、リトライされていない場合のみHTTPプロトコルのフォールバックをします。
            if ((mContentVideoAsset != null) && (mpi != null)) {
                boolean isContent = (mpi.getAsset() == mContentVideoAsset);
                boolean isUrlOverSsl = UriUtils.isUrlOverSsl(mContentVideoAsset.getPath());
                boolean playedOnce = mContentVideoAsset.isPlayedOnce();

                // For example, content whose path isUrlOverSsl reports as SSL and that was never
                // played gives true. Once isPlayedOnce is true, or when the failing player holds
                // an ad asset, it gives false and the alert is shown.
                retryIfPossible = isContent && isUrlOverSsl && !playedOnce;
            }

            // The player is released before either branch, so setupContentVideo always starts
            // without a player.
            releasePlayer();

            toggleProgressDialog(false);

            if (retryIfPossible) {
                Log.w(TAG, "Failed to playback, try fallback");

                toggleProgressDialog(true);

                setupContentVideo(true);

                mCurrentMoviePlayerAsset = mContentVideoAsset;
                mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);

            } else {
                // The player's extra code becomes the detail code as text; for example, extra 5
                // shows "5".
                EmbeddedAlertView.Param param =
                        new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12003)
                                .setDetailCode(String.valueOf(extra))
                                .build();
                performErrorAction(param);
            }
        }
    };

    /**
     * Creates the playlist loader from the "playlist_url" bundle entry; a null bundle passes a
     * null URL to PlaylistLoader.
     */
    private final LoaderManager.LoaderCallbacks<PlaylistLoader.Result> mPlayListLoaderCb = new LoaderManager.LoaderCallbacks<PlaylistLoader.Result>()
    {
        @Override
        public Loader<PlaylistLoader.Result> onCreateLoader(int id, Bundle bindle) {
            Log.enter(TAG, "onCreateLoader", "Loader<PlaylistLoader.Result>");
            String url = null;
            if (bindle != null)
                url = bindle.getString("playlist_url");
            return new PlaylistLoader(mContext, url);
        }

        @Override
        public void onLoadFinished(Loader<PlaylistLoader.Result> loader, PlaylistLoader.Result result) {
            Log.enter(TAG, "onLoadFinished", "Loader<PlaylistLoader.Result>");
            // Loader 302 is destroyed as soon as its result arrives, so the same id can start a
            // fresh load later.
            getLoaderManager().destroyLoader(LOADER_ID_PLAYLIST);

            // A null result is mapped to Integer.MIN_VALUE and goes through the generic error
            // branch. Only 0 counts as success; 1 is treated as an authentication failure.
            int loaderError = ( result != null ) ? result.loaderError : Integer.MIN_VALUE;

            if ( loaderError == PlaylistLoader.ERROR_UNAUTHORIZED )
            {
                handleAuthFailed(true, 12006);
                return;
            }

            if ( loaderError != PlaylistLoader.NO_ERROR )
            {
                // The playlist error beacon tracker is installed before the alert, so the failure
                // is reported through mContentVideoTracker.
                mContentVideoTracker = setupPlaylistErrorBeacon();
                EmbeddedAlertView.Param param =
                        new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12006)
                                .setDetailCode(String.valueOf(loaderError))
                                .build();
                performErrorAction(param);
                return;
            }

            // A load that succeeds without a playlist still fails, with detail code
            // Integer.MIN_VALUE and an explanatory message.
            if (result.playlist == null)
            {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                EmbeddedAlertView.Param param =
                        new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12006)
                                .setDetailCode(String.valueOf(Integer.MIN_VALUE))
                                .setDetailMessage("Playlist is empty")
                                .build();
                performErrorAction(param);
                return;
            }

            mPlayList = result.playlist;
            mPlayListIndex = mPlayList.getFirstIndex();
            // mMoviePlayerParam must be set before message 10 is posted, because the thumbnail
            // loader and later setup read it.
            mMoviePlayerParam = mPlayList.get(mPlayListIndex);

            Log.d(TAG, "WHAT_INITIALIZE");
            mHandler.sendEmptyMessage(WHAT_INITIALIZE);
        }

        @Override
        public void onLoaderReset(Loader<PlaylistLoader.Result> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };

    /**
     * Maps rights-loader result codes: 0 and 1 return quietly, 2 posts message 10 and then falls
     * into that same return, and -2 goes to handleAuthFailed. The codes -1, -4 and -3 fill the
     * builder and reach performErrorAction. Any other code shows an alert with only the title.
     */
    private final WvRightsLoader.Callbacks mWvRightsLoaderCb = new WvRightsLoader.Callbacks()
    {
        @Override
        public void onLoadCompleted(int resultCode, WvRightsLoader.ErrorCode errorCode) {

            Log.enter(TAG, "WvRightsLoader.Callbacks#onLoadCompleted", "status=" + resultCode);

            EmbeddedAlertView.ParamBuilder builder =
                    new EmbeddedAlertView.ParamBuilder()
                            .setTitle(getString(R.string.playbackerror_title_fail_playback));
            switch (resultCode) {
                case WvRightsLoader.STATUS_ALREADY_ACQUIRED:
                {
                    mHandler.sendEmptyMessage(WHAT_INITIALIZE);
                }
                case WvRightsLoader.STATUS_NOT_START:
                case WvRightsLoader.STATUS_ACQUIRING:
                    return;
                // Code -1 gives status 12002, with the error type as the detail code, or "0" when
                // errorCode is null.
                case WvRightsLoader.STATUS_FAILED:
                {
                    builder.setStatus(12002)
                            .setDetailCode(String.valueOf(errorCode != null ? errorCode.type : 0))
                            .setDetailMessage(errorCode != null ? errorCode.detailMessage : null);
                }
                break;
                case WvRightsLoader.STATUS_UNAUTHORIZED:
                {
                    handleAuthFailed(true, 12001);
                    return;
                }
                // Code -4 gives status 12001 with the fixed detail code "2".
                case WvRightsLoader.STATUS_TICKET_FAILED:
                {
                    builder.setStatus(12001)
                            .setDetailCode(String.valueOf(2))
                            .setDetailMessage(errorCode != null ? errorCode.detailMessage : null);
                }
                break;
                case WvRightsLoader.STATUS_NOTFOUND:
                {
                    // Code -3 sets status 12000 with no detail code and falls through into the
                    // default break.
                    builder.setStatus(12000)
                            .setDetailMessage(errorCode != null ? errorCode.detailMessage : null);
                }
                default:
                    break;
            }

            EmbeddedAlertView.Param param = builder.build();
            performErrorAction(param);

        }
    };

    private LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result> mThumbnailDownloaderCb
            = new LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>() {

        @Override
        public Loader<MovieThumbnailDownloader.Result> onCreateLoader(int id, Bundle args) {
            // Reads mMoviePlayerParam when the loader is created, so the playlist must already
            // have set it.
            return new MovieThumbnailDownloader(mContext, mMoviePlayerParam.getSeekPreviewParam());
        }

        @Override
        public void onLoadFinished(Loader<MovieThumbnailDownloader.Result> loader, MovieThumbnailDownloader.Result result) {
            if (result.movieThumbnailData != null) {
                mMovieThumbnailData = result.movieThumbnailData;
            }

        }

        @Override
        public void onLoaderReset(Loader<MovieThumbnailDownloader.Result> loader) {

        }
    };

    /**
     * Turns gestures into handler Messages, but handleMessagePlayerControll handles them at once
     * instead of queuing them on mHandler.
     */
    private GestureHandler.OperationListener mOperationListener = new GestureHandler.OperationListener()
    {
        @Override
        public void onOperate(int operation, Object object, String value)
        {
            Log.enter(TAG, "onOperate");

            if ((mGestureListenerObserver != null) && (mGestureListenerObserver.onOperate(operation, object, value))) return;

            HashMap<String, Object> params = new HashMap<>();

            params.put("operation", operation);
            params.put("object", object);

            int action = getAction(operation, value);
            Message message;

            // Operation 13 is wrapped in message 101, with the computed action kept as
            // "originalAction"; every other operation uses the action itself as the message code.
            if (operation == UlizaPlayerInterface.REMOTE_CENTER) {
                params.put("originalAction", action);
                message = mHandler.obtainMessage(UlizaPlayerInterface.WHAT_FIX,
                        0, 0, params);
            } else {
                message = mHandler.obtainMessage(action, 0, 0, params);
            }
            handleMessagePlayerControll(message);
        }
    };

    // ステータスとアクションのマップ
    private HashMap<String, HashMap<Integer, Integer>> mActionsByStatus = new HashMap<String, HashMap<Integer, Integer>>(4);

    private IPlayerControlListener mPlayerControlEventListener = new PlayerControlListenerHelper()
    {
        @Override
        protected void onStart(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onStart", "");

            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendStartEvent(event.msec);
            }

            // ゴールを送信する。
            if (mAnalyticsGA != null)
            {
                // The analytics start goal is skipped while a linear ad is playing.
                if (!isPlayingLinearAd())   //リニア広告再生中はゴールを送信しない
                {
                    mAnalyticsGA.onStart();
                }
            }

            if (mPlayerFragmentCallback != null) {
                // Content always reports "play"; an ad reports it only when its position is not 0.
                // For example, an ad resumed at 5000 ms sends "play", but an ad starting at 0 does
                // not.
                if (isPlayingContentVideo()) {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                } else if (mPlayer != null) {
                    if (mPlayer.getCurrentPosition() != 0) {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                    }
                }
            }

            showMovieController();

            if (allowBackgroundFunc() && isInBackground()) {
                toggleBackgroundController(true);
            }
        }

        @Override
        protected void onPause(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onPause", "");

            // -1 is passed through to showMovieController unchanged.
            showMovieController(-1);

            if (isPlayingContentVideo()) {
                if (mContentVideoTracker != null) {
                    mContentVideoTracker.sendPauseEvent(event.msec);
                }
            }
            // ゴールを送信する。
            if (mAnalyticsGA != null) {
                mAnalyticsGA.onPause();
            }

            saveCurrentPosLocalPlayback(event.msec, "onPause");

            if (mPlayerFragmentCallback != null) {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
            }
            if (allowBackgroundFunc() && isInBackground()) {
                toggleBackgroundController(true);
            }
        }

        @Override
        protected void onStop(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onStop", "pos=" + event.msec);
            if (mCurrentMediaTracker != null)
            {
                // Only a closing player sends a stop event; otherwise the stop is reported as a
                // pause together with a "pause" callback.
                if (isPlayerClosing()) {
                    mCurrentMediaTracker.sendStopEvent(event.msec);
                } else {
                    mCurrentMediaTracker.sendPauseEvent(event.msec);
                    if (mPlayerFragmentCallback != null)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
                    }
                }
                // 終了時、コンテントが一度再生済みで別のトラッカが再生中なら、コンテントの停止イベントも送信する。
                if (isPlayerClosing() && mContentVideoTracker != null && mContentVideoTracker != mCurrentMediaTracker && mContentVideoAsset != null && mContentVideoAsset.isPlayedOnce())
                {
                    // If an ad tracker is current when the player closes, the played content still
                    // gets its own stop event at its last playback position.
                    mContentVideoTracker.sendStopEvent(mContentVideoAsset.getLastPlaybackPosition());
                }
            }

            saveCurrentPosLocalPlayback(event.msec, "onStop");
        }

        @Override
        public void onPlaying(IPlayerControlListener.PlayerControlEvent event)
        {
            if (isPlayingContentVideo())
            {
                queryAd();
            }
            // Throttles position saves: a last save at time T followed by a call at T+16000 ms
            // saves, while T+10000 ms does not.
            if (System.currentTimeMillis() - mLastSaveTimestamp > 15 * 1000 && mPlayer != null)
            {
                saveCurrentPosLocalPlayback(mPlayer.getCurrentPosition(), "onPlaying");
            }
        }

        @Override
        public void onSeek(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onSeek", "pos=" + event.msec);
            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendSeekEvent(event.msec);
            }

            // 再生速度を再設定する
            if (isPlaybackRateAvailableByIntentParams()) {
                // A seek can reset the player's speed, so the chosen rate and the speed button are
                // restored after each seek.
                mPlayer.setPlaybackRate(currentPlaybackRate);
                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                mMovieControllerView.toggleSpeedButtonVisibility(true);
            }
            saveCurrentPosLocalPlayback(event.msec, "onSeek");
        }

        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onCompletion", "");
            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendCompleteEvent(event.msec);
            }

            // The local playback info for the content path and type is deleted on every
            // completion, whether content or an ad finished.
            LocalPlaybackInfoFile
                    .deletePlaybackInfoFile(mContentVideoAsset.getPath(),
                            mContentVideoAsset.getContentType());

            if (mPlayerFragmentCallback != null)
            {
                if (isPlayingContentVideo()) {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("stop"));
                    if (mContentVideoAsset != null) {
                        // The content's video size is reset to 0 by 0 once it ends.
                        mContentVideoAsset.setVideoSize(new Point(0, 0));
                    }
                } else {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstop"));
                }
            }
            if (allowBackgroundFunc()) {
                toggleBackgroundController(false);
            }
            // The player is released before the next step, so the next playback or ad starts
            // without one.
            releasePlayer();

            // With no ad URL, playback moves on through handleNextPlayback; otherwise queryAd
            // decides what plays next.
            if ( TextUtils.isEmpty(mAdManager.getAdUrl()) )
            {
                handleNextPlayback();
            }
            else
            {
                queryAd();
            }
        }

        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onSkip", "");

            if (mCurrentMediaTracker != null)
            {
                // The skip is reported to whichever tracker is current, usually an ad's.
                mCurrentMediaTracker.sendSkipEvent(event.msec);
            }

            // Skipping releases the player and then queries for an ad, in the same order as after
            // a failed ad.
            releasePlayer();
            queryAd();
        }
    };

    /**
     * Gives the content tracker a view of the content only: position is the asset's last recorded
     * playback position, not a live player query. With no content asset it reports -1 for position
     * and duration and true for live and DVR.
     */
    private ContentVideoTracker.ContentVideoAccessorInterface mContentVideoAccessor = new ContentVideoTracker.ContentVideoAccessorInterface() {
        @Override
        public long getCurrentPosition() {
            return mContentVideoAsset == null ? -1l : mContentVideoAsset.getLastPlaybackPosition();
        }

        @Override
        public long getDuration() {
            return mContentVideoAsset == null ? -1l : mContentVideoAsset.getDuration();
        }

        @Override
        public boolean isLive() {
            return mContentVideoAsset == null ? true : mContentVideoAsset.isLive();
        }

        @Override
        public boolean isDVR() {
            return mContentVideoAsset == null ? true : mContentVideoAsset.isDVR();
        }

        @Override
        public int getApplicationStatus() {
            // 1: foreground, 0: background
            return MoviePlayerFragment.this.isResumed() ? 1 : 0;
        }
    };

    /**
     * Builds a new AdProgress on every call from the current field values, so the ad manager sees
     * whichever player and assets are set at the moment it asks.
     */
    AdProgressInterface mAdProgress = new AdProgressInterface() {
        @Override
        public AdProgress getAdProgress() {
            AdProgress adProgress = new AdProgress();
            adProgress.setPlayer(mPlayer);
            adProgress.setContentVideoAsset(mContentVideoAsset);
            adProgress.setCurrentMoviePlayerAsset(mCurrentMoviePlayerAsset);
            adProgress.setMoviePlayerParam(mMoviePlayerParam);
            return adProgress;
        }
    };

    AdEventListener mAdEventListener = new AdEventListener() {
        private String TAG_AdEventListener = "AdEventListener";
        @Override
        public void onStart(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onStart", "");

            // Runs on every start, so each ad or content segment begins without an expansion or
            // offset left over from the one before.
            mMovieScaler.resetExpandAndPosition();

            if (mCurrentMediaTracker != null) {
                mCurrentMediaTracker.sendStartEvent(pce.msec);
            }

            if (mAnalyticsGA != null) {
                mAnalyticsGA.mIsPlaying = false;
            }

            if (null != mPlayerFragmentCallback) {
                // Content always sends "play". For an ad, "play" is sent only when the player
                // position is not zero, so a fresh ad starting at 0 sends no "play", but a resumed
                // one does.
                if (isPlayingContentVideo()) {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                } else {
                    if (null != mPlayer) {
                        if (0 != mPlayer.getCurrentPosition()) {
                            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                        }
                    }
                }
            }
            showMovieController();
        } // onStart

        @Override
        public void onStop(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onStop", "");
            if (mCurrentMediaTracker != null) {
                // Closing the player ends the tracker session with a stop event. Any other stop is
                // reported as a pause to both the tracker and the JavaScript side.
                if (isPlayerClosing()) {
                    mCurrentMediaTracker.sendStopEvent(pce.msec);
                } else {
                    mCurrentMediaTracker.sendPauseEvent(pce.msec);
                    // JavaScript
                    if (null != mPlayerFragmentCallback) {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
                    }
                }
                if (isPlayerClosing()) {
                    // When the player closes during an ad, the content tracker is a different
                    // object and would otherwise never get its stop. It is sent only if the
                    // content played at least once, using the content's last position.
                    if (mContentVideoTracker != null && mContentVideoTracker != mCurrentMediaTracker) {
                        if (mContentVideoAsset != null && mContentVideoAsset.isPlayedOnce()) {
                            mContentVideoTracker.sendStopEvent(mContentVideoAsset.getLastPlaybackPosition());
                        }
                    }
                }
            }
        }
        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onCompletion", "");
            if (mCurrentMediaTracker != null) {
                mCurrentMediaTracker.sendCompleteEvent(pce.msec);
            }
            if (mAnalyticsGA != null) {
                mAnalyticsGA.mIsPlaying = true;
            }
            if (null != mPlayerFragmentCallback) {
                if (isPlayingContentVideo()) {
                    // Content end sends "stop" and clears the recorded video size to 0x0. An ad
                    // end sends "adstop" instead.
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("stop"));
                    if (mContentVideoAsset != null) {
                        mContentVideoAsset.setVideoSize(new Point(0, 0));
                    }
                } else {
                    // 動画広告の終わり
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstop"));
                }
            }
            // The player is released before the next ad query, so the following break or
            // handleNextPlayback always starts from no player.
            releasePlayer();
            queryAd();
        } // onCompletion
        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onSkip", "");
            if (mCurrentMediaTracker != null) {
                mCurrentMediaTracker.sendSkipEvent(pce.msec);
            }

            if (mAnalyticsGA != null) {
                mAnalyticsGA.mIsPlaying = true;
            }

            // A skip bypasses the JavaScript callbacks but follows the same release-then-query
            // order as completion.
            releasePlayer();
            queryAd();
        } // onSkip
        @Override
        public void onPause(IPlayerControlListener.PlayerControlEvent pce) {
            Log.enter(TAG_AdEventListener, "onPause", "");

            showMovieController(-1);
            // The content tracker gets a pause only while content is current. The JavaScript
            // "pause" is sent for ads as well.
            if (isPlayingContentVideo() && mContentVideoTracker != null) {
                mContentVideoTracker.sendPauseEvent(pce.msec);
            }
            if (null != mPlayerFragmentCallback) {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
            }
        } // onPause
        @Override
        public void error() {
            Log.enter(TAG_AdEventListener, "error", "");
            handleNextPlayback();
        } // error
        @Override
        public void loaded(Ad ad) {
            Log.enter(TAG_AdEventListener, "loaded", "" + ad);
            // Ads that finish loading while the fragment is not resumed are dropped, not pulled.
            if (!isResumed()) {
                return;
            }

            pullAd(ad);
        } // loaded
        @Override
        public void pauseContent() {
            Log.enter(TAG_AdEventListener, "pauseContent", "");
            if (isContentVideoCompleted()) {
            }
        } // pauseContent
        @Override
        public void resumeContent() {
            Log.enter(TAG_AdEventListener, "resumeContent", "");
            handleNextPlayback();
        } // resumeContent
        @Override
        public void completionAllAd() {
            Log.enter(TAG_AdEventListener, "completionAllAd", "");
            handleNextPlayback();
        } // completionAllAd
        @Override
        public void error(int mode, Extension extension){
            Log.enter(TAG_AdEventListener, "error:"+extension, "");
            // 再生に失敗した場合、与えられたモードに従って動作を設定する
            if (mode == 1) {
                // コンテント動画の再生を進める
                if ((mPlayer != null) && (mPlayer.getAsset() != null)) {
                    // state 4: content paused
                    if (mPlayer.getCurrentState() == 4) {
                        mPlayer.start();
                    }
                } else if (!mHandler.hasMessages(WHAT_PREPARE_PLAYER)) {
                    // message 3: prepare player
                    Log.d(TAG, "WHAT_PREPARE_PLAYER 6");
                    mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
                }
            }
        }

        @Override
        public boolean isResumedFragment() {
            return isResumed();
        }

        @Override
        public ViewGroup getCompanionView() {
            Log.enter(TAG_AdEventListener, "getCompanionView", "");
            // Fullscreen hides the companion slot by returning null. Otherwise the ad controller
            // manager supplies the view.
            return (mMoviePlayerParam != null && !mMoviePlayerParam.isFullscreenMode())
                    ? mAdControllerManager.getCompanionAdView() : null;
        }

        @Override
        public void onTapped() {
            if (null == mMovieControllerView) {
                return;
            }

            // Taps toggle the navigation bar only in landscape; in portrait, or with no controller
            // view, they do nothing.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }

            final boolean isShow = mMovieControllerView.isShowNavigation();
            Log.d(TAG_AdEventListener, "onTapped isShowNavigation:"+isShow);
            mMovieControllerView.setNavVisibility(!isShow);
        }
    }; // AdEventListener interface

    private final CompanionImageView.CompanionListener mCompanionListener =
            new CompanionImageView.CompanionListener() {
                @Override
                public void onCompanionDraw(CompanionImageView view, Companion companion) {
                    Log.enter(TAG, "onCompanionDraw", "");

                    if (mCompanionAdTracker == null) {
                        return;
                    }

                    // The companion start is tracked only when the image is actually visible on
                    // screen, not merely drawn.
                    if (view.isShown()) {
                        mCompanionAdTracker.onStart();
                    }
                }

                @Override
                public void onCompanionClicked(CompanionImageView view, Companion companion) {
                    Log.enter(TAG, "onCompanionClicked", "");

                    if (mCompanionAdTracker == null) {
                        return;
                    }

                    // A companion with no click-through URL ignores clicks. When a URL exists, the
                    // tracker is told before the handler check, so the click is counted even if
                    // nothing can open the URL.
                    if (TextUtils.isEmpty(companion.getClickThroughUrl())) {
                        return;
                    }

                    mCompanionAdTracker.onOpenClickThroughUrl();

                    if (mClickThroughHandler == null) {
                        return;
                    }

                    mClickThroughHandler.openClickThrough(companion.getClickThroughUrl());
                }
            };

    private CastManager.CastManagerListener mCastManagerListener = new CastManager.CastManagerListener() {
        @Override
        public void onCastConfigLoaded() {
            Log.enter(TAG, "onCastConfigLoaded");
            startCast();
        }

        @Override
        public void onStartCastResult(int result) {
            Log.enter(TAG, "onStartCastResult", "resut=" + result);
            // A cast result that arrives after the fragment has left its activity is discarded.
            if (getActivity() == null) {
                return;
            }
            afterCastStart(result);
        }
    };

    private MoviePlayerInterface.MetaDataListener mMetaDataListener = new MoviePlayerInterface.MetaDataListener() {
        @Override
        public void onUserDefinedMetaData(Map<String,String> names, long currentPosition) {

            Log.d(TAG, "onUserDefinedMetaData");
            if(names == null) {
                return;
            }

            // Only the value under the "suvt" key is read; other metadata keys are ignored.
            if(!names.isEmpty() && names.containsKey("suvt")) {
                String jsonStr = names.get("suvt");
                UserDefinedMetaData metaData = parseUserDefinedMetaData(jsonStr, currentPosition);
                if(metaData == null) {
                    return;
                }

                if (metaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.LIVEMIDROLL) {   // UserDefinedMetaData movie
                    Log.d(TAG, "metaData is live midroll");
                    // The live midroll is dropped whenever allowBackgroundFunc returns true. The
                    // cast on the next line requires mAdManager to be an AdManager, or a
                    // ClassCastException is thrown.
                    if (allowBackgroundFunc()) {
                        Log.d(TAG, "Can not play live midroll in background");
                        return;
                    }
                    ((AdManager) mAdManager).addLiveAdBreak(metaData);

                } else if (metaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.CUETONE) { // UserDefinedMetaData cuetone

                    Log.d(TAG, "metaData is cuetone");
                    if (null == mPlayerFragmentCallback) {
                        return;
                    }
                    OverlayWebViewJSBuilder jsb = getJSBuilder("cuetone");
                    mPlayerFragmentCallback.onCallbackEvent(jsb.setCuetone(metaData.getCuetoneStr()));
                }
            }
        } // UserDefinedMetaData interface


        // Walks the top-level object once. "ad" then "midroll" gives an offset in seconds and a
        // URL list, and "cuetone" returns a cuetone record at once. Any exception, including a
        // malformed document, is logged and turned into null, as is empty input or a non-object
        // root.
        public UserDefinedMetaData parseUserDefinedMetaData(String jsonStr, long currentPosition) {
            Log.enter(TAG, "parseUserDefinedMetaData", "position="+ currentPosition);
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }

            try {
                JsonReader reader = new JsonReader(new StringReader(jsonStr));

                // JSON Syntax:
                // {
                //     "ad": {
                //         "midroll": {
                //             "offset":30,
                //             "urls":[...]
                //         }
                //     }
                // }
                //
                // or
                //
                // {
                //     "cuetone":{
                //         "trigger":"...",
                //         "duration":180,
                //         "message":"..."
                //     }
                // }

                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    return null;
                }

                // -1 marks a missing "offset". Together with an empty URL list, it makes the
                // method return null at the end.
                int time = -1;
                String name;
                List<String> urlList = new ArrayList<>();

                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();

                    if (name.equals("ad")) {

                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();

                            if (name.equals("midroll")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if (name.equals("offset")) {
                                        time = reader.nextInt();
                                    } else if (name.equals("urls")) {
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            urlList.add(reader.nextString());
                                        }
                                        reader.endArray();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                    } else if (name.equals("cuetone")) {
                        //通常のReaderとしてパースしているためreader.skipValue()を呼び出した後、
                        //正常に追加することができなくなるためもう一度jsonなstringを取り出して再パースをする
                        String cuetoneStr = getSubJsonStr(jsonStr,"cuetone");
                        Log.d(TAG, "cuetone metaDataStr " + cuetoneStr);
                        if (null == cuetoneStr) {
                            return null;
                        }
                        return new UserDefinedMetaData(cuetoneStr);
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();

                // A midroll needs both an offset and at least one URL; either one alone yields
                // null.
                if((time == -1) || urlList.isEmpty()) {
                    return null;
                }

                //広告再生開始時間 = midroll再生時刻 + 広告仕様書のoffset値
                int newTime = Long.valueOf(currentPosition).intValue() + time * 1000;
                Log.d(TAG, "parseUserDefinedMetaData urls:" + urlList + " AdPlayPosition:" + newTime);
                return new UserDefinedMetaData(urlList, newTime);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse JSON", ex);
                return null;
            }
        }
    };

    private MoviePlayerInterface.ResetPlaybackRateListener mResetPlaybackRateListener = new MoviePlayerInterface.ResetPlaybackRateListener() {

        @Override
        public void onResetPlaybackRate() {
            Log.enter(TAG, "onResetPlaybackRate");
            // MoviePlayerの再生速度を通常（1倍速）に戻す。

            if ((mPlayer != null) && (mMovieControllerView != null)) {
                currentPlaybackRate = 1.0f;
                mPlayer.setPlaybackRate(currentPlaybackRate);

                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                mMovieControllerView.toggleSpeedButtonVisibility(true);

                if (mContentVideoTracker != null) {
                    // state 3: content playing
                    if (mPlayer.getCurrentState() == 3) {
                        mContentVideoTracker.addQueryParam("playbackrate", String.valueOf(currentPlaybackRate));
                        mContentVideoTracker.sendChangePlaybackRateEvent(mContentVideoAsset.getLastPlaybackPosition());
                    }
                }
            }
        }
    };

    private BroadcastReceiver receiverFromBGService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            // Accepts only intents whose data URI has the "scheme_uliza_bg_controller" scheme and
            // the path "/service2Player". substring(1) drops the leading slash before the compare.
            // The "key_action" query value then picks play or pause, and other values are ignored.
            if ((intent == null) || (intent.getData() == null)) {
                return;
            }

            final Uri data = intent.getData();
            if (!data.getScheme().equals("scheme_uliza_bg_controller")) {
                return;
            }

            final String path = data.getPath();
            if (TextUtils.isEmpty(path)) {
                return;
            }

            if (!path.substring(1).equals("service2Player")) {
                return;
            }

            String action = data.getQueryParameter("key_action");
            switch (action) {
                case "action_play": {
                    playPlayback();
                    break;
                }
                case "action_pause": {
                    pausePlayback();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Has three outcomes. Finished content ends the session. If an ad was current, playback moves
     * back to the content. If content is already current, nothing happens.
     */
    private void handleNextPlayback() {
        if (isContentVideoCompleted()) {
            onCompletedContentVideoAndAdvertisement();
        } else if (!isPlayingContentVideo()) {
            // 広告の後にコンテント動画の再生を準備する
            releasePlayer();
            // The asset and tracker are pointed back at the content before message 3 is posted, so
            // the prepare step loads and reports the content, not the finished ad.
            mCurrentMoviePlayerAsset = mContentVideoAsset;
            mCurrentMediaTracker = mContentVideoTracker;
            Log.d(TAG, "WHAT_PREPARE_PLAYER 1");
            // message 3: prepare player
            mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
        }
    }

    public MoviePlayerAccessorInterface getVideoAccessor() {
        return mVideoAccessor;
    }

    /**
     * Message posted by initializeOutside and delivered through MyHandler; initialize removes any
     * still queued, so a burst of requests collapses into one run.
     */
    private static final int MSG_INTIALIZE_OUTSIDE_REQ = 10;

    /**
     * The playlist loader is always restarted so a new URL replaces the earlier result, while the
     * thumbnail loader is created only when none exists yet.
     */
    private static final int LOADER_ID_PLAYLIST   = 302;

    private static final int LOADER_ID_THUMBNAIL = 303;

    /**
     * Bundle key that carries the playlist URL into the playlist loader's arguments.
     */
    private static final String PLAYLIST_URL_KEY = "playlist_url";

    /**
     * Only ClickThroughHandler is required; without it attaching throws IllegalStateException. The
     * other interfaces are optional, and their fields stay null when the host does not implement
     * them.
     */
    @Override
    public void onAttach(Context activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);

        if (!(activity instanceof ClickThroughHandler)) {
            throw new IllegalStateException(
                    "Activity should implement " + ClickThroughHandler.class.getSimpleName());
        }
        mClickThroughHandler = (ClickThroughHandler)activity;

        if (activity instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface)activity;
        }

        if (activity instanceof PlayerFragmentControlInterface) {
            mPlayerFragmentController = (PlayerFragmentControlInterface)activity;
        }

        if (activity instanceof PlayerFragmentCallback) {
            mPlayerFragmentCallback = (PlayerFragmentCallback)activity;
        }

        if (activity instanceof OverlayWebViewFragmentControlInterface) {
            mOverlayWebViewFragmentController = (OverlayWebViewFragmentControlInterface)activity;
        }
    }

    /**
     * Parameters come from the host activity, not from fragment arguments, so the host must be a
     * MovieActivity or the cast throws ClassCastException.
     */
    private MoviePlayerParam getMyArguments() {
        return ((MovieActivity) getActivity()).getMoviePlayerParam();
    }

    /**
     * When no parameters are available, the error alert is shown and the rest of onCreate is
     * skipped, leaving display detection, DRM, cast and the receiver unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mHandler = new MyHandler(this);

        mMoviePlayerParam = getMyArguments();
        if (mMoviePlayerParam == null) {
            EmbeddedAlertView.Param param =
                    new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12000).setDetailMessage("MoviePlayerParam error").build();
            performErrorAction(param);
            return;
        }

        mExternalDisplayDetectHandler = new ExternalDisplayDetectHandler(mContext);
        mExternalDisplayDetectHandler.setListener(mExternalDisplayDetectObserver);

        // WV/Cast feature.
        if (getActivity().getApplication() instanceof WidevineApplication) {
            // initialize() may return null; the settings are applied only to a controller that was
            // actually returned.
            mWvCtrl = ((WidevineApplication) getActivity().getApplication()).initialize();
            if (mWvCtrl != null) {
                WidevineSettings settings =
                        new WidevineSettings.Builder(mContext)
                                .setMimeType("video/wvm")
                                .setDrmServerUri(RemoteEnv.getWvDrmServerUrl())
                                .setPortal(RemoteEnv.getWvPortalKey())
                                .build();
                mWvCtrl.setWidevineSettings(settings);
            }
        }

        if (CastManager.isCastAvailable(getContext())) {
            mCastManager = CastManager.getInstance();
            // A nonzero result from initialize counts as failure, and nulling the manager makes
            // the rest of the fragment treat cast as unavailable.
            if (mCastManager.initialize(getActivity(), RemoteEnv.getCastAppId()) != 0) {
                mCastManager = null;
            }
        }

        mShouldInitialize = false;

        // register broadcast receiver
        if (controlPlayerReceiver == null) {
            controlPlayerReceiver = new ControlPlayerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_from_main_activity");
            filter.addDataScheme("scheme_from_main_activity");

            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(controlPlayerReceiver, filter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only logs and calls through; no setup depends on this callback.
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);
    }

    public void initializeOutside() {
        Log.enter(TAG, "initializeOutside");

        // Keep a message to do initialize after all fragment components are ready.
        mShouldInitialize = true;
        // Posting instead of calling initialize directly lets the request run on a later turn of
        // the handler's looper.
        mHandler.sendEmptyMessage(MSG_INTIALIZE_OUTSIDE_REQ);
    }

    private void initialize() {
        Log.enter(TAG, "initialize");

        mHandler.removeMessages(MSG_INTIALIZE_OUTSIDE_REQ);
        toggleProgressDialog(true);

        // A playlist is only downloaded here; this call returns before cast, validation and DRM,
        // so none of those steps run in it.
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.PLAYLIST) {
            // download playlist
            Bundle extras = new Bundle();
            extras.putString(PLAYLIST_URL_KEY, mMoviePlayerParam.getContentUrl());
            getLoaderManager().restartLoader(LOADER_ID_PLAYLIST, extras, mPlayListLoaderCb);
            return;
        }

        // The flag is set first, so when initializeCast returns true and this call stops, later
        // calls still skip cast.
        if (!mCastInitialized) {
            mCastInitialized = true;
            if (initializeCast()) {
                return;
            }
        }

        if (!mBackgroundServiceInitialized && allowBackgroundFunc()) {
            mBackgroundServiceInitialized = true;
            BGControllerService.startBGControllerService(mContext);
            registerBGControllerReceiver();
        }

        // A non-empty message from findParamError shows an alert with status 12000 and that text
        // and stops setup before ads, subtitles and DRM.
        String errorMessage = findParamError();
        if (!TextUtils.isEmpty(errorMessage)) {
            EmbeddedAlertView.Param errorParam =
                    new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12000)
                        .setDetailMessage(errorMessage).build();
            performErrorAction(errorParam, false);
            return;
        }

        if (mAdManager == null) {
            initAdManager();
        }
        // Thumbnail data is fetched only when a seek preview is configured, and only when no
        // loader with this ID exists yet.
        if (mMoviePlayerParam.getSeekPreviewParam() != null) {
            // download thumbnail bin data.
            Loader loader = (Loader)getLoaderManager().getLoader(LOADER_ID_THUMBNAIL);
            if (loader == null) {
                getLoaderManager().initLoader(LOADER_ID_THUMBNAIL, null, mThumbnailDownloaderCb);
            }
        }

        if (!mSubtitleInitialized) {
            mSubtitleInitialized = true;
            initializeSubtitle();
        }
        toggleControllerFitsSystemWindow(getResources().getConfiguration());

        // A phone with an external view start param shows the fullscreen button and expands only
        // in landscape. Panorama content, a TV, or an empty param always expands with the button
        // hidden. Example: phone, portrait, non-panorama, param set gives a collapsed view with a
        // visible button.
        if (!TextUtils.isEmpty(mMoviePlayerParam.getExternalViewStartParam())
                && !Util.isAndroidTv(mContext)) {
            // Panorama contents for mobile would show landscape view, while the fullscreen button
            // is hidden.
            if (mMoviePlayerParam != null && mMoviePlayerParam.getPanoramaParam() != null) {
                toggleExpandOrCollapse(true);
                mMovieControllerView.toggleFullscreenButtonVisibility(false);
            } else {
                mMovieControllerView.toggleFullscreenButtonVisibility(true);
                if (getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    toggleExpandOrCollapse(true);
                }
            }
        } else {
            toggleExpandOrCollapse(true);
            mMovieControllerView.toggleFullscreenButtonVisibility(false);
        }

        // The order matters: old Widevine rights and the MediaDrm session are released before
        // setupContentVideo builds the new asset, and the tracker is rebuilt for that asset.
        if (mShouldInitialize) {
            mShouldInitialize = false;

            // release the previous DRM state before setting up the content again.
            if (mWvRightsLoader != null) {
                mWvRightsLoader.reset();
            }
            mWvRightsLoader = null;

            if (mMediaDrmSessionManager != null) {
                mMediaDrmSessionManager.closeSession();
            }
            mMediaDrmSessionManager = null;

            setupContentVideo();
            mContentVideoTracker = setupContentVideoBeacon(true);
        }

        // Status 2 from an existing rights loader goes straight to queryAd and status 1 returns to
        // wait. Any other status, or no loader, falls through to isNeedAcquireRights, and
        // acquireWvmRights is posted to run on a later handler turn.
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
            if (mWvRightsLoader != null) {
                if (mWvRightsLoader.getStatus() == 2) {
                    queryAd();
                    return;
                } else if (mWvRightsLoader.getStatus() == 1) {
                    // keep loading
                    return;
                }
            }

            if (isNeedAcquireRights()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        acquireWvmRights();
                    }
                });
            }
        } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.DASH) {
            // While a started license load is neither completed nor canceled, this call returns
            // without querying ads.
            if (dashDrmLicenseLoader != null) {
                if (dashDrmLicenseLoader.completed() || dashDrmLicenseLoader.canceled()) {
                    queryAd();
                }
                return;
            }

            // A URL with no scheme or with a file scheme loads the MPD directly. An http or https
            // value in getContentProtocol (the param, not the URL) also skips the probe. Example:
            // protocol null with an https URL goes to the HEAD request.
            Uri contentUri = Uri.parse(mMoviePlayerParam.getContentUrl());
            if (TextUtils.isEmpty(contentUri.getScheme()) || contentUri.getScheme().equals("file")) {
                startLoadMpd(false);
            } else {
                String proto = mMoviePlayerParam.getContentProtocol();
                if (proto != null && proto.matches("^https?$")) {
                    startLoadMpd(false);
                } else {
                    // HEAD request to find out whether the content URL has to fall back
                    final HttpTrafficFallback httpHEAD = new HttpTrafficFallback(getContext());
                    httpHEAD.method = "HEAD";
                    httpHEAD.url = mMoviePlayerParam.getContentUrl();
                    httpHEAD.sendRequest(new HttpClient.Listener<HttpTrafficFallback>() {
                        @Override
                        public void onResponse(HttpTrafficFallback cli, int status, Exception ex) {
                            Log.enter(TAG, "onResponse");
                            if (mPlayerClosing) {
                                return;
                            }
                            if (status != 200) {
                                showAlertHeadRequestError(ex, status);

                                // even failure back, keep the content to play
                                setupContentVideo(false);
                                mCurrentMoviePlayerAsset = mContentVideoAsset;
                                return;
                            }
                            if (cli.isFallbacked) {
                                setupContentVideo(true);
                                mCurrentMoviePlayerAsset = mContentVideoAsset;
                            }
                            startLoadMpd(cli.isFallbacked);
                        }
                    });
                }
            }
        } else {
            // Content types other than Widevine WVM and DASH need no license step and go straight
            // to ads.
            queryAd();
        }
    }

    /**
     * @return true, if show the controller; false otherwise.
     */
    private boolean isAllowShowingController() {
        // Has a side effect as well as a result: it always sets the controller's visibility. A
        // linear ad forces it shown; otherwise a control mask of 1 hides it and any other value
        // shows it.
        if (isPlayingLinearAd()) {
            mMovieControllerView.setControllerVisibility(true);
            return true;
        } else {
            boolean showController = (mMoviePlayerParam.getPlayerControlMask() != 1);
            mMovieControllerView.setControllerVisibility(showController);
            return showController;
        }
    }

    /**
     * If parseJson returns false or throws, the handler is dropped, so subtitles stay off and
     * updateSubtitleButton does nothing. The exception is only logged.
     */
    private void initializeSubtitle() {
        Log.enter(TAG, "initializeSubtitle");
        mSubtitleHandler = new SubtitleHandler(mContext, mSubtitleView);
        boolean enabled = false;
        try {
            enabled = mSubtitleHandler.parseJson(mMoviePlayerParam.mSubtitleParam);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        if (!enabled) {
            mSubtitleHandler = null;
            return;
        }

        // The label is looked up by the index of the default language.
        List<String> labels = mSubtitleHandler.getLabels();
        // set default language
        int lang = mSubtitleHandler.setDefaultLanguage();
        String label = (String) labels.get(lang);
        mMovieControllerView.setSubtitle(label);

        // The subtitle view is enabled only in onReady. The clock returns 0 while there is no
        // player, so subtitle timing can start before playback exists.
        mSubtitleHandler.loadLangs(new SubtitleHandler.SubtitleStateListener() {
            @Override
            public void onReady() {
                Log.enter(TAG, "onReady");
                mSubtitleView.setEnabled(true);
                updateSubtitleView(getResources().getConfiguration().orientation);
                mSubtitleHandler.setMediaClock(new IMediaClock() {
                    @Override
                    public long getCurrentPosition() {
                         return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
                    }
                });
            }
        });
    }

    /**
     * Update subtitle button visibility.
     */
    private void updateSubtitleButton() {
        Log.enter(TAG, "updateSubtitleButton");
        if (mSubtitleHandler == null) {
            return;
        }
        // The button shows only when the player state is at least 2 and no advertisement is
        // playing. With the non-short-circuit &, every operand is evaluated, mVideoAccessor
        // included, even when mPlayer is null.
        boolean showSubtitle = Boolean.valueOf("true") &
                (mPlayer != null && mPlayer.getCurrentState() >= 2) &
                !mVideoAccessor.isPlayingAdvertise();
        mMovieControllerView.toggleSubtitleButtonVisibility(showSubtitle);

        // Visibility is left alone until onReady has enabled the view, so a failed or pending
        // subtitle load never shows it.
        if (mSubtitleView.isEnabled()) {
            mSubtitleView.setVisibility(showSubtitle ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateSubtitleView(int orientation) {
        Log.enter(TAG, "updateSubtitleView", "orientation=" + orientation);
        if (mSubtitleView.isEnabled()) {
            // Text size is 20 in landscape and 14 in any other orientation.
            int textSize = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 20 : 14;
            mSubtitleView.setSubtitleTextSize(textSize);
        }
    }

    /**
     * Builds the DASH license loader: the URL goes through UriUtils.fallbackURL when fallback was
     * detected, and the executor's ticket, server, API and video ID come from the parameters and
     * RemoteEnv. Handing over the handler's looper sets the thread the loader runs on. The field
     * is assigned before startAcquire, so a later initialize sees the load in progress.
     */
    private void startLoadMpd(boolean fallbacked) {
        final Context context = mContext;
        String userAgent = HttpTraffic.makeUserAgent(
                getContext(), null, RemoteEnv.isCustomUserAgentAppInfoEnabled());
        String url = mMoviePlayerParam.getContentUrl();
        if (fallbacked) {
            url = UriUtils.fallbackURL(url);
        }
        Looper looper = mHandler.getLooper();
        WidevineMediaDrmRequestExecutor.Params params = new WidevineMediaDrmRequestExecutor.Params();
        params.ticket = mMoviePlayerParam.getSecureToken();
        params.licenseServerUrl = RemoteEnv.getWvDrmServerUrl2();
        params.ticketApi = RemoteEnv.getTicketApi2();
        params.videoId = mMoviePlayerParam.getWidevineStreamId();
        // Ticket acquisition is requested only for local media.
        params.needTicketAcquisition = mMoviePlayerParam.isLocalMedia();
        WidevineMediaDrmRequestExecutor executor =
                new WidevineMediaDrmRequestExecutor(mContext, params);
        dashDrmLicenseLoader =
                new DashDrmLicenseLoader(context, userAgent, url, looper,
                        executor, dashDrmLicenseLoaderCb);
        dashDrmLicenseLoader.startAcquire();
    }

    private void toggleControllerFitsSystemWindow(Configuration configuration) {
        // Can be called before onCreateView, when the controller does not exist yet.
        if (mMovieControllerView == null) {
            return;
        }

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // toggle setFitsSystemWindows to allow the controller to be shown on the edge so that
            // it won't be hidden by the system panel.
            mMovieControllerView.setFitsSystemWindows(true);
        } else {
            // Leaving landscape also clears the padding that fitsSystemWindows may have applied,
            // then redraws.
            mMovieControllerView.setFitsSystemWindows(false);

            mMovieControllerView.setPadding(0, 0, 0, 0);
            mMovieControllerView.invalidate();
        }
    }

    /**
     * Reads mMoviePlayerParam, so it depends on onCreate having found the parameters. The layout
     * is inflated without a parent, and the returned root is attached by the fragment framework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "");
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.frame_movie_player_flagment, null, false);

        mMovieScaler = (MovieScaler) view.findViewById(R.id.surface_container);
        mMovieScaler.setFragment(this);

        final boolean available = RemoteEnv.isAvailableEnlargementFunc();
        mMovieScaler.setParam(available, mMoviePlayerParam != null ? mMoviePlayerParam.mEnlargementParam : null);
        mSurfaceView = (SurfaceView) mMovieScaler.findViewById(R.id.surface_view);
        // A secure surface keeps the video out of screenshots and off non-secure displays.
        mSurfaceView.setSecure(true);

        mGestureHandler = new GestureHandler(getActivity());
        mGestureHandler.setListener(mOperationListener);
        initDefaultAction();

        mSubtitleView = (SubtitleLayout) mMovieScaler.findViewById(R.id.subtitle);
        mSubtitleView.setEnabled(false);

        mSurfaceOverlayView = view.findViewById(R.id.surface_overlay);
        View gestureView = view.findViewById(R.id.gesture);
        gestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are not consumed on panorama content while the controller is hidden, or
                // before a player exists. Otherwise a status string built from content, live,
                // panorama and linear-ad state decides how GestureHandler reads the event.
                if (isPanorama() && !isMovieControllerVisible()) {
                    return false;
                }
                if (mPlayer == null) {
                    return false;
                }
                String st = GestureHandler.getPlayerStatusString(
                        isPlayingContentVideo(),
                        mPlayer.isLive(), isPanorama(), isPlayingLinearAd());
                return mGestureHandler.onTouchEvent(event, st);
            }
        });

        // placeholder view for overlay view while surfaceview occupying
        View overlay = view.findViewById(R.id.controller_overlay);
        overlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_movie_controller));
        overlay.setVisibility(View.INVISIBLE);

        mMovieControllerView = (MovieControllerView) view.findViewById(R.id.movie_controller);
        mMovieControllerView.initView();
        // The listener is attached only after initView and reset, so the setup itself fires no
        // controller events.
        mMovieControllerView.reset();
        mMovieControllerView.setListener(mMovieControllerViewListener);
        mMovieControllerView.setOverlay(overlay);

        mAlertView = (EmbeddedAlertView) view.findViewById(R.id.alert_view);
        // Alert actions are sent to mAlertViewListener, which is also used by performErrorAction.
        mAlertView.setListener(mAlertViewListener);

        return view;
    }

    /**
     * Acts only on an intent whose data has the expected scheme, the path
     * mainactivity2movieplayerfragment, and action_close_player in movie_player_key_action; every
     * other intent is ignored.
     */
    protected class ControlPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

            // stop the media for current movie player fragment
            String temp = path.substring(1);

            if (temp.equals("mainactivity2movieplayerfragment")) {
                String key = uri.getQueryParameter("movie_player_key_action");
                if (key.equals("action_close_player")) {
                    closePlayer();
                }
            }
        }
    }

    /**
     * Forwards every message to the fragment's handleMessage through WeakReferenceHandler.
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayerFragment> {
        public MyHandler(MoviePlayerFragment reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(Message msg, MoviePlayerFragment reference) {
            reference.handleMessage(msg);
        }
    }

    /**
     * Reacts to system locale changes; it does nothing without a player, and only re-shows the
     * background controller while the fragment is in the background and background play is
     * allowed.
     */
    protected class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            if (mPlayer == null) {
                return;
            }
            if (allowBackgroundFunc() && isInBackground()) {
                toggleBackgroundController(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Display.getSize reports the usable area, which excludes system decorations such as the
     * navigation bar, so it can be smaller than getRealSize.
     */
    public static Point getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        return displaySize;
    }

    /**
     * getRealSize fills in the full physical resolution including system decorations; the point
     * starts at 0,0 and keeps that value if the display reports nothing.
     */
    public static Point getRealSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point realSize = new Point(0,0);
        display.getRealSize(realSize);
        return realSize;
    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();
        // The callback is added on every start, so the surface holder is delivered to the fragment
        // each time the surface is recreated after becoming visible again.
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCb);
        registerReceiver();
        // A new orientation handler is created on each start; onPause only disables it and
        // onDestroy releases the last one.
        mOrientationResetHandler = new OrientationResetHandler(mContext);
        mOrientationResetHandler.setActivity(getActivity());
        //ユーザーが保存している場合は、保存していたそれらを反映する
        mMovieScaler.resumeExpandAndPosition();
    }

    /**
     * Releases first so nothing keeps rendering to the external display, then shows the error for
     * a disallowed external display.
     */
    private void abortPlayback() {
        releasePlayer();
        showAlertStoppedPlaybackExternalDisplayDetected();
    }

    /**
     * True only when the current asset carries a panorama parameter and VRPlayer reports it is
     * available; a null asset yields false.
     */
    public boolean isPanorama() {
        if (mCurrentMoviePlayerAsset == null ||
                mCurrentMoviePlayerAsset.getPanoramaParam() == null) {
            return false;
        } else {
            if (!VRPlayer.available()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Requires mCurrentMoviePlayerAsset to be set, because its content type is read at once;
     * throws IllegalStateException for VR content other than HLS or MP4 and for DASH below API 19.
     */
    private void initPlayer() throws Exception {
        Log.enter(TAG, "initPlayer", "");
        MediaType.MediaContentType contentType = mCurrentMoviePlayerAsset.getContentType();

        // Linear ads always use the flat players, even when the content asset is a panorama, so an
        // ad inside VR content plays on the SurfaceView.
        if (isPanorama() && !isPlayingLinearAd()) {
            if (mVrVideoView == null) {
                mVrVideoView = new VrVideoView(mContext);
                mVrVideoView.setFullscreenButtonEnabled(false);
                mVrVideoView.setStereoModeButtonEnabled(false);
                mVrVideoView.setInfoButtonEnabled(false);
                mVrVideoView.setTransitionViewEnabled(false);
                // The VR view is created once and inserted at child index 0, which places it
                // beneath every other child of the scaler; later calls reuse it.
                mMovieScaler.addView(mVrVideoView, 0, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            switch (contentType) {
                case HLS:
                case MP4:
                    mPlayer = new VRPlayer(mContext, mCurrentMoviePlayerAsset, mVrVideoView, vrPlayerListener);
                    break;
                default:
                    throw new IllegalStateException("VR not supported " + contentType.name());
            }
            // Only one rendering surface is visible at a time; the flat SurfaceView is hidden
            // while the VR view plays.
            mSurfaceView.setVisibility(View.INVISIBLE);
            mVrVideoView.setVisibility(View.VISIBLE);
        } else if (contentType == MediaType.MediaContentType.WIDEVINE_WVM) {
            mPlayer = new WidevineWvmMoviePlayer(mContext, mCurrentMoviePlayerAsset);
        } else if (contentType == MediaType.MediaContentType.HLS) {
            mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
        } else if (contentType == MediaType.MediaContentType.DASH) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.KITKAT) {
                throw new IllegalStateException("DASH not supported on device(Version<19)");
            }
            // Only the DASH branch passes the DRM session manager; HLS and any other types get the
            // ExoPlayer-based player without it.
            mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset, mMediaDrmSessionManager);
        } else {
            mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
        }

        mPlayer.setPlayerStateListener(mPlayerStateChangedListener);

        //再生する動画アセットがリニア広告の場合のみ、AdMangaerのPlayerControlListenerを使用する
        if (isPlayingLinearAd() && mAdManager != null) {
            mPlayer.setPlayerControlListener(mAdManager.getPlayerEventListener());
        } else {
            mPlayer.setPlayerControlListener(mPlayerControlEventListener);
        }
        mPlayer.setErrorListener(mMoviePlayerErrorListener);

        // The surface holder may still be null if the surface has not been created yet; the holder
        // callback supplies it later.
        mPlayer.setSurfaceHolder(mSurfaceHolder);
        mPlayer.setMetaDataListener(mMetaDataListener);
        mPlayer.setResetPlaybackRateListener(mResetPlaybackRateListener);

        // The playback rate is applied only after prepare, because the rate is set on a player
        // that has already been prepared.
        mPlayer.prepare();
        if (isPlaybackRateAvailableByIntentParams()) {
            if (currentPlaybackRate == -1) {
                //インテントで値が設定されていない場合は1を設定する
                currentPlaybackRate = 1;
            }
            mPlayer.setPlaybackRate(currentPlaybackRate);
        }

        Log.d(TAG, "setVideoURI: " + mCurrentMoviePlayerAsset.getPath());
        if (mCurrentMediaTracker != null) {
            // The tracker is re-pointed at every new player instance, so tracking follows ad and
            // content players in turn.
            mCurrentMediaTracker.setMoviePlayer(mPlayer);
        }
        if (mMovieControllerView != null) {
            mMovieControllerView.setIsPanorama(isPanorama());
        }
    }

    private void releasePlayer() {
        // Pending seeks are cancelled before the player goes away so a delayed seek cannot hit a
        // released or null player.
        cancelPendingSeek();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mMovieControllerView != null) {
            mMovieControllerView.reset();
        }

        if (mAudioFocusHelper != null) {
            // The listener is cleared before focus is released so focus-change callbacks can no
            // longer reach the fragment once the player is gone.
            mAudioFocusHelper.setAudioFocusChangeListener(null);
            mAudioFocusHelper.releaseAudioFocus();
            mAudioFocusHelper = null;
        }

        // The controller is shown even after teardown, leaving the UI visible for a retry or an
        // error message.
        showMovieController();
    }

    private void showAlertStoppedPlaybackExternalDisplayDetected() {
        // Removes the background controller first so the notification-side UI does not outlive the
        // stopped playback.
        if (allowBackgroundFunc()) {
            toggleBackgroundController(false);
        }
        EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12007)
                .setDetailMessage(getString(R.string.playbackerror_desc_not_allowed_external_display))
                .build();
        performErrorAction(param);
    }

    private boolean allowPlayback() {
        // Refreshes the detected kind before reading it, so the check uses the current connection
        // rather than a cached one.
        mExternalDisplayDetectHandler.updateKind(false);
        return allowPlayback(mExternalDisplayDetectHandler.getCurrentKind(),
                mExternalDisplayDetectHandler.getConnected());
    }

    /**
     * Returns false only when the given kind is connected and its mirroring flag is off; e.g. kind
     * 2 with connected true and HDMI mirroring disallowed returns false, while the same kind
     * disconnected returns true.
     */
    private boolean allowPlayback(int currentKind, boolean connected) {
        Log.enter(TAG, "allowPlayback");
        boolean isMHLEnabled = RemoteEnv.isAllowScreenMirroringHdmi();
        // 2: HDMI
        if (currentKind == 2) {
            if (connected && !isMHLEnabled) {
                Log.v(TAG, "HDMI Connection detected, stopped playback");
                return false;
            }
        }

        boolean isWFDEnabled = RemoteEnv.isAllowScreenMirroringMiracast();
        // 4: Wi-Fi Display
        if (currentKind == 4) {
            if (connected && !isWFDEnabled) {
                Log.v(TAG, "WFD Connection detected, stopped playback");
                return false;
            }
        }

        // 8: Google Cast mirroring
        if (currentKind == 8) {
            if (connected && !isWFDEnabled) {
                Log.v(TAG, "Google Cast Mirroring detected, stopped playback");
                return false;
            }
        }

        // Any other kind, or no connection, lets playback go ahead.
        return true;
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume");
        super.onResume();
        // An activity that is finishing gets no new playback start.
        if (getActivity().isFinishing()) {
            return;
        }
        // Message 10 is posted only when no player exists, no replay is pending, the fragment is
        // not closing, and none of messages 10, 3 or 106 are queued, so repeated resumes never
        // stack duplicate starts.
        if (mPlayer == null && mMoviePlayerParam != null && !mWaitingReplay &&
                !mHandler.hasMessages(WHAT_INITIALIZE) &&
                !mHandler.hasMessages(WHAT_PREPARE_PLAYER) &&
                !mHandler.hasMessages(UlizaPlayerInterface.WHAT_CLOSE_PLAYER) &&
                !isPlayerClosing()) {
            mHandler.sendEmptyMessage(WHAT_INITIALIZE);
        }

        // Coming back from background play: hides the background controller and gives the surface
        // back to the still-running player.
        if (mPlayer != null && allowBackgroundFunc()) {
            toggleBackgroundController(false);
            mPlayer.setSurfaceHolder(mSurfaceHolder);
            showMovieController();
        }

        if (mSubtitleHandler != null) {
            // Subtitles resume here and are paused in onPause, keeping them in step with the
            // player.
            mSubtitleHandler.startWhenReady();
        }
    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
        mShouldAutoPlay = false;
        // Without background permission the player is released outright; with it, the player keeps
        // running with no surface while the background controller is shown.
        if (mPlayer != null && !allowBackgroundFunc()) {
            releasePlayer();
        }
        if (mPlayer != null && allowBackgroundFunc()) {
            toggleBackgroundController(true);
            mPlayer.setSurfaceHolder(null);
        }
        if (mSubtitleHandler != null) {
            mSubtitleHandler.pause();
        }
        if (mOrientationResetHandler != null) {
            mOrientationResetHandler.disable();
        }
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
        // Clears every queued message and callback before posting message 5, so that message is
        // the only one left pending after stop.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(WHAT_GOOGLE_ANALYTICS);
        unRegisterReceiver();
        //ユーザーが大小切替及びpositionを移動していた場合、保存しておく
        mMovieScaler.saveExpandAndPosition();
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        super.onDestroy();
        // A player still alive here exists only when background play kept it running through
        // onPause.
        if (mPlayer != null) {
            releasePlayer();
        }
        if (mAnalyticsGA != null) {
            mAnalyticsGA.stop();
            mHandler.removeCallbacksAndMessages(5);
            mAnalyticsGA = null;
        }

        mExternalDisplayDetectHandler = null;
        mCurrentMoviePlayerAsset = null;
        mContentVideoAsset = null;

        if (mMovieThumbnailData != null) {
            mMovieThumbnailData.release();
            mMovieThumbnailData = null;
        }

        if (mOrientationResetHandler != null) {
            mOrientationResetHandler.release();
            mOrientationResetHandler = null;
        }
        if (mWvRightsLoader != null) {
            mWvRightsLoader.reset();
            mWvRightsLoader = null;
        }

        // Widevine release errors are logged and swallowed so the rest of the teardown still runs.
        try {
            if (mWvCtrl != null) {
                mWvCtrl.setListener(null);
                mWvCtrl.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to release due to unknown exception", e);
        }

        if (mCastManager != null) {
            mCastManager.setCastManagerListener(null);
            mCastManager = null;
        }

        if (dashDrmLicenseLoader != null) {
            dashDrmLicenseLoader.quit();
            dashDrmLicenseLoader = null;
        }

        if (mSubtitleHandler != null) {
            mSubtitleHandler.release();
            mSubtitleHandler = null;
        }

        //DFPインターフェースがnullでない場合、事前に作成したインスタンスを開放必要があればここに記述する
        if (mAdManager != null) {
            mAdManager = null;
        }

        if (mVrVideoView != null) {
            mVrVideoView.setEventListener(null);
            mVrVideoView.pauseRendering();
            mVrVideoView.shutdown();
            mVrVideoView = null;
        }

        // The Handler is nulled after its queue is cleared; any later code that uses mHandler
        // without a null check would throw.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // 音声フォーカス解除
        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.setAudioFocusChangeListener(null);
            mAudioFocusHelper.releaseAudioFocus();
            mAudioFocusHelper = null;
        }
        //バックグラウンド処理
        if (allowBackgroundFunc()) {
            unRegisterReceiver();
            unregisterBGControllerReceiver();
        }

        if (controlPlayerReceiver != null) {
            try {
                // Uses the activity's application context because LocalBroadcastManager is keyed
                // per application.
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(controlPlayerReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            controlPlayerReceiver = null;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        super.onDetach();

        mPlayerClosing = true;
    }

    /**
     * Returns true only for player states 3 and 4; a null player, or any other state such as
     * preparing, yields false.
     */
    public boolean isPlayInPlayingOrPauseState() {
        if (mPlayer == null) {
            return false;
        }
        final int playerState = mPlayer.getCurrentState();
        // 3: playing, 4: paused
        return (playerState == 3) || (playerState == 4);
    }

    private void registerReceiver() {
        Log.enter(TAG, "registerReceiver");
        // Without a context nothing is registered, and external-display monitoring is not started
        // either.
        if(mContext == null) {
            return;
        }
        // The null checks make this idempotent: a second onStart without a stop in between does
        // not register the same receiver twice.
        if (mTrackingFailedReceiver == null) {
            mTrackingFailedReceiver = new TrackingFailedReceiver();
            IntentFilter filter = new IntentFilter("jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED");
            mContext.registerReceiver(mTrackingFailedReceiver, filter);
        }
        if (mLocaleReceiver == null) {
            mLocaleReceiver = new LocaleChangeReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            mContext.registerReceiver(mLocaleReceiver, filter);
        }

        if (mExternalDisplayDetectHandler != null) {
            mExternalDisplayDetectHandler.startMonitoring();
        }
    }

    /**
     * Each receiver is unregistered separately and its field nulled even if unregister throws, so
     * a later registerReceiver creates a fresh one.
     */
    private void unRegisterReceiver() {
        Log.enter(TAG, "unRegisterReceiver");
        if (mTrackingFailedReceiver != null) {
            try {
                mContext.unregisterReceiver(mTrackingFailedReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            mTrackingFailedReceiver = null;
        }
        if (mLocaleReceiver != null) {
            try {
                mContext.unregisterReceiver(mLocaleReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            mLocaleReceiver = null;
        }
        if (mExternalDisplayDetectHandler != null) {
            mExternalDisplayDetectHandler.stopMonitoring();
        }
    }

    /**
     * バッググラウンド再生用のレシーバーを登録する
     * BGAllowの場合しか登録しない。
     */
    private void registerBGControllerReceiver() {
        Log.enter(TAG, "registerBGControllerReceiver");
        if (!allowBackgroundFunc()) {
            return;
        }
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("action_control_player");
        iFilter.addDataScheme("scheme_uliza_bg_controller");
        // The filter requires both the action and the data scheme, so a broadcast carrying the
        // action but no data with that scheme is not delivered.
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(receiverFromBGService, iFilter);
    }

    /**
     * バッググラウンド再生用のレシーバーを解除し、BGコントローラーを削除する
     * BGAllowの場合しか処理を行わない！
     */
    private void unregisterBGControllerReceiver() {
        Log.enter(TAG, "unregisterBGControllerReceiver");

        if (!allowBackgroundFunc()) {
            return;
        } else {
            //バックグラウンド再生を許可している場合はバックグラウンドコントローラーの除去を行う
            toggleBackgroundController(false);
            if (receiverFromBGService != null) {
                try {
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                            .unregisterReceiver(receiverFromBGService);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, e.getMessage());
                }
                // Nulled after unregistering, so a second call skips the unregister step instead
                // of throwing.
                receiverFromBGService = null;
            }
        }

        //BGControllerServiceを停止する
        BGControllerService.finishBGControllerService(mContext);
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setMovieControllerListener(UlizaPlayerInterface.MovieControllerListener listener) {
        mMovieControllerListenerObserver = listener;
    }

    /**
     * Both skip amounts are read once when the fragment is built, and a value of 0 turns that skip
     * button into a no-op.
     */
    private final int skipBackwardButtonSeconds = (int)RemoteEnv.getSkipBackwardSeconds();

    private final int skipForwardButtonSeconds = (int)RemoteEnv.getSkipForwardSeconds();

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
                mHandler.sendEmptyMessage(WHAT_INITIALIZE);
            }

            // Both the rate path and the variant path end by scheduling the controller to hide
            // after 4000.
            hideMovieControllerWithDelay(4000);
        }
    }

    private void toggleSubtitle() {
        Log.enter(TAG, "toggleSubtitle");
        if(mSubtitleHandler == null) return;
        int toggleIdx = mSubtitleHandler.toggleLanguage();
        // The labels are read after toggling, so the returned index is within the copy.
        List<String> labels = mSubtitleHandler.getLabels();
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
            mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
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
                mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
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
            getActivity().setResult(MovieActivity.ACTIVITY_RESULT_STOP_BY_USER);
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
            activity.setResult(MovieActivity.ACTIVITY_RESULT_START_CAST);
            activity.finish();
        }
    }

    protected void toggleFullscreen() {
        Log.d(TAG, "WHAT_TOGGLE_SCREEN_ORIENTATION");
        mHandler.sendEmptyMessage(WHAT_TOGGLE_SCREEN_ORIENTATION);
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
        mHandler.removeMessages(WHAT_PREPARE_PLAYER);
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

    /**
     * Last accepted uptime in ms per action code; written only when thinOut lets an action
     * through.
     */
    private SparseArray<Long> mActionOccurTime = new SparseArray<>();

    /**
     * A HEAD probe is sent only for remote content that is not an ad, not WVM, and whose content
     * protocol is not plain http or https; every other case goes straight to preparePlayer3.
     */
    private void preparePlayer2() {
        Log.enter(TAG, "preparePlayer2", "");

        Uri uri = Uri.parse(mCurrentMoviePlayerAsset.getPath());
        // A missing scheme is treated like a local file; for example "/sdcard/a.mp4" has no scheme
        // and skips the probe.
        if (TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            preparePlayer3();
            return;
        }

        if (mVideoAccessor.isPlayingAdvertise()) {
            preparePlayer3();
            return;
        }

        if (mCurrentMoviePlayerAsset.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
            preparePlayer3();
            return;
        }

        String proto = mMoviePlayerParam.getContentProtocol();
        // The pattern matches exactly "http" or "https"; "HTTPS" or "hls" does not match, so those
        // values fall through to the probe.
        if (proto != null && proto.matches("^https?$")) {
            preparePlayer3();
            return;
        }
        if (mCurrentMoviePlayerAsset != null) {
            // The probe is asynchronous, so preparePlayer3 is called later from the callback
            // rather than from this method.
            HttpTrafficFallback req = new HttpTrafficFallback(getContext());
            req.method = "HEAD";
            req.url = mCurrentMoviePlayerAsset.getPath();
            req.sendRequest(new HttpClient.Listener<HttpTrafficFallback>() {
                @Override
                public void onResponse(HttpTrafficFallback req, int statusCode, Exception error) {
                    Log.enter(TAG, "onResponse");
                    if (mPlayerClosing) {
                        return;
                    }
                    // Any status other than 200, redirects included, shows an error and switches
                    // to the content video without preparing.
                    if (statusCode != 200) {
                        showAlertHeadRequestError(error, statusCode);
                        setupContentVideo(false);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                        return;
                    }

                    // When the request went through its fallback path, the content video is set up
                    // with the fallback flag and made current before preparing.
                    if (req.isFallbacked) {
                        setupContentVideo(true);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                    }

                    preparePlayer3();
                }
            });
        }
    }

    /**
     * Creates the analytics instance at most once. This happens only when parameters exist, enable
     * it, and validate with the resolved tracking and content ids. The ad count is copied before
     * onPlay fires.
     */
    private void initGoogleAnalytics() {
        Log.enter(TAG, "initGoogleAnalytics");
        if (mMoviePlayerParam == null) {
            Log.w(TAG, "Disable UVA(B) because MoviePlayerParam is null.");
            return;
        }
        if (!AnalyticsGA.enableGoogleAnalytics(mMoviePlayerParam)) {
            Log.d(TAG, "Disable UVA(B) because of parameters.");
            return;
        }

        String resolveTrackingId = AnalyticsGA.resolveTrackingId(mMoviePlayerParam);
        String resolveContentId = AnalyticsGA.resolveContentId(mMoviePlayerParam);
        if (!AnalyticsGA.validateOptions(mMoviePlayerParam, resolveTrackingId, resolveContentId)) {
            Log.w(TAG, "Disable UVA(B) because parameters is invalid.");
            return;
        }

        // A second call keeps the existing instance and does not fire onPlay again.
        if (mAnalyticsGA != null) {
            Log.w(TAG, "UVA(B) instance is already created.Skip this function.");
            return;
        }
        Log.d(TAG, "Enable UVA(B) function. Generate UVA (B) instance.");
        mAnalyticsGA = new AnalyticsGA(getContext(), mMoviePlayerParam.getAnalyticsGACustomData(), resolveContentId);
        mAnalyticsGA.mIsFullScreen = mMoviePlayerParam.isFullscreenMode();

        if (mAdManager != null) {
            mAnalyticsGA.mAdConfigCount = mAdManager.getAdCount();
        }
        mAnalyticsGA.mTrackingId = resolveTrackingId;
        mAnalyticsGA.onPlay();
    }

    /**
     * With an exception, the message comes from ExoPlayerErrorStatus. Otherwise an
     * InvalidResponseCodeException is built only to borrow its message for the status code.
     */
    private void showAlertHeadRequestError(Exception ex, int statusCode) {
        String title = getString(R.string.playbackerror_title_fail_playback);
        String description = "";
        if (ex != null) {
            ExoPlayerErrorStatus errorStatus = ExoPlayerErrorStatus.fromException(mContext, ex);
            description = errorStatus.message;
        } else {
            HttpDataSource.InvalidResponseCodeException invalidResponse = new HttpDataSource.InvalidResponseCodeException(statusCode, null, null);
            description = invalidResponse.getMessage();
        }

        // This status and detail code appear only in this alert within the class; preparation
        // failures in preparePlayer3 use 12003 instead.
        EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                .setTitle(title)
                .setStatus(12001)
                .setDetailCode(String.valueOf(1))
                .setDetailMessage(description)
                .build();
        performErrorAction(param);
    }

    private void preparePlayer3() {
        Log.enter(TAG, "preparePlayer3", "");
        // Removing pending message 3 first keeps at most one prepare retry queued at a time.
        mHandler.removeMessages(WHAT_PREPARE_PLAYER);
        // The callback fires before any guard below, so it is notified even when preparation is
        // then cancelled.
        mPlayerFragmentCallback.onPrepare();

        if (getActivity().isFinishing() || !isResumed()) {
            Log.d(TAG, "Cancel preparePlayer since activity will finish or fragment is not in resume state");
            return;
        }

        if (!isActive()) {
            Log.d(TAG, "############### prepare cancelled!! isActive() == false");
            return;
        }
        // When playback is not allowed, the external-display alert is shown instead of preparing.
        if (!allowPlayback()) {
            showAlertStoppedPlaybackExternalDisplayDetected();
            return;
        }

        if (mCurrentMoviePlayerAsset == null) {
            Log.d(TAG, "############### prepare cancelled!! No Media Asset was set yet");
            return;
        }

        // A playing player is never replaced here; it must be released first.
        if (mPlayer != null && mPlayer.isPlaying()) {
            Log.d(TAG, "############### prepare cancelled!! Playback is ongoing, please release in advance");
            return;
        }

        // Stays true on every early exit and exception, including the retry return below, so the
        // finally block releases any partly built player; it becomes false only after initPlayer
        // returns normally.
        boolean releasePlayerOnFinally = true;
        try {
            toggleProgressDialog(true);

            // Panorama content skips the window-focus and surface checks; other content retries
            // after 1000 ms, for example while the surface is still being created.
            if ((!getActivity().hasWindowFocus() || mSurfaceHolder == null) && !isPanorama()) {
                Log.d(TAG, "Retry prepare: " + (!getActivity().hasWindowFocus() ? "Lost Window Focus" : "Surface Holder not available"));

                Log.d(TAG, "WHAT_PREPARE_PLAYER 4");
                mHandler.sendEmptyMessageDelayed(WHAT_PREPARE_PLAYER, 1000);
                return;
            }

            mCurrentMoviePlayerAsset.getStartPosition();
            initPlayer();
            releasePlayerOnFinally = false;

            setSurfaceViewVisibility(false);
            mMovieScaler.resetExpandAndPosition();
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "Unable to prepare Player", ex);
            Log.d(TAG, "WHAT_PREPARE_PLAYER 5");
            mHandler.sendEmptyMessageDelayed(WHAT_PREPARE_PLAYER, 1000);
        } catch (Exception e) {
            Log.e(TAG, "Failed setVideoURI: " + mCurrentMoviePlayerAsset.getPath(), e);
            String title = getString(R.string.playbackerror_title_fail_playback);
            EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(title)
                    .setStatus(12003)
                    .setDetailMessage(e.getClass().getSimpleName())
                    .build();
            performErrorAction(param);
        } finally {
            if (releasePlayerOnFinally) {
                releasePlayer();
            }
        }
    }

    /**
     * Runs once content and ads have finished. It notifies the callback with a "complete" event
     * and clears the saved video size. Then, on a later handler pass, it releases the player and
     * resets asset, tracker and title to the content video.
     */
    private void onCompletedContentVideoAndAdvertisement() {
        Log.enter(TAG, "onCompletedContentVideoAndAdvertisement");
        mIsFirstPlayback = false;
        if (mPlayerFragmentCallback != null) {
            // Expand and position are saved before the player is released below; preparePlayer3
            // resets them on the next preparation.
            mMovieScaler.saveExpandAndPosition();
            mPlayerFragmentCallback.onCompletePlayback();
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("complete"));

            if (mAnalyticsGA != null) {
                mAnalyticsGA.onCompletion();
            }
        }
        if (mContentVideoAsset != null) {
            mContentVideoAsset.setVideoSize(new Point(0, 0));
        }

        // Posted so the release runs after the current message finishes rather than inside this
        // call; it is skipped entirely if the activity is finishing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity().isFinishing()) {
                    return;
                }
                releasePlayer();
                mCurrentMoviePlayerAsset = mContentVideoAsset;
                mCurrentMediaTracker = mContentVideoTracker;
                mMovieControllerView.setTitle(mContentVideoAsset.getTitle());

                mWaitingReplay = true;
                toggleProgressDialog(false);
                showMovieController(-1);
            }
        });
    }

    public boolean isAlertShowing() {
        return (mAlertView != null && mAlertView.isShowing());
    }

    /**
     * 再生通知を受け付け可能か.
     *
     * <p>Window状態などの条件を満たす場合のみtrue</p>
     *
     * @return boolean
     */
    private boolean isActive() {
        if (mAlertView != null && mAlertView.isShowing()) {
            return false;
        }

        return isResumed();
    }

    /**
     * Requires mWvCtrl to be set beforehand, otherwise it throws IllegalStateException. The secure
     * token is passed directly only for remote media with no playlist; local media or a loaded
     * playlist makes the loader acquire the token itself.
     */
    private void acquireWvmRights() {
        Log.enter(TAG, "acquireWvmRights", "");
        if (mWvCtrl == null) {
            throw new IllegalStateException();
        }
        WvRightsLoader.Params param = new WvRightsLoader.Params();
        param.assetPath = mMoviePlayerParam.getContentUrl();
        param.wvStreamId = mMoviePlayerParam.getWidevineStreamId();
        if (mPlayList == null) {
            if (mMoviePlayerParam.isLocalMedia()) {
                param.ticket = null;
                param.needTicketAcquisition = true;
            } else {
                param.ticket = mMoviePlayerParam.getSecureToken();
                param.needTicketAcquisition = false;
            }
        } else {
            param.ticket = null;
            param.needTicketAcquisition = true;
        }
        if (mWvRightsLoader != null) {
            mWvRightsLoader.reset();
        }
        mWvRightsLoader = new WvRightsLoader(mContext, mWvCtrl, param, mWvRightsLoaderCb);
        mWvRightsLoader.startAcquire();
    }

    /**
     * Handles the non-control codes here and passes every other code to
     * handleMessagePlayerControll, where thin-out applies.
     */
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_INITIALIZE:
                Log.enter(TAG, "handleMessage", "WHAT_INITIALIZE");
                initialize();
                break;
            case WHAT_PREPARE_PLAYER:
                Log.enter(TAG, "handleMessage", "WHAT_PREPARE_PLAYER");
                preparePlayer();
                break;
            case WHAT_TOGGLE_SCREEN_ORIENTATION:
                Log.enter(TAG, "handleMessage", "WHAT_TOGGLE_SCREEN_ORIENTATION");
                toggleScreenOrientation();
                break;
            case WHAT_GOOGLE_ANALYTICS:
                // Refreshes analytics and reschedules itself every 500 ms only while the fragment
                // is in the background. The loop therefore stops on the first pass made in the
                // foreground or with analytics disabled.
                if (isUpdateGoogleAnalyticsInfo()) {
                    if (isInBackground()) {
                        mHandler.sendEmptyMessageDelayed(WHAT_GOOGLE_ANALYTICS, 500L);
                    }
                }
                break;

            case WHAT_UPDATE_PROGRESS:
                updateProgress();
                break;

            default:
                handleMessagePlayerControll(msg);
                break;
        }
    }

    /**
     * Params are taken from msg.obj only when it is a Map, and actions dropped by thinOut never
     * reach the switch.
     */
    protected void handleMessagePlayerControll(Message msg) {
        Log.enter(TAG, "handleMessagePlayerControll", "msg=" + UlizaPlayerInterface.toActionName(msg));

        Map<String, Object> params = null;
        if (msg.obj instanceof Map) {
            params = (Map<String, Object>) msg.obj;
        }

        final int values = msg.what;
        if (thinOut(values)) {
            return;
        }

        switch (values) {
            case UlizaPlayerInterface.WHAT_FIX:
                // When fixTemporaryStatus returns false, the action stored under originalAction is
                // re-sent with the remaining params. An absent or zero originalAction ends
                // handling here, and the key is removed before re-sending.
                if (!fixTemporaryStatus()) {
                    if (params != null) {
                        Integer original = (Integer) params.get("originalAction");
                        if (original != null && original != 0) {
                            params.remove("originalAction");
                            Message reMsg = mHandler.obtainMessage(original, 0, 0, params);
                            mHandler.sendMessage(reMsg);
                        }
                    }
                }
                break;

            case UlizaPlayerInterface.WHAT_PLAY:
                play();
                break;

            case UlizaPlayerInterface.WHAT_PAUSE:
                pause();
                break;

            case UlizaPlayerInterface.WHAT_TOGGLE_PLAY_PAUSE:
                togglePlayPause();
                break;

            case UlizaPlayerInterface.WHAT_CLOSE_PLAYER:
                closePlayer();
                break;

            case UlizaPlayerInterface.WHAT_SKIP_FORWARD:
                skipForward();
                break;

            case UlizaPlayerInterface.WHAT_SKIP_BACKWARD:
                skipBackward();
                break;

            case UlizaPlayerInterface.WHAT_MOVE_FORWARD:
                movePosition(true);
                break;

            case UlizaPlayerInterface.WHAT_MOVE_BACKWARD:
                movePosition(false);
                break;

            case UlizaPlayerInterface.WHAT_SHOW_OVERLAY_WEBVIEW:
                showOverlayWebView();
                break;

            case UlizaPlayerInterface.WHAT_SHOW_CONTROLLER:
                showMovieController();
                break;
            case UlizaPlayerInterface.WHAT_HIDE_CONTROLLER:
                hideMovieController();
                break;

            case UlizaPlayerInterface.WHAT_TOGGLE_CONTROLLER:
                toggleMovieController();
                break;

            case UlizaPlayerInterface.WHAT_PLAY_NEXT:
                playNextVideo();
                break;

            case UlizaPlayerInterface.WHAT_PLAY_PREVIOUS:
                playPreviousVideo();
                break;

            case UlizaPlayerInterface.WHAT_FOCUS_SKIP_AD:
                focusSkipButton();
                break;

            case UlizaPlayerInterface.WHAT_SKIP_AD:
                skipCurrentMedia();
                break;

            case UlizaPlayerInterface.WHAT_UP_SPECIAL:
                if (isOverlayWebViewAvailable()) {
                    showOverlayWebView();
                } else {
                    showMovieController();
                }
                break;

            case UlizaPlayerInterface.WHAT_RIGHT_SPECIAL_AD:
                showMovieController();
                focusSkipButton();
                break;

            case UlizaPlayerInterface.WHAT_CENTER_SPECIAL:
                toggleControllerAndOverlayWebView();
                break;

            case UlizaPlayerInterface.WHAT_REPLAY:
                replay();
                break;

            case UlizaPlayerInterface.WHAT_LIVE:
                seekToLivePosition();
                break;

            case UlizaPlayerInterface.WHAT_TOGGLE_FULLSCREEN:
                toggleFullscreen();
                break;

            case UlizaPlayerInterface.WHAT_OPEN_AD_SITE:
                openAdSite();
                break;

            case UlizaPlayerInterface.WHAT_OPTOUT_GOOGLE_ANALYTICS:
                optoutGoogleAnalytics();
                break;

            // Gesture actions carry their payload under "object" and are ignored when no map was
            // attached; action 120 expects a float array of at least two elements, passed to
            // onScroll in order.
            case UlizaPlayerInterface.WHAT_SCALE_VIDEO:
                if (params == null) {
                    break;
                }
                ScaleGestureDetector sgDetector = (ScaleGestureDetector) params.get("object");
                mMovieScaler.onScale(sgDetector);
                break;

            case UlizaPlayerInterface.WHAT_SLIDE_VIDEO:
                if (params == null) {
                    break;
                }
                float[] coord = (float[]) params.get("object");

                mMovieScaler.onScroll(coord[0], coord[1]);
                break;

            case UlizaPlayerInterface.WHAT_ENLARGE_VIDEO:
                if (params == null) {
                    break;
                }
                MotionEvent event = (MotionEvent) params.get("object");
                togglePlayerPortraitExpand(event);
                break;

            case UlizaPlayerInterface.WHAT_START_CARD_BOAD_MODE:
                startCardBoadMode();
                break;

            case UlizaPlayerInterface.WHAT_TOGGLE_SUBTITLE:// CCボタタップ
                toggleSubtitle();
                break;

            case UlizaPlayerInterface.WHAT_TOGGLE_SPEED:
                toggleSpeed();
                break;

            default:
                break;
        }
    }

    /**
     * Only enqueues the message; it is handled later on the handler's thread, not inside this
     * call.
     */
    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void setGestureListener(UlizaPlayerInterface.GestureListener listener) {
        mGestureListenerObserver = listener;
    }

    /**
     * Looks up the action for a status under templateId, falls back to "Main" when the template
     * has no table, and returns -1 when the status has no action. For example, unknown template
     * "X" with a status missing from Main gives -1. initDefaultAction must run first, since a
     * missing "Main" table makes the lookup throw NullPointerException.
     */
    public int getAction(int status, String templateId) {
        HashMap<Integer, Integer> actions = mActionsByStatus.get(templateId);
        if (actions == null) {
            Log.d(TAG, "Fallback to Main.");
            actions = mActionsByStatus.get("Main");
        }

        Integer action = actions.get(status);
        if (action == null) {
            Log.w(TAG, "action == null");
            action = -1;
        }
        return action;
    }

    /**
     * Replaces any existing "Main" and "Ad" tables with the shared defaults from
     * UlizaPlayerInterface.
     */
    public void initDefaultAction() {
        Log.enter(TAG, "initDefaultAction");
        mActionsByStatus.put("Main",
                UlizaPlayerInterface.DefaultActionsMain);
        mActionsByStatus.put("Ad",
                UlizaPlayerInterface.DefaultActionsAd);
    }

    // Returns true when the action repeats within its thin-out duration and should be dropped
    private boolean thinOut(int action) {
        // Uptime is used so wall-clock changes cannot shrink or stretch the window.
        long curTime = SystemClock.uptimeMillis();
        Long occurTime = mActionOccurTime.get(action);
        // The first occurrence of an action is recorded and always passes.
        if (occurTime == null) {
            mActionOccurTime.put(action, curTime);
            return false;
        }

        Long duration = thinOutDuration.get(action);
        if (duration == null) {
            duration = THINOUT_DURATION_DEFAULT;
        }

        // Zero-duration actions are recorded only on their first occurrence and pass from then on.
        if (duration == 0) {
            return false;
        }

        // The stored time moves only on acceptance. With the 500 ms default, an action accepted at
        // 1000 and repeated at 1400 is dropped and the time stays 1000; a repeat at 1800 is
        // accepted. A steady stream every 400 ms therefore passes every second event.
        if (curTime - occurTime > duration) {
            mActionOccurTime.put(action, curTime);
            return false;
        }

        return true;
    }

    /**
     * Returns false when analytics is off, which also ends the message 5 loop. Otherwise it copies
     * the background flag, playback rate, current position and subtitle into the analytics
     * instance.
     */
    private boolean isUpdateGoogleAnalyticsInfo() {
        if (mAnalyticsGA == null) {
            return false;
        }

        mAnalyticsGA.mIsBackGround = isInBackground();
        if (mPlayer != null) {
            // Locale.US keeps a dot as the decimal separator; a rate of 1.25 is formatted to one
            // decimal as "1.3".
            mAnalyticsGA.mPlaybackRate = String.format(Locale.US, "%.1f", Double.valueOf(mPlayer.getPlaybackRate()));
            mAnalyticsGA.onTimeUpdate(mPlayer.getCurrentPosition());
        }
        if (mSubtitleHandler != null) {
            mAnalyticsGA.mCurrentSubtitle = mAnalyticsGA.getSubTitle(mSubtitleHandler.getLanguage(), mSubtitleHandler.getLabels());
        }
        return true;
    }

    // Tries to renew the session; otherwise shows a playback error
    protected void handleAuthFailed(boolean status, int statuscode) {
        boolean handled = false;

        // A renew-session activity is attempted only when status is true. If it launches, the
        // player is released and the activity finishes with result -2 on the handler.
        if (status) {
            String acton = ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
            Intent intent = new Intent(acton);
            handled = MainActivity2.startActivityWithPrivateAction(mContext, intent);

            if (handled) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        releasePlayer();
                        getActivity().setResult(MovieActivity.ACTIVITY_RESULT_UNAUTHORIZED_ERROR);
                        getActivity().finish();
                    }
                });
            }
        }

        // Otherwise the background controller is hidden when allowed, and a playback-failure alert
        // is shown carrying the given status code.
        if (!handled) {
            if (allowBackgroundFunc()) {
                toggleBackgroundController(false);
            }
            String res = getString(R.string.playbackerror_title_fail_playback);
            EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(res)
                    .setStatus(statuscode)
                    .build();
            performErrorAction(param);
        }
    }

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
                mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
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

    /**
     * -1 means no seek is pending. Any other value is a target in ms, clamped to the range 0 to
     * duration.
     */
    private int mPendingSeekPosition = -1;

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
        mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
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
        mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_PROGRESS, (int)diffMillis);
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
        mHandler.removeMessages(UlizaPlayerInterface.WHAT_HIDE_CONTROLLER);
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
            mHandler.removeMessages(UlizaPlayerInterface.WHAT_HIDE_CONTROLLER);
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
        mHandler.removeMessages(UlizaPlayerInterface.WHAT_HIDE_CONTROLLER);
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

    /**
     * Formats with the device's default locale, writing into the shared mFormatBuilder.
     */
    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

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
        if (result == CastManager.CAST_START_RESULT_HTTP_UNAUTHORIZED) {
            handleAuthFailed(true, 12001);
            return;
        }

        if (result == CastManager.CAST_START_RESULT_NO_MEDIA) {
            String errorMessage = getString(R.string.playbackerror_desc_unsupport_cast_content);
            Log.e(TAG, errorMessage);
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        } else if (result != CastManager.CAST_START_RESULT_SUCCESS) {
            String errorMessage = getString(R.string.playbackerror_title_cast_data_error);
            Log.e(TAG, errorMessage);
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        }

        if (result != CastManager.CAST_START_RESULT_SUCCESS) {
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
            mHandler.sendEmptyMessage(WHAT_INITIALIZE);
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

        JSONObject subJson = srcJsonObj.optJSONObject(key);
        if (subJson == null) {
            return null;
        }
        return subJson.toString();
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
