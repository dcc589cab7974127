/*
 * Plays a video described by the data URI of the launching intent, after an asynchronous start-up
 * chain. The chain optionally loads the advertising ID, then loads the remote environment, then
 * runs handleEnvironment. That step either plays an already-downloaded file, starts a download and
 * leaves, or builds the player, ad-client, companion-ad and overlay web view fragments. While
 * playing, the activity is the hub the fragments call back into: it turns gestures into player
 * messages through a binding table loaded from local JSON, answers ad queries for the advertising
 * ID and ad position, and shows or hides the overlay and the inline external panel. finish() only
 * queues a handler message, and isFinishing() reports that pending request, so asynchronous
 * callbacks check it before touching views. Order matters: mPlayerStartParam is set before
 * loadRemoteEnv, and handleEnvironment builds mMoviePlayerParam before initializeFragments reads
 * it.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.ads.AdClientFragment;
import jp.co.welnono.ulizaplayer.ads.AdClientInterface;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.GoogleServiceAdvertisingInfo;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerFragment;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.ulizaplayer.ads.loader.AdvertisingInfoLoader;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.app.UlizaPlayerApplication;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.download.DownloadDatabaseUtil;
import jp.co.welnono.ulizaplayer.download.DownloadService;
import jp.co.welnono.ulizaplayer.download.PreparationDownloadPlayback;
import jp.co.welnono.ulizaplayer.media.GestureHandler;
import jp.co.welnono.ulizaplayer.media.MoviePlayerAccessorInterface;
import jp.co.welnono.ulizaplayer.media.MoviePlayerExternalViewFragment;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.media.OverlayWebViewFragment;
import jp.co.welnono.ulizaplayer.media.OverlayWebViewJSBuilder;
import jp.co.welnono.ulizaplayer.media.OverlayWebViewParam;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.IAdvertisingInfo;

import org.json.JSONObject;

/**
 * The activity implements the ad-manager, player-control, player-callback, click-through, overlay
 * web view and download-dialog interfaces, so every fragment it hosts reaches the rest through
 * this one object. The player, overlay, ad-client and companion-controller fields stay null until
 * initializeFragments runs, which is why most delegating methods below check for null first.
 */
public class MovieActivity extends AppCompatActivity implements
        AdControllerManagerInterface,
        MoviePlayerFragment.PlayerFragmentControlInterface,
        MoviePlayerFragment.PlayerFragmentCallback,
        ClickThroughHandler,
        OverlayWebViewFragment.OverlayWebViewCallback,
        MoviePlayerFragment.OverlayWebViewFragmentControlInterface,
        PreparationDownloadPlayback.DialogCallback {

    protected static final String TAG = MovieActivity.class.getSimpleName();

    /**
     * Result codes handed to setResult for the launching activity; the two negative values are
     * error outcomes. Their numbers overlap Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so a
     * caller has to compare against these constants rather than the platform ones.
     */
    public static final int ACTIVITY_RESULT_UNKNOWN = 0;
    public static final int ACTIVITY_RESULT_GENERAL_ERROR = -1;
    public static final int ACTIVITY_RESULT_UNAUTHORIZED_ERROR = -2;
    public static final int ACTIVITY_RESULT_PLAYBACK_COMPLETED = 1;
    public static final int ACTIVITY_RESULT_STOP_BY_USER = 2;
    public static final int ACTIVITY_RESULT_START_CAST = 3;
    public static final int ACTIVITY_RESULT_START_DOWNLOAD = 4;

    /**
     * Request code for the browser opened by openClickThrough; onActivityResult checks it to tell
     * that return apart from other results.
     */
    public static final int CODE_OPEN_CLICK_THROUGH_URL = 1000;

    /**
     * Fragment tags for the transaction in initializeFragments; the ad-client and companion
     * controller fragments are added by tag because they have no view container.
     */
    private static final String TAG_FRAGMENT_VIDEO_PLAYER = "tag_video_player";
    private static final String TAG_FRAGMENT_ADS_CLIENT = "tag_ads_clicent";
    private static final String TAG_FRAGMENT_COMPANION_ADS_CONTROLLER = "tag_companion_ads_controller";
    private static final String TAG_FRAGMENT_OVERLAY_WEBVIEW = "tag_overlay_webview";
    private static final String TAG_FRAGMENT_EXTERNAL_VIEW = "tag_external_view";

    /**
     * Action names that may appear as values in the local action_bind JSON, mapped to the integers
     * parse stores and onOperate later uses as Message.what for the player fragment. A name
     * missing from this map makes parse drop the binding. The map is public, static and mutable,
     * so anything that adds to it changes the bindings parsed afterwards.
     */
    public static final HashMap<String, Integer> mActionMapGesture =
            new HashMap<String, Integer>() {{
                put("None",                 100);
                put("SkipForward",          107);
                put("SkipBackward",         108);
                put("MoveForward",          109);
                put("MoveBackward",         110);
                put("ShowOverlayWebView",   111);
                put("Play",                 103);
                put("Pause",                104);
                put("TogglePlayPause",      105);
                put("ClosePlayer",          106);
                put("ShowController",       112);
                put("HideController",       113);
                put("ToggleController",     114);
                put("PlayNext",             115);
                put("PlayPrevious",         116);
                put("FocusSkipAd",          117);
                put("SkipAd",               118);
                put("EnlageVideo",          119);
                put("SlideVideo",           120);
                put("ToggleSubtitle",       122);
                put("ToggleSpeed",          123);
            }};

    /**
     * Player accessor taken from the player fragment in initializeFragments; dispatchKeyEvent and
     * mAdvertisingInfo read it and treat null as "no player yet".
     */
    private MoviePlayerAccessorInterface mMoviePlayerAccessor;
    private AdClientInterface mAdClient;
    private CompanionAdsControllerInterface mCompanionAdsController;

    /**
     * Set by onActivityResult when the click-through browser returns cancelled, and cleared again
     * in onResume and onStop.
     */
    private boolean mIsRestarting = false;
    private boolean isPaused = false;
    private Context mContext;
    /**
     * Main-thread handler: it carries the deferred finish request and the posted
     * initializeFragments run, and onOperate obtains from it the Message objects it passes to the
     * player fragment.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * Weak references to every fragment attached to this activity, collected in onAttachFragment
     * so recycleFragments can remove them before a new playback is built. Being weak, they do not
     * keep a fragment alive after the framework drops it.
     */
    private List<WeakReference<Fragment>> mAttachedFragment = new ArrayList<>();
    private MoviePlayerParam mMoviePlayerParam;
    private PlayerStartParam mPlayerStartParam;
    private OverlayWebViewFragment mOverlayWebViewFragment = null;
    private MoviePlayerFragment mMoviePlayerFragment = null;
    private MoviePlayerExternalViewFragment mMoviePlayerExternalViewFragment = null;
    private GoogleServiceAdvertisingInfo mGoogleServiceAdvertisingInfo = null;
    /**
     * When true, isOverlayWebViewAvailable ignores a playing ad and may allow the overlay during
     * ads.
     */
    private boolean allowShowingOverlayWithAd = false;

    private ProgressBar mActivityProgressBar;
    private AnalyticsGA mAnalyticsGA;
    private OverlayWebViewParam mOverlayWebViewParam;
    /**
     * Handles the playback of already-downloaded files and serves as the listener for its alert
     * dialogs through getAlertDialogFragmentLister; onDestroy sets it to null.
     */
    private PreparationDownloadPlayback mPreparationDownloadPlayback = new PreparationDownloadPlayback(null, this, this);

    /**
     * Message.what for the deferred finish; finish() sends it, handleMessage acts on it and
     * isFinishing() looks for it in the queue.
     */
    private static final int WHAT_FINISH_ACTIVITY = 1;

    /**
     * Holds the activity through WeakReferenceHandler and forwards each message it is given,
     * together with the activity instance, to the activity's handleMessage.
     */
    private static class MyHandler extends WeakReferenceHandler<MovieActivity> {
        public MyHandler(MovieActivity activity) {
            super(activity);
        }
        @Override
        protected void handleMessage(Message msg, MovieActivity instance) {
            instance.handleMessage(msg);
        }
    }

    /**
     * Loader ID for the advertising-ID lookup, shared by restartLoader and by destroyLoader in
     * onLoadFinished so they address the same loader.
     */
    private static final int LOADER_ID_ADVERTISING_INFO_LOADER = 500;
    private static final int LOADER_ID_REMOTE_ENV_LOADER = 1;

    /**
     * Entry point of the start-up chain: it reads the start parameters, loads the gesture
     * bindings, stops the background controller, optionally updates Play services and sets up
     * Cast, and then hands over to onCreateInner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "UlizaPlayer_Android Version=2.16.0");
        Log.enter(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        //画面遷移アニメーションは無しとする
        overridePendingTransition(0, 0);

        Log.d(TAG, "DeviceInfo DISPLAY=" + Build.DISPLAY);
        Log.d(TAG, "DeviceInfo MANUFACTURER=" + Build.MANUFACTURER);
        Log.d(TAG, "DeviceInfo MODEL=" + Build.MODEL);
        Log.d(TAG, "DeviceInfo VERSION.RELEASE=" + Build.VERSION.RELEASE);

        mContext = this;

        if (getIntent() != null) {
            Log.d(TAG, "onCreate : intent=" + getIntent());
        }

        // Intentから再生に必要なパラメータ群（PlayerStartParam）を取得
        mPlayerStartParam = loadAppStartParamFromIntent(getIntent());
        // Without start parameters there is nothing to play, so the activity finishes and returns
        // before any service, Cast or loader work starts.
        if (mPlayerStartParam == null) {
            Log.e(TAG, "Could not obtain start param from intent");
            finish();
            return;
        }

        // The binding table is filled here, synchronously, so it is complete before any fragment
        // exists to report a gesture.
        loadActionBind(this);

        // The background controller notification and service are stopped because this activity now
        // owns playback in the foreground.
        BGControllerService.forceHideNotification(mContext);
        BGControllerService.finishBGControllerService(this);

        // Only when Cast is allowed does the code check Google Play services, since Cast depends
        // on them.
        if (RemoteEnv.isAllowGoogleCast(mContext)) {
            boolean updating = GooglePlayUtil.updateGooglePlayServices(this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.enter(TAG, "onCancel");
                    onCreateInner();
                }
            }, true);
            // While an update dialog is shown, start-up pauses and resumes in the dialog's
            // onCancel listener. That path calls onCreateInner directly and does not reach the
            // CastManager initialization below.
            if (updating) {
                // 初期化はダイアログのキャンセル時に行う
                return;
            }
        }

        // Google Cast を利用可能な環境のみ、イニシャライズを行う
        if (CastManager.isCastAvailable(mContext)) {
            CastManager.getInstance().initialize(this, RemoteEnv.getCastAppId());
        }

        // Every path to playback goes through onCreateInner, either from here or from the update
        // dialog's cancel listener.
        onCreateInner();
    }

    /**
     * Second half of start-up: it syncs cookies, creates the tap detector and resets the session,
     * then starts the advertising-ID loader or, when that ID is not allowed, goes straight to
     * loadRemoteEnv. The loader callback in turn calls loadRemoteEnv, so both branches end in the
     * same place.
     */
    private void onCreateInner() {
        Log.enter(TAG, "onCreateInner");
        // CookieSyncManager.createInstance has to run before the cookie manager is used, which
        // WebApiHelper.restoreSessionIdInCookie does later in handleEnvironment.
        CookieSyncManager.createInstance(mContext).sync();

        // The detector sends single taps to onSingleTapUp through gestureListener.
        gestureDetector = new GestureDetector(mContext, gestureListener);
        //　CDNやAPIHostへのセッション管理をクリアする
        SessionIdManager.clear();

        //　GoogleServiceのライブラリを使用して AdvertisingInfo を取得する
        if (RemoteEnv.isAllowAdvertisingId()) {
            // restartLoader, unlike initLoader, throws away any earlier loader with this ID, so
            // each start (and each onNewIntent) runs a fresh lookup and delivers a new
            // onLoadFinished.
            getSupportLoaderManager().restartLoader(LOADER_ID_ADVERTISING_INFO_LOADER, null, mAdvertisingInfoLoaderCb);
        } else {
            // AdvertisingInfo を取得しない場合は、即時に main を実行する
            loadRemoteEnv();
        }
    }

    /**
     * Removes every fragment still referenced in mAttachedFragment in one transaction and clears
     * the list. handleEnvironment calls this before building a new player when a new intent
     * arrives while one already exists.
     */
    protected void recycleFragments() {
        Log.enter(TAG, "recycleFragments", "");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        for (WeakReference<Fragment> ref : mAttachedFragment) {
            Fragment fragment = ref.get();
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }
        }
        mAttachedFragment.clear();
        // commit() only schedules the removal; handleEnvironment therefore posts
        // initializeFragments to run afterwards instead of calling it right away.
        fragmentTransaction.commit();
    }

    /**
     * Builds the playback UI: it fixes orientation, picks a layout, wires the player fragment from
     * that layout, adds the ad-client and companion-ad fragments in one transaction, then starts
     * the player and the overlay page. mMoviePlayerParam must already be built by
     * handleEnvironment.
     */
    private void initializeFragments() {
        Log.enter(TAG, "initializeFragments", "");
        if (mPlayerStartParam == null) {
            finish();
            return;
        }
        // Stops when a finish is already pending (see isFinishing), so no UI is built for an
        // activity that is about to close.
        if (isFinishing()) {
            return;
        }

        // Requested orientation must be set before initializing video player fragment.
        if (isPanorama()) {
            // Panorama playback is locked to landscape; every other playback follows the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Decide layout for video player and its relatives
        // (1) Landscape (2) Portrait (3) VR
        if (TextUtils.isEmpty(mMoviePlayerParam.getExternalViewStartParam()) || Util.isAndroidTv(mContext)) {
            // Landscape only
            setContentView(R.layout.activity_movie);

        } else if (mMoviePlayerParam != null && mMoviePlayerParam.getPanoramaParam() != null) {
            // VR
            setContentView(R.layout.activity_movie);

        } else {
            // Portrait and Landscape
            setContentView(R.layout.movie_inline);

            // Only the inline layout has the external view container; in the other two layouts
            // mMoviePlayerExternalViewFragment keeps its previous value.
            mMoviePlayerExternalViewFragment = (MoviePlayerExternalViewFragment) fragmentManager.findFragmentById(R.id.frame_external_view_fragment);

            // The inline player gets a 16:9 height from the display width; see
            // calculateFragmentSizeFromDisplay for a worked value.
            calculateFragmentSizeFromDisplay();

        }

        // The player fragment comes from the layout just set, not from the transaction, so
        // setContentView must have run first.
        mMoviePlayerFragment = (MoviePlayerFragment) fragmentManager.findFragmentById(R.id.frame_movie_player_fragment);
        mMoviePlayerAccessor = mMoviePlayerFragment.getVideoAccessor();
        // isFirstPlayback writes a preference the first time it runs, so it is read once here and
        // the same value goes to both the player and the overlay.
        boolean isFirstPlayback = isFirstPlayback();
        mMoviePlayerFragment.setIsFirstPlayback(isFirstPlayback);
        mMoviePlayerFragment.setMovieControllerListener(mMovieControllerListener);
        mMoviePlayerFragment.setGestureListener(mGestureListener);
        configureSystemBar(getResources().getConfiguration());

        // Keep screen turn on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Prepare OverlayWebView
        mOverlayWebViewParam = OverlayWebViewParam.parseOverlayWebView(mPlayerStartParam.getOverlayWebViewParam());
        // The overlay fragment is looked up only when the parameter gives a non-empty URL, so with
        // no URL mOverlayWebViewFragment stays null and every overlay method returns early.
        if (mOverlayWebViewParam != null && !TextUtils.isEmpty(mOverlayWebViewParam.getUrl())) {
            mOverlayWebViewFragment = (OverlayWebViewFragment) fragmentManager.findFragmentById(R.id.frame_overlaywebview_fragment);
            mOverlayWebViewFragment.setParams(mOverlayWebViewParam, isFirstPlayback);
            // URL の読み込み（loadUrl）はフラグメントのコミット後に行う
        }

        // The ad parameter reaches AdClientFragment as a string under "_param", or as null when
        // the start parameters have none.
        Bundle adClientParam = new Bundle();
        adClientParam.putString("_param",
                (mPlayerStartParam.getAdParam() == null) ? null : mPlayerStartParam.getAdParam().toString());
        AdClientFragment adClientFragment = new AdClientFragment();
        adClientFragment.setArguments(adClientParam);
        // Added with a tag and no container id, so the ad client is a fragment without a view;
        // mAdClient holds it for getAdClient.
        fragmentTransaction.add(adClientFragment, TAG_FRAGMENT_ADS_CLIENT);
        mAdClient = adClientFragment;

        // Create and Register Companion Ad Slots
        if (!isPanorama()) {
            // Panorama playback gets no companion ad controller, so getCompanionAdsController
            // returns null in that mode.
            CompanionAdsControllerFragment companionAdsControllerFragment = new CompanionAdsControllerFragment();
            fragmentTransaction.add(companionAdsControllerFragment, TAG_FRAGMENT_COMPANION_ADS_CONTROLLER);
            mCompanionAdsController = companionAdsControllerFragment;
            Fragment fragment = mMoviePlayerExternalViewFragment;
            // Companion ads go in the external view panel when there is one and playback is
            // inline; otherwise the player fragment itself serves as the slot.
            if (fragment == null || isFullscreenPlayback()) {
                fragment = mMoviePlayerFragment;
            }
            mCompanionAdsController.addCompanionAdSlot((CompanionAdSlotInterface) fragment);
        }
        // The player's initializeOutside and the overlay's loadUrl run only after this commit, so
        // the ad-client and companion fragments are already queued when the player starts.
        fragmentTransaction.commit();
        mMoviePlayerFragment.initializeOutside();

        if (mOverlayWebViewParam != null && !TextUtils.isEmpty(mOverlayWebViewParam.getUrl())) {
            mOverlayWebViewFragment.loadUrl();
        }
    }

    /**
     * Flag to represent whether this app is playing Panoramic Movie or not.
     */
    public boolean isPanorama() {
        // Panorama needs both a panorama parameter and API level 19 (KitKat) or higher; on older
        // devices the same intent plays as normal video.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mPlayerStartParam.getPanoramaParam() != null);
    }

    public MoviePlayerParam getMoviePlayerParam() {
        return mMoviePlayerParam;
    }

    /**
     * Turns the intent's data URI into a PlayerStartParam. It returns null when there is no data
     * (after setting GENERAL_ERROR and finishing) and when the task was relaunched from recents.
     */
    private PlayerStartParam loadAppStartParamFromIntent(Intent intent) {
        if (intent == null || intent.getData() == null) {
            setResult(ACTIVITY_RESULT_GENERAL_ERROR);
            finish();
            return null;
        }
        Log.d(TAG, "intent: " + intent);

        // When Android relaunches the task from recents, the old intent is delivered again;
        // replaying it is skipped.
        if (intent != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            // 履歴から起動された場合は再生せず、設定されたホームページを開く
            String cordovaUrl = RemoteEnv.getHomePageUrl();
            String cordovaUrlScheme = RemoteEnv.getLaunchUriScheme();
            if (!TextUtils.isEmpty(cordovaUrl) && !TextUtils.isEmpty(cordovaUrlScheme)) {
                Uri uri = Uri.parse(cordovaUrlScheme + "+" + cordovaUrl);
                Intent pageIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(pageIntent);
            }
        } else {
            return new PlayerStartParam(intent.getData());
        }

        // Returned on the recents path, so the caller treats it as missing parameters and
        // finishes.
        return null;
    }

    /**
     * Runs once the remote environment has loaded. It builds mMoviePlayerParam, restores the
     * session, and then takes one of three routes: download mode (play the stored copy, start a
     * download, or give up), a playback mode (build or rebuild the player), or any other mode
     * (finish with GENERAL_ERROR).
     */
    private void handleEnvironment() {
        mMoviePlayerParam = MoviePlayerParam.Builder.buildFromAppStartParam(mPlayerStartParam);

        // The session ID is also written into the cookie store when present, so the web requests
        // that follow carry the same session.
        SessionIdManager.setSessionId(mPlayerStartParam.getSid());
        if (!TextUtils.isEmpty(mPlayerStartParam.getSid())) {
            WebApiHelper.restoreSessionIdInCookie(this, mPlayerStartParam.getSid());
        }

        if (mPlayerStartParam.getMode() == PlayerStartParam.Mode.DOWNLOAD ||
                mPlayerStartParam.isPlaybackMode()) {
            if (mPlayerStartParam.getMode() == PlayerStartParam.Mode.DOWNLOAD) {
                // Download mode needs both a video ID and an asset path; without either, the
                // activity finishes with ACTIVITY_RESULT_UNKNOWN.
                if (TextUtils.isEmpty(mPlayerStartParam.getVideoId()) || TextUtils.isEmpty(mPlayerStartParam.getAssetPath())) {
                    Log.d(TAG, "Failed to start download due to illegal params: "
                            + "wvstreamid=" + mPlayerStartParam.getVideoId()
                            + ", assetpath=" + mPlayerStartParam.getAssetPath()
                    );
                    finishOnDownload(ACTIVITY_RESULT_UNKNOWN);
                } else {
                    // An entry in the download database whose videoId matches this video means the
                    // video is already on the device, so the stored file is played instead of
                    // downloading it again.
                    DownloadDatabaseUtil.DownloadingDatabaseData downloadedData = getDownloadedData(DownloadDatabaseUtil.getDownlodedData(mContext), mPlayerStartParam.getVideoId());

                    if(downloadedData != null){
                        // ダウンロード済み動画の再生
                        String videoId = downloadedData.videoId;
                        String fileName = downloadedData.fileName;
                        String title = downloadedData.title;
                        startDownloaded(videoId, fileName, title);
                    } else {
                        // Intent with the attempt-download action and the same data URI, passed to
                        // MainActivity2 once a download has started.
                        String attemptDownload = ResourceUtils.getString(mContext,"ulizaplayer.intent.ACTION_ATTEMPT_DOWNLOAD");
                        Intent intent = new Intent(attemptDownload, getIntent().getData());

                        int checkDownload;
                        // An IllegalStateException from checkDownload ends the attempt with
                        // ACTIVITY_RESULT_UNKNOWN instead of crashing.
                        try {
                            // ダウンロード可能か判断
                            checkDownload = DownloadService.checkDownload(mContext, getIntent().getData());
                        } catch (IllegalStateException e) {
                            finishOnDownload(ACTIVITY_RESULT_UNKNOWN);
                            return;
                        }
                        // Zero from checkDownload means a download may start. The service starts
                        // either way, but the activity switches to MainActivity2 and finishes only
                        // when no player is on screen.
                        if (checkDownload == 0) {
                            // ダウンロード可能 => ダウンロードを開始する
                            DownloadService.startDownloadService(mContext, getIntent().getData());

                            if (mMoviePlayerFragment == null) {
                                MainActivity2.startActivityWithPrivateAction(this, intent);
                                finishOnDownload(ACTIVITY_RESULT_START_DOWNLOAD);
                            }
                        } else {
                            // Any non-zero result finishes with START_DOWNLOAD; only the value 5
                            // also shows the already-downloaded toast.
                            if (checkDownload == 5) {
                                // ダウンロード済み
                                Toast.makeText(mContext,
                                        R.string.msg_already_downloaded_movie, Toast.LENGTH_LONG).show();
                            }
                            finishOnDownload(ACTIVITY_RESULT_START_DOWNLOAD);
                        }
                    }
                }
            } else {
                // Play VOD or Live
                if (mMoviePlayerFragment != null) {
                    // A player from an earlier intent exists, so its fragments are removed and a
                    // blank view is set. initializeFragments is posted so it runs after the
                    // scheduled removal, instead of inflating the same fragment ids while the old
                    // fragments are still attached.
                    recycleFragments();
                    setContentView(new View(this));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initializeFragments();
                        }
                    });
                } else {
                    initializeFragments();
                }
            }

        } else {
            // A mode that is neither download nor playback ends the activity with GENERAL_ERROR.
            setResult(ACTIVITY_RESULT_GENERAL_ERROR);
            finish();
        }
    }

    /**
     * Scans the download map for an entry whose videoId equals urlId and returns the first hit in
     * HashMap iteration order, or null if the map is null, empty or has no match. With duplicate
     * video IDs, which entry comes back is not defined.
     */
    private DownloadDatabaseUtil.DownloadingDatabaseData getDownloadedData(HashMap<Integer, Object> downloadedData, String urlId) {
        if (downloadedData != null && !downloadedData.isEmpty()) {
            for (Integer id : downloadedData.keySet()) {
                DownloadDatabaseUtil.DownloadingDatabaseData data = (DownloadDatabaseUtil.DownloadingDatabaseData) downloadedData.get(id);
                if(urlId.equals(data.videoId)){
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * When the player reports expiration, the activity closes without setting a result code.
     */
    @Override
    public void onExpiration(int eventCode, long remainTime) {
        Log.enter(TAG, "onExpiration");
        finish();
    }

    /**
     * Alert dialogs opened by the download playback helper send their button events back to that
     * helper through this listener.
     */
    @Override
    public AlertDialogFragment.Listener getAlertDialogFragmentLister() {
        return mPreparationDownloadPlayback;
    }

    /**
     * The stored file sits under the app save path, for example save path "/s" and file "v.mp4"
     * give "/s/v.mp4"; the helper then prepares playback from that file.
     */
    private void startDownloaded(String videoId, String fileName, String title) {
        String filePath = AppSettings.getSavePath() + "/" + fileName;
        mPreparationDownloadPlayback.prepareDownloadPlayback(PreparationDownloadPlayback.RequestType.Intent, videoId, filePath, title,
                0, 0L);
    }

    /**
     * Fills mActionsByStatus from the local "action_bind" JSON, whose keys name one or more player
     * statuses and whose values map gesture names to action names. A missing file leaves the table
     * empty, and onOperate then ignores every gesture.
     */
    public void loadActionBind(Context context) {
        Log.enter(TAG, "loadActionBind");
        JSONObject actionBind = ResourceUtils.loadJsonObjFromLocal(context, "action_bind");
        if (actionBind == null) {
            return;
        }
        Iterator<String> keys = actionBind.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key may list several player statuses separated by "|"
            String statuses = "|" + key + "|";
            // The key is wrapped in bars so only whole names match: the key "Main|Ad" becomes
            // "|Main|Ad|" and fills both Main and Ad, while a key such as "MainTV" matches
            // neither.
            if (statuses.contains("|Main|")) {
                SparseIntArray actions = parse((JSONObject) actionBind.opt(key), "Main");
                // When several keys name the same status, the one iterated last replaces the
                // earlier bindings.
                mActionsByStatus.put("Main", actions);
            }
            if (statuses.contains("|Live|")) {
                SparseIntArray actions = parse((JSONObject) actionBind.opt(key), "Live");
                mActionsByStatus.put("Live", actions);
            }
            if (statuses.contains("|Panorama|")) {
                SparseIntArray actions = parse((JSONObject) actionBind.opt(key), "Panorama");
                mActionsByStatus.put("Panorama", actions);
            }
            if (statuses.contains("|Ad|")) {
                SparseIntArray actions = parse((JSONObject) actionBind.opt(key), "Ad");
                mActionsByStatus.put("Ad", actions);
            }
        }
    }

    /**
     * Maps gesture operations to player actions for one player status.
     */
    private SparseIntArray parse(JSONObject bindings, String playerStatus) {
        Log.enter(TAG, "parse", "playerStatus=" + playerStatus);
        // A key whose value is not a JSON object arrives here as null, and a null table is stored
        // for that status.
        if (bindings == null) {
            return null;
        }
        // The capacity is only a size hint; entries are added one by one below.
        SparseIntArray actions = new SparseIntArray(bindings.length());
        actions.clear();
        Iterator<String> operationNames = bindings.keys();
        while (operationNames.hasNext()) {
            String operationName = operationNames.next();
            // An operation whose value is absent gets "Default", which is not a key of
            // mActionMapGesture, so it is skipped just like any unknown action name.
            String actionName = bindings.optString(operationName, "Default");
            Integer action = mActionMapGesture.get(actionName);
            if (action == null) {
                continue;
            }
            // Operation names not known to GestureHandler are dropped, so the table holds only
            // pairs where both sides resolved.
            Integer operation = GestureHandler.mOperationMap.get(operationName);
            if (operation != null) {
                actions.put(operation, action);
            }
        }
        return actions;
    }

    /**
     * Ends the activity with resultCode only when no player fragment exists. A download started
     * from a running player leaves playback on screen, and the code is not set.
     */
    private void finishOnDownload(int resultCode) {
        Log.enter(TAG, "finishOnDownload");
        if (mMoviePlayerFragment != null) {
            return;
        }
        setResult(resultCode);
        finish();
    }

    /**
     * Handles a new play request on the running activity. It keeps the current playback if the
     * intent has no data, otherwise replaces the start parameters and reruns the loader or
     * remote-environment chain; handleEnvironment then rebuilds the fragments.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.enter(TAG, "onNewIntent", "");
        // The advertising info is cleared so the new playback does not use the previous lookup; it
        // stays null until the loader delivers again.
        mGoogleServiceAdvertisingInfo = null;
        super.onNewIntent(intent);
        if (intent != null) {
            Log.d(TAG, "onNewIntent : intent=" + intent);
        }
        // An intent without a data URI is ignored and the current playback goes on.
        if (intent == null || intent.getData() == null) {
            Log.d(TAG, "Intent is empty");
            return;
        }
        setIntent(intent);
        // The session is cleared here and then set from the new parameters, so the previous
        // playback's session ID does not carry over.
        mPlayerStartParam = loadAppStartParamFromIntent(getIntent());
        SessionIdManager.clear();
        if (mPlayerStartParam == null) {
            finish();
            return;
        }
        SessionIdManager.getInstance();
        SessionIdManager.setSessionId(mPlayerStartParam.getSid());
        // Same branching as onCreateInner: a fresh advertising-ID lookup when allowed, otherwise
        // straight to the remote environment.
        if (RemoteEnv.isAllowAdvertisingId()) {
            getSupportLoaderManager().restartLoader(LOADER_ID_ADVERTISING_INFO_LOADER, null, mAdvertisingInfoLoaderCb);
        } else {
            loadRemoteEnv();
        }
    }

    /**
     * Created in onCreateInner; until then it is null.
     */
    private GestureDetector gestureDetector;

    /**
     * Sends single taps to onSingleTapUp, which may show a hidden overlay.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return MovieActivity.this.onSingleTapUp(event);
        }
    };

    private UlizaPlayerInterface.MovieControllerListener mMovieControllerListener = new UlizaPlayerInterface.MovieControllerListener() {
        @Override
        public boolean onClick(int id) {
            return false;
        }
    };

    /**
     * Gesture bindings per player status ("Main", "Live", "Panorama", "Ad"), filled by
     * loadActionBind and read by mGestureListener. It is created as the instance is built, so it
     * exists before onCreate calls loadActionBind.
     */
    private HashMap<String, SparseIntArray> mActionsByStatus =
            new HashMap<String, SparseIntArray>(4);

    /**
     * Turns a gesture reported by the player into a message for the player fragment. It returns
     * true only when a message was sent, so the caller can fall back to its own handling.
     */
    private UlizaPlayerInterface.GestureListener mGestureListener = new UlizaPlayerInterface.GestureListener() {

        @Override
        public boolean onOperate(int operation, Object object, String playerStatus) {
            // Unknown statuses fall back to the Main table; with no Main table either, the gesture
            // goes unhandled.
            SparseIntArray actions = mActionsByStatus.get(playerStatus);
            if (actions == null) {
                if ((actions = mActionsByStatus.get("Main")) == null) {
                    return false;
                }
                Log.d(TAG, "Fallback to Main.");
            }
            // Zero means "no binding", since every value in mActionMapGesture is 100 or more and
            // cannot collide with it.
            int DEF_ACTION = 0;
            int action = actions.get(operation, DEF_ACTION);

            if (action == DEF_ACTION) {
                Log.w(TAG, "action == " + DEF_ACTION);
                return false;
            }

            Handler handler = mHandler;
            final HashMap map = new HashMap();
            map.put("operation", operation);
            map.put("object", object);
            // For the remote center key the bound action does not go out as the message code. It
            // travels inside the map as "originalAction" under WHAT_FIX, and the player fragment
            // decides what to do with it.
            if (operation == UlizaPlayerInterface.REMOTE_CENTER) {
                map.put("originalAction", action);
                Message message = handler.obtainMessage(UlizaPlayerInterface.WHAT_FIX, 0, 0, map);
                mMoviePlayerFragment.sendMessage(message);
                return true;
            } else if (action == UlizaPlayerInterface.WHAT_NONE) {
                return false;
            } else {
                // The bound action becomes Message.what, and the map carries the operation and its
                // object along to the player fragment.
                Message message = handler.obtainMessage(action, 0, 0, map);
                mMoviePlayerFragment.sendMessage(message);
                return true;
            }
        }
    };

    /**
     * Shows OverlayWebView on a single tap while it is hidden.
     */
    protected boolean onSingleTapUp(MotionEvent event) {
        // Consumes the tap only when there is an overlay view that is currently not visible;
        // otherwise the tap goes on to other handlers.
        if (mOverlayWebViewFragment != null
                && mOverlayWebViewFragment.getView() != null
                && mOverlayWebViewFragment.getView().getVisibility() != View.VISIBLE) {
            toggleOverlayWebViewVisibility(true);
            return true;
        }
        return false;
    }

    /**
     * Passes key events to the movie player first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.enter(TAG, "dispatchKeyEvent", "event=" + event);
        // The player accessor gets the key first and can consume it; keys it does not consume go
        // through normal activity dispatch.
        MoviePlayerAccessorInterface accessor = mMoviePlayerAccessor;
        if (accessor != null && accessor.dispatchKeyEvent(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Every attached fragment is recorded, including ones declared in layouts and ones added by
     * tag, so recycleFragments can remove them all.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.enter(TAG, "onAttachFragment", "fragment=" + fragment);
        mAttachedFragment.add(new WeakReference(fragment));
    }

    /**
     * アプリの再起動
     * Activityの終了時、起動時には呼ばれない
     */
    @Override
    protected void onRestart() {
        Log.enter(TAG, "onRestart", "");
        super.onRestart();

        // The player fragment is notified whenever the activity comes back from being stopped, and
        // again in onStop.
        if (mMoviePlayerFragment != null) {
            mMoviePlayerFragment.appStatusChanged();
        }
    }

    @Override
    protected void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();
    }

    /**
     * アプリの再開
     */
    @Override
    protected void onResume() {
        // Each time the activity returns to the foreground, an overlay left visible is hidden
        // again if the device is in portrait during inline playback.
        Log.enter(TAG, "onResume", "isRestarting=" + mIsRestarting);
        super.onResume();
        isPaused = false;

        mIsRestarting = false;

        // Hide overlay WebView in portrait while inline playback.
        if ((mPlayerStartParam != null) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Fullscreen playback keeps the overlay in portrait; only inline playback hides it.
            if (isShowingOverlayWebView() && !isFullscreenPlayback()) {
                toggleOverlayWebViewVisibility(false);
            }
        }
    }

    /**
     * アプリのPause
     */
    @Override
    protected void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
        mIsRestarting = false;
        // Removing all messages also drops a pending WHAT_FINISH_ACTIVITY and a posted
        // initializeFragments, so neither of them runs after the activity has stopped.
        mHandler.removeCallbacksAndMessages(null);

        if (mMoviePlayerFragment != null) {
            mMoviePlayerFragment.appStatusChanged();
        }
    }

    @Override
    protected void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        // Drops the advertising info and the download helper, releases Cast unless the application
        // is an UlizaPlayerApplication, and cancels a remote-environment load still running.
        mGoogleServiceAdvertisingInfo = null;
        mPreparationDownloadPlayback = null;
        if (!(this.getApplication() instanceof UlizaPlayerApplication) &&
                CastManager.isCastAvailable(this)) {
            CastManager.getInstance().release();
        }
        // Cancelling here keeps a late load result from reaching handleEnvironment on a destroyed
        // activity.
        RemoteEnv.getInstance().cancelLoad();

        if (Log.FILE_OUTPUT == 1) {
            // ファイル出力が有効(=1)の場合は、Destroyで無効にする
            Log.enableFileOut(false);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.enter(TAG, "onWindowFocusChanged","hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Shows or hides OverlayWebView.
     */
    private void toggleOverlayWebViewVisibility(boolean show) {

        // Nothing happens without an overlay fragment, which covers both a start without an
        // overlay URL and an overlay dropped after a connection error.
        if (mOverlayWebViewFragment == null) {
            return;
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // The fragment is found again by id because the view may not exist yet (or any more), and
        // a null view is skipped.
        Fragment webViewFragment = fragmentManager.findFragmentById(R.id.frame_overlaywebview_fragment);
        if (webViewFragment == null || webViewFragment.getView() == null) {
            return;
        }

        if (show) {
            webViewFragment.getView().setVisibility(View.VISIBLE);
        } else {
            webViewFragment.getView().setVisibility(View.GONE);
            // Hiding the overlay also hides the movie controller, except while an ad is playing.
            if (mMoviePlayerFragment != null && !mMoviePlayerFragment.getVideoAccessor().isPlayingAdvertise()) {
                mMoviePlayerFragment.hideMovieController();
            }
        }
    }

    /**
     * Advertising details the ad client asks for: the ad's asset URL and position (only while an
     * ad plays) and an advertising ID picked by priority.
     */
    private final IAdvertisingInfo mAdvertisingInfo = new IAdvertisingInfo() {
        // Cache for the ID stored in preferences, so SharedPreferences are read at most once for
        // each activity instance.
        String mLocalGeneratedId;
        /**
         * Returns the url of the ad video while an ad is playing.
         */
        @Override
        public String getAdvertiseAssetUrl() {
            Log.enter(TAG, "getAdvertiseAssetUrl","");
            if (mMoviePlayerAccessor == null) {
                return null;
            }
            if (!mMoviePlayerAccessor.isPlayingAdvertise()) {
                return null;
            }
            return mMoviePlayerAccessor.getAssetUrl();
        }

        // Returns zero when there is no player or no ad is playing, so the ad client never reads
        // the position of the main video.
        @Override
        public int getAdvertiseVideoPosition() {
            if (mMoviePlayerAccessor == null) {
                return 0 ;
            }
            if (!mMoviePlayerAccessor.isPlayingAdvertise()) {
                return 0;
            }
            return mMoviePlayerAccessor.getCurrentPosition();
        }

        @Override
        public int getLastError() {
            Log.enter(TAG, "getLastError","");
            return 0;
        }

        /**
         * Returns the device id if given, otherwise IFA provided by google play services
         * if limit tracking is disabled, otherwise a locally generated id.
         */
        @Override
        public String getAdvertisingId() {
            // Priority order: a device ID from the start parameters wins; then, if the advertising
            // ID is allowed, the Play services ID; otherwise the stored local ID.
            Log.enter(TAG, "getAdvertisingId","");
            // 優先度: A.デバイスID > B.Advertisers ID(IFA) > C.Generated ID(ダミーID)

            // A.Device ID
            String deviceId = mPlayerStartParam.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
            // B. Advertisers ID(IFA)
            if (RemoteEnv.isAllowAdvertisingId()) {
                // Returns null while the loader has not delivered yet, and also after onNewIntent
                // cleared the earlier result.
                if (mGoogleServiceAdvertisingInfo == null) {
                    return null;
                }
                if (mGoogleServiceAdvertisingInfo.isLimitAdTrackingEnabled()) {
                    // 広告の追尾を許可しない場合は当然NULLを返す
                    return null;
                } else {
                    return mGoogleServiceAdvertisingInfo.getAdvertisingId();
                }
            } else {
                // C.ランダムID
                // 端末内で生成して保存したIDを使う
                if (TextUtils.isEmpty(mLocalGeneratedId)) {
                    // Used when the advertising ID is not allowed: the same local ID comes back on
                    // every launch until app data is cleared.
                    mLocalGeneratedId = syncLocalGeneratedId(mContext);
                }
                return mLocalGeneratedId;
            }
        }
    };

    @Override
    public AdClientInterface getAdClient() {
        Log.enter(TAG, "getAdClient","");
        return mAdClient;
    }

    @Override
    public CompanionAdsControllerInterface getCompanionAdsController() {
        Log.enter(TAG, "getCompanionAdsController","");
        return mCompanionAdsController;
    }

    @Override
    public IAdvertisingInfo getAdvertisingInfo() {
        Log.enter(TAG, "getAdvertisingInfo","");
        return mAdvertisingInfo;
    }

    /**
     * Only the inline layout's external view fragment has a companion ad view; in fullscreen and
     * VR layouts this returns null.
     */
    @Override
    public ViewGroup getCompanionAdView() {
        Log.enter(TAG, "getCompanionAdView","");
        return (mMoviePlayerExternalViewFragment != null) ? mMoviePlayerExternalViewFragment.getCompanionAdView() : null;
    }

    private static final String LOCAL_GENERATED_ADVERTISING_ID = "local_generated_advertising_id";
    /**
     * Reads a random UUID from default preferences, creating and storing one on first use. Being
     * static and synchronized, two callers in the process cannot both create an ID.
     */
    public static synchronized String syncLocalGeneratedId(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String localGeneratedAdvertisingId = sharedPref.getString(LOCAL_GENERATED_ADVERTISING_ID, "");
        if (TextUtils.isEmpty(localGeneratedAdvertisingId)) {
            localGeneratedAdvertisingId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(LOCAL_GENERATED_ADVERTISING_ID, localGeneratedAdvertisingId);
            // commit() writes synchronously, so the ID is on disk before it is returned.
            editor.commit();
        }
        return localGeneratedAdvertisingId;
    }

    /**
     * Callbacks for the advertising-ID loader; delivery of a result moves start-up on to
     * loadRemoteEnv.
     */
    private LoaderManager.LoaderCallbacks<GoogleServiceAdvertisingInfo> mAdvertisingInfoLoaderCb =
            new LoaderManager.LoaderCallbacks<GoogleServiceAdvertisingInfo>() {
                @Override
                public Loader<GoogleServiceAdvertisingInfo> onCreateLoader(int id, Bundle bundle) {
                    Log.enter(TAG, "onCreateLoader", "Loader<GoogleServiceAdvertisingInfo>");
                    return new AdvertisingInfoLoader(mContext);
                }
                @Override
                public void onLoadFinished(Loader<GoogleServiceAdvertisingInfo> loader, GoogleServiceAdvertisingInfo data) {
                    Log.enter(TAG, "onLoadFinished", "Loader<GoogleServiceAdvertisingInfo>");
                    // The loader is destroyed first so a retained loader cannot deliver the same
                    // result again, which would start a second remote-environment load and rebuild
                    // the fragments once more.
                    getSupportLoaderManager().destroyLoader(LOADER_ID_ADVERTISING_INFO_LOADER);
                    // A null result is stored as is, and getAdvertisingId then returns null.
                    mGoogleServiceAdvertisingInfo = data;
                    loadRemoteEnv();
                }
                @Override
                public void onLoaderReset(Loader<GoogleServiceAdvertisingInfo> loader) {
                    Log.enter(TAG, "onLoaderReset", "Loader<GoogleServiceAdvertisingInfo>");
                }
            };

    /**
     * Loads the remote environment for the current start parameters. On completion it stops if a
     * finish is pending, turns HTTP 401 into a session-renewal attempt, and otherwise continues
     * with handleEnvironment, whatever the status or exception.
     */
    protected void loadRemoteEnv() {
        Log.enter(TAG, "loadRemoteEnv");
        RemoteEnv.getInstance().loadRemoteEnv(mContext, mPlayerStartParam, new RemoteEnv.RemoteEnvListener() {
            @Override
            public void onCompletion(int status, Exception e) {
                Log.enter(TAG, "onCompletion");
                // This check uses the overridden isFinishing, so a finish queued in the handler
                // also prevents fragments from being built.
                if (isFinishing()) {
                    return;
                }
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    handleAuthFailed(true);
                    return;
                }
                handleEnvironment();
            }
        });
    }

    /**
     * The play, pause and seek calls do nothing until initializeFragments has created the player
     * fragment.
     */
    @Override
    public void playPlayback() {
        if (mMoviePlayerFragment == null) return;
        mMoviePlayerFragment.playPlayback();
    }

    @Override
    public void pausePlayback() {
        if (mMoviePlayerFragment == null) return;
        mMoviePlayerFragment.pausePlayback();
    }

    @Override
    public void seekPlayback(int positionMsec) {
        if (mMoviePlayerFragment == null) return;
        mMoviePlayerFragment.seekPlayback(positionMsec);
    }

    /**
     * Stops playback unless an alert is showing.
     */
    @Override
    public void stopPlayback() {
        // A stop request is ignored while the player shows an alert, so the alert stays up.
        if (mMoviePlayerFragment != null && !mMoviePlayerFragment.isAlertShowing()) {
            mMoviePlayerFragment.stopPlayback();
        }
    }

    /**
     * Toggle OverlayWebView visibility.
     */
    @Override
    public void setVisibility(boolean visibleFlg) {
        // A show or hide request from the player is ignored whenever isOverlayWebViewAvailable
        // says no, even one that would hide it.
        if (!isOverlayWebViewAvailable()) {
            return;
        }
        toggleOverlayWebViewVisibility(visibleFlg);
    }

    @Override
    public boolean isShowingOverlayWebView() {
        // The overlay counts as showing only with an existing fragment whose view is VISIBLE; GONE
        // or a missing view counts as hidden.
        return mOverlayWebViewFragment != null && mOverlayWebViewFragment.getView() != null
                && mOverlayWebViewFragment.getView().getVisibility() == View.VISIBLE;
    }

    /**
     * The overlay may be shown only when the page has finished loading, no alert is up, playback
     * is not inline portrait, and no ad is playing (unless allowShowingOverlayWithAd is set). For
     * example, a loaded page during a landscape ad with the flag off gives false.
     */
    @Override
    public boolean isOverlayWebViewAvailable() {
        if (mOverlayWebViewFragment == null) {
            return false;
        }

        boolean isPlayingAdvertise = mMoviePlayerFragment.getVideoAccessor().isPlayingAdvertise();
        if (allowShowingOverlayWithAd) {
            // 広告再生中に Overlay の表示を許可する場合は無視
            isPlayingAdvertise = false;
        }

        boolean isAlertShowing = mMoviePlayerFragment.isAlertShowing();

        boolean isPageLoadedComplete = mOverlayWebViewFragment.isPageLoadedComplete();

        // Inline portrait means a portrait screen and playback that is not fullscreen, in which
        // case the overlay would cover the inline layout.
        boolean isPortraitInline = (mPlayerStartParam != null) &&
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                && !isFullscreenPlayback();

        return !isPlayingAdvertise && !isAlertShowing && !isPortraitInline && isPageLoadedComplete;
    }

    /**
     * Method to control visibility of OverlayWebView from outside of activity.
     */
    @Override
    public void setOverlayWebViewVisibility(boolean show) {
        toggleOverlayWebViewVisibility(show);
    }

    @Override
    public OverlayWebViewJSBuilder getJSBuilder() {
        if (mMoviePlayerFragment == null) return null;
        return mMoviePlayerFragment.getJSBuilder("getplayerinfo");
    }

    /**
     * Flag to control visibility of OverlayWebView from inside the activity.
     */
    @Override
    public boolean getOverlayWebViewVisibility() {
        // True when the parameter's visibility is visible or not set; false for any other value or
        // when there is no overlay parameter.
        return (mOverlayWebViewParam != null)
                ? ((mOverlayWebViewParam.getVisibility() == OverlayWebViewParam.Visibility.visible)
                    ? true
                    : (mOverlayWebViewParam.getVisibility() == null))
                : false;
    }

    /**
     * Loads url in OverlayWebView
     */
    private void loadUrlInOverlayWebView() {
        // Loads the configured URL again in the existing overlay; onReplayPlayback uses it so a
        // replay starts with a fresh page.
        if (mOverlayWebViewParam != null && mOverlayWebViewFragment != null) {
            mOverlayWebViewFragment.loadWebPage(mOverlayWebViewParam.getUrl());
        }
    }

    @Override
    public void onErrorHttpConnection() {
        Log.d(TAG, "onErrorHttpConnection");
        // After a connection error the overlay is hidden and the reference dropped, so every later
        // overlay call treats it as absent for the rest of this playback.
        if (mOverlayWebViewFragment != null && mOverlayWebViewFragment.getView() != null) {
            mOverlayWebViewFragment.getView().setVisibility(View.GONE);
            mOverlayWebViewFragment = null;
        }
    }

    @Override
    public void hideMovieController() {
        // Hides the controller only while it is visible.
        if (mMoviePlayerFragment != null && mMoviePlayerFragment.isMovieControllerVisible()) {
            mMoviePlayerFragment.hideMovieController();
        }
    }

    @Override
    public void setNavVisibility(boolean visible) {
        if (mMoviePlayerFragment == null) return;
        mMoviePlayerFragment.setNavVisibility(visible);
    }

    /**
     * On completion the activity stays open when there is an overlay, a panorama, or the player is
     * in the background. Otherwise it closes with PLAYBACK_COMPLETED, but only for fullscreen
     * playback or when the start parameters ask to close.
     */
    @Override
    public void onCompletePlayback() {
        Log.enter(TAG, "onCompletePlayback", "");
        if (mOverlayWebViewParam != null) {
            return;
        }
        if (isPanorama()) {
            return;
        }
        if (mMoviePlayerFragment != null && mMoviePlayerFragment.isInBackground()) {
            return;
        }
        if (isFullscreenPlayback() || mPlayerStartParam.shouldClosePlayerWhenCompleted()) {
            setResult(ACTIVITY_RESULT_PLAYBACK_COMPLETED);
            finish();
        }
    }

    @Override
    public void onCallbackEvent(OverlayWebViewJSBuilder builder) {
        if (mOverlayWebViewFragment != null) {
            mOverlayWebViewFragment.onCallbackEvent(builder);
        }
    }

    @Override
    public void onPrepare() {
        Log.enter(TAG, "onPrepare");
        // System bar colours are set once the player is prepared, so they fit the current
        // orientation at the start of playback.
        configureSystemBarColor(getResources().getConfiguration());
    }

    @Override
    public void onReplayPlayback() {
        Log.enter(TAG, "onReplayPlayback", "");
        loadUrlInOverlayWebView();
    }

    /**
     * Starts the renew-session action and finishes with UNAUTHORIZED_ERROR only when that activity
     * actually started; otherwise this activity stays open. A false argument does nothing.
     */
    private void handleAuthFailed(boolean isRenewSession) {
        if (isRenewSession) {
            String formatParam = ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
            Intent intent = new Intent(formatParam);
            boolean isStarted = MainActivity2.startActivityWithPrivateAction(mContext, intent);
            if (isStarted) {
                setResult(ACTIVITY_RESULT_UNAUTHORIZED_ERROR);
                finish();
            }
        }
    }

    /**
     * Returns true only the very first time it is called on an install. Only the presence of the
     * preference key matters; its stored value is never read.
     */
    private boolean isFirstPlayback() {
        final String KEY_IS_FIRST_PLAYBACK = getString(R.string.pref_key_is_first_playback);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains(KEY_IS_FIRST_PLAYBACK)) {
            prefs.edit().putBoolean(KEY_IS_FIRST_PLAYBACK, true).apply();
            return true;
        }
        return false;
    }

    /**
     * Finishes the activity through the handler.
     */
    @Override
    public void finish() {
        Log.enter(TAG, "finish", "");
        Log.d(TAG, "WHAT_FINISH_ACTIVITY");

        // The finish is only queued; the real super.finish() runs when the handler processes the
        // message. Calling finish again queues another message, and onStop discards any that are
        // still waiting.
        mHandler.sendEmptyMessage(WHAT_FINISH_ACTIVITY);

    }

    protected void handleMessage(Message msg) {
        if (msg.what ==  WHAT_FINISH_ACTIVITY) {
            Log.enter(TAG, "handleMessage", "WHAT_FINISH_ACTIVITY");

            // The override of finish() above only queues a message; calling super here is what
            // actually ends the activity.
            super.finish();
        }
    }

    /**
     * Whether activity is finished or not.
     * Also true while a finish request is pending in the handler.
     */
    @Override
    public boolean isFinishing() {
        if (super.isFinishing()) {
            return true;
        }
        // A queued finish also counts, so checks made between finish() and handleMessage already
        // see the activity as finishing.
        if (mHandler.hasMessages(WHAT_FINISH_ACTIVITY)) {
            return true;
        }
        return false;
    }

    /**
     * Flag to represent inline playback or fullscreen playback.
     */
    private boolean isFullscreenPlayback() {
        // Decided from the start parameters alone: Android TV, or no external view parameter,
        // means fullscreen. The current view state is covered by isPlayerFullscreenMode.
        if (Util.isAndroidTv(mContext)) {
            // Fullscreen playback only for AndroidTV.
            return true;
        } else if (TextUtils.isEmpty(mPlayerStartParam.getExternalViewStartParam())) {
            // Without url for external view, this app plays video as fullscreen playback.
            return true;
        }
        return false;
    }

    // Whether player is shown fullscreen or not.
    @Override
    public boolean isPlayerFullscreenMode() {
        Log.enter(TAG, "isPlayerFullscreenMode", "");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment exeternalFragment = fragmentManager.findFragmentById(R.id.frame_external_view_fragment);
        // Fullscreen here means the external view panel is missing from the layout (fullscreen and
        // VR layouts) or currently GONE.
        return (exeternalFragment == null) || (exeternalFragment.getView().getVisibility() == View.GONE);
    }

    // Make Player view fullscreen
    @Override
    public void togglePlayerFullscreen(boolean isFullScreen) {
        Log.enter(TAG, "togglePlayerFullscreen", "");
        if (isFullScreen) {
            makePlayerFullscreen();
        } else {
            makePlayerCollapse();
        }
    }

    // Make Playerview fullscreen
    private void makePlayerFullscreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment exeternalFragment = fragmentManager.findFragmentById(R.id.frame_external_view_fragment);
        if (exeternalFragment != null) {
            // The player takes over the whole screen by hiding the external panel and stretching
            // its container both ways; the fullscreen and VR layouts have no panel, so nothing
            // changes there.
            exeternalFragment.getView().setVisibility(View.GONE);

            // Fullscreen
            View playerView = findViewById(R.id.frame_movie_player_fragment);
            ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerView.setLayoutParams(layoutParams);
        }
    }

    // Make Playerview collapse to inline size.
    private void makePlayerCollapse() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment exeternalFragment = fragmentManager.findFragmentById(R.id.frame_external_view_fragment);
        // Collapsing shows the panel again and gives the player back its 16:9 inline height.
        if (exeternalFragment != null) {
            exeternalFragment.getView().setVisibility(View.VISIBLE);

            // Inline
            calculateFragmentSizeFromDisplay();
        }
    }

    // Resize video layout to 16:9 of the display width
    private void calculateFragmentSizeFromDisplay() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        View playerView = findViewById(R.id.frame_movie_player_fragment);
        ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height follows the current display width, for example a width of 1080 gives 1080 * 9
        // / 16 = 607 with integer division; the width stays MATCH_PARENT.
        layoutParams.height = metrics.widthPixels * 9 / 16;
        playerView.setLayoutParams(layoutParams);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);

        // The system bar colours are reapplied after every configuration change because they
        // depend on orientation.
        configureSystemBar(newConfig);
        configureSystemBarColor(newConfig);

        // In Inline, Hide OverlayWebView in portrait.
        if (mPlayerStartParam != null) {
            // Turning to portrait during inline playback hides an overlay that is showing, just as
            // onResume does.
            if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) && (isShowingOverlayWebView())) {
                if (!isFullscreenPlayback()) {
                    toggleOverlayWebViewVisibility(false);
                }
            }
        }

        // Send activity state to web view
        if (mOverlayWebViewFragment != null && mMoviePlayerFragment != null) {
            // The overlay page is told about the change through an "orientationchange" event built
            // by the player.
            OverlayWebViewJSBuilder builder =
                    mMoviePlayerFragment.getJSBuilder("orientationchange");
            mOverlayWebViewFragment.onCallbackEvent(builder);
        }

    }

    private void configureSystemBarColor(Configuration newConfig) {
        Log.enter(TAG, "configureSystemBarColor");
        // Only on API 23 (M) and higher; each orientation other than portrait or landscape keeps
        // the current colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            switch (newConfig.orientation) {
                // Portrait uses solid black bars; landscape uses the landscape_system_bar colour
                // resource.
                case Configuration.ORIENTATION_PORTRAIT:
                    getWindow().setStatusBarColor(Color.BLACK);
                    getWindow().setNavigationBarColor(Color.BLACK);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    int alphaWhite = getResources().getColor(R.color.landscape_system_bar);
                    getWindow().setStatusBarColor(alphaWhite);
                    getWindow().setNavigationBarColor(alphaWhite);
                    break;
            }
        }
    }

    private void configureSystemBar(Configuration newConfig) {
        Log.enter(TAG, "configureSystemBar");
    }

    /**
     * Opens an ad's click-through URL in another app; an empty URL is ignored.
     */
    @Override
    public void openClickThrough(String clickThroughUrl) {
        Log.enter(TAG, "openClickThrough","");
        if (TextUtils.isEmpty(clickThroughUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
        // On API 21 (Lollipop) and higher the browser starts in a new task. A result requested for
        // an activity in a new task comes back at once as RESULT_CANCELED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivityForResult(intent, CODE_OPEN_CLICK_THROUGH_URL);
    }

    /**
     * 遷移先からの戻り時
     *
     * @param requestCode 遷移先からの返り値の受け渡しに用いる任意のコード
     * @param resultCode 遷移先で任意に設定した結果コード
     * @param data 遷移先から戻りに設定したデータ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.enter(TAG, "onActivityResult","requestCode=" + requestCode + ", resultCode=" + resultCode + ", Intent=" + data);
        // A cancelled return from the click-through browser sets mIsRestarting; onResume then logs
        // it and clears it.
        if (requestCode == CODE_OPEN_CLICK_THROUGH_URL) {
            if (resultCode == RESULT_CANCELED) {
                mIsRestarting = true;
            }
        } else if(requestCode == 8811) {
            finish();
        }
    }
}
