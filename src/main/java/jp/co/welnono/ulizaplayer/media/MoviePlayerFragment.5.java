/*
 * Hosts a movie player inside its activity and drives its setup. onAttach picks up the host's
 * callback interfaces, and onCreate reads the MoviePlayerParam from MovieActivity and prepares
 * display detection, the Widevine controller, cast and a local broadcast receiver. onCreateView
 * wires the surface, gestures, subtitles, controller and alert views. Playback setup is deferred:
 * initializeOutside flags a fresh setup and posts a message, then initialize runs a fixed chain
 * (playlist, cast, background service, validation, ads, thumbnails, subtitles, layout) before
 * taking a DRM path by content type that ends in queryAd. One-shot flags stop cast, subtitle and
 * background setup from repeating when initialize runs more than once, and mPlayerClosing stops
 * late asynchronous callbacks after closePlayer.
 */
package jp.co.welnono.ulizaplayer.media;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpTrafficFallback;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.subtitle.IMediaClock;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

/**
 * Fragment which contains the Movie Player.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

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
    private Context mContext;
    private Handler mHandler;
    private MoviePlayerParam mMoviePlayerParam;
    /**
     * Set true only by initializeOutside and consumed by initialize, where it triggers the DRM
     * reset and a rebuild of the content asset; onCreate clears it.
     */
    private boolean mShouldInitialize = false;
    // player contents.
    private MoviePlayerInterface mPlayer;
    private MovieScaler mMovieScaler;
    private SurfaceView mSurfaceView;
    private GestureHandler mGestureHandler;
    private View mSurfaceOverlayView;
    private MovieControllerView mMovieControllerView;
    private EmbeddedAlertView mAlertView;
    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;
    private ClickThroughHandler mClickThroughHandler;

    // subtitle
    private SubtitleLayout mSubtitleView;
    private SubtitleHandler mSubtitleHandler;

    // Ads
    private MoviePlayerAsset mContentVideoAsset;
    /**
     * In the DASH HEAD path this is pointed at mContentVideoAsset right after setupContentVideo
     * rebuilds it.
     */
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private ContentVideoTracker mContentVideoTracker;
    private AdManagerInterface mAdManager;

    // Player status holder
    private PlayerFragmentControlInterface mPlayerFragmentController;
    private PlayerFragmentCallback mPlayerFragmentCallback;

    //====================================================
    // DRM related functions
    //====================================================
    private WidevineController mWvCtrl;
    private WvRightsLoader mWvRightsLoader;
    /**
     * Closed and nulled whenever a fresh setup is requested, so a new content asset never reuses
     * an old session.
     */
    private DrmSessionManager2 mMediaDrmSessionManager = null;
    /**
     * Non-null means a DASH license load has already started; initialize then either waits or goes
     * to queryAd and never starts a second load.
     */
    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    // Cast functions and data members
    private CastManager mCastManager;

    // if closePlayer() is done, then player cannot call any other action.
    private boolean mPlayerClosing = false;

    /**
     * One-shot flags, each set before its step runs, so that step is never repeated even when
     * initialize returns early.
     */
    private boolean mSubtitleInitialized = false;

    private boolean mCastInitialized = false;

    private boolean mBackgroundServiceInitialized = false;

    // Connection with controller
    private BroadcastReceiver controlPlayerReceiver;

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

        // The label is looked up by the default language; if labels has no entry for it, null is
        // passed to the controller.
        Map labels = mSubtitleHandler.getLabels();
        // set default language
        String lang = mSubtitleHandler.setDefaultLanguage();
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
        mMovieScaler.setParam(available, mMoviePlayerParam.mEnlargementParam);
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
     * Set in onAttach only when the host implements the interface, so either may be null.
     */
    private AdControllerManagerInterface mAdControllerManager;
    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    /**
     * Optional host callbacks for prepare, completion, replay and web-view events; when the host
     * does not implement this, the field stays null.
     */
    public static interface PlayerFragmentCallback {
        void onPrepare();
        void onCompletePlayback();
        void onReplayPlayback();

        void onCallbackEvent(OverlayWebViewJSBuilder builder);
    }

    public static interface OverlayWebViewFragmentControlInterface {
        boolean getOverlayWebViewVisibility();
        void setOverlayWebViewVisibility(boolean visible);
        boolean isShowingOverlayWebView();
        boolean isOverlayWebViewAvailable();
    }

    /**
     * Optional host interface, used to switch the player into or out of fullscreen and to ask
     * whether it is fullscreen.
     */
    public static interface PlayerFragmentControlInterface {
        void togglePlayerFullscreen(boolean intoFullScreen);
        boolean isPlayerFullscreenMode();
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
}
