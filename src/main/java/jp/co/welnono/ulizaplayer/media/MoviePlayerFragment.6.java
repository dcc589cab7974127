/*
 * Hosts video playback inside a fragment. It picks a player for the current asset (VR, Widevine
 * WVM, or ExoPlayer-based with an optional DRM session manager), wires that player's listeners,
 * and ties its lifetime to the fragment lifecycle. onStart registers broadcast receivers and
 * external-display monitoring. onResume posts a start message to the shared Handler when no player
 * exists. onPause either releases the player or, when background play is allowed, detaches the
 * surface and shows the background controller. A disallowed external display tears the player down
 * and shows an embedded error, and onDestroy releases every helper, receiver and the Handler.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.vr.sdk.widgets.video.VrVideoView;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.UlizaPlayerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.media.exoplayer.MoviePlayerBasedExoPlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.media.movieplayer.WidevineWvmMoviePlayer;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();
    /**
     * Starts true and is cleared in every onPause, so after the first pause it stays false for the
     * rest of this instance.
     */
    private boolean mShouldAutoPlay = true;
    private Context mContext;

    private SurfaceView mSurfaceView;
    private VrVideoView mVrVideoView = null;
    private SurfaceHolder mSurfaceHolder;

    /**
     * Null whenever no playback is active; releasePlayer clears it and initPlayer replaces it, and
     * many lifecycle branches key off this null check.
     */
    private MoviePlayerInterface mPlayer;

    /**
     * Set only in onDetach; while true, onResume will not post a new start message even if no
     * player exists.
     */
    private boolean mPlayerClosing = false;
    private boolean mWaitingReplay = false;

    private MovieThumbnailData mMovieThumbnailData = null;

    private SubtitleHandler mSubtitleHandler;

    private VideoTracker mCurrentMediaTracker;

    private CastManager mCastManager;

    //広告再生用変数：DFPインターフェース
    private AdManagerInterface mAdManager;

    private WidevineController mWvCtrl;
    private Handler mHandler;

    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;

    private MoviePlayerAsset  mContentVideoAsset;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MovieControllerView mMovieControllerView;

    private DrmSessionManager2 mMediaDrmSessionManager = null;
    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    private AudioFocusHelper mAudioFocusHelper;

    private MovieScaler mMovieScaler;
    private AnalyticsGA mAnalyticsGA;

    /** handles screen orientation according the device orientation */
    private OrientationResetHandler mOrientationResetHandler;

    private UlizaPlayerInterface.MovieControllerListener mMovieControllerListenerObserver;

    private BroadcastReceiver controlPlayerReceiver;
    private BroadcastReceiver mLocaleReceiver;
    private BroadcastReceiver mTrackingFailedReceiver;

    /**
     * -1 is a sentinel for "no rate given"; initPlayer replaces it with 1 the first time the rate
     * feature is enabled, e.g. -1 becomes 1 before setPlaybackRate.
     */
    private float currentPlaybackRate = -1.0F;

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
        if (mPlayer == null && !mWaitingReplay &&
                !mHandler.hasMessages(10) &&
                !mHandler.hasMessages(3) &&
                !mHandler.hasMessages(106) &&
                !isPlayerClosing()) {
            mHandler.sendEmptyMessage(10);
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
        mHandler.sendEmptyMessage(5);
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

        mExternalDisplayDetectHandler.startMonitoring();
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

}
