/*
 * Drives playback for a fragment. Messages posted to mHandler are dispatched by handleMessage, and
 * player-control actions pass through a time-based thin-out filter before reaching their handlers.
 * Preparation runs in stages: preparePlayer2 decides whether a HEAD probe of the asset URL is
 * needed, and preparePlayer3 checks activity, alert and surface state before creating the player,
 * re-posting message 3 after one second when the window or surface is not ready. When content and
 * ads finish, the current asset and tracker are reset to the content video so a replay can start
 * over. Probe, preparation and authentication failures all end in performErrorAction with an
 * EmbeddedAlertView parameter, and a showing alert makes isActive false, which blocks further
 * preparation.
 */
package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import androidx.fragment.app.Fragment;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.UlizaPlayerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTrafficFallback;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    /**
     * Default window in milliseconds that thinOut uses for any action with no entry in
     * thinOutDuration; a repeat of the same action within 500 ms of its last accepted occurrence
     * is dropped.
     */
    public static final Long THINOUT_DURATION_DEFAULT = 500L;
    // Actions that are never thinned out
    public static final SparseArray<Long> thinOutDuration = new SparseArray<Long>() {
        {
            // A zero duration makes thinOut return false before any time check, so these codes
            // (dispatched below to movePosition, onScale and onScroll) pass every time instead of
            // being cut to one event per 500 ms.
            put(109, 0L);
            put(110, 0L);
            put(130, 0L);
            put(120, 0L);
        }
    };

    /**
     * Tracker for whichever media is current; reset to mContentVideoTracker once content and ads
     * complete.
     */
    private VideoTracker mCurrentMediaTracker;

    private ContentVideoTracker mContentVideoTracker;

    /**
     * Cleared when content and ads first complete; nothing in this class sets it back to true.
     */
    private boolean mIsFirstPlayback = true;

    private WidevineController mWvCtrl;

    private Context mContext;
    private MoviePlayerParam mMoviePlayerParam;
    /**
     * Asset that preparePlayer3 will load; the HEAD probe callback and the completion path both
     * replace it with mContentVideoAsset.
     */
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MoviePlayerAsset mContentVideoAsset;
    /**
     * Carries the what-codes read by handleMessage; a delayed message 3 is the retry path for
     * preparation.
     */
    private Handler mHandler;

    private SubtitleHandler mSubtitleHandler;

    private SurfaceHolder mSurfaceHolder;

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private UlizaPlayerInterface.GestureListener mGestureListenerObserver;

    /**
     * Set after content and ads complete and the player has been released.
     */
    private boolean mWaitingReplay = false;

    /**
     * Checked first in the HEAD response callback, so a response that arrives after closing has
     * begun changes nothing.
     */
    private boolean mPlayerClosing = false;

    private MoviePlayerInterface mPlayer;

    private AnalyticsGA mAnalyticsGA;

    private EmbeddedAlertView mAlertView;

    private MovieControllerView mMovieControllerView;

    /**
     * When non-null, acquireWvmRights makes the rights loader acquire the token itself instead of
     * passing the secure token.
     */
    private VariantPlaylist mPlayList = null;

    private AdManagerInterface mAdManager;

    private MovieScaler mMovieScaler;
    private WvRightsLoader mWvRightsLoader;
    /**
     * Maps a template id such as "Main" or "Ad" to a table from status code to action code; filled
     * by initDefaultAction and read by getAction.
     */
    private HashMap<String, HashMap<Integer, Integer>> mActionsByStatus = new HashMap(4);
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
        mHandler.removeMessages(3);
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
                mHandler.sendEmptyMessageDelayed(3, 1000);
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
            mHandler.sendEmptyMessageDelayed(3, 1000);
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
        mWvRightsLoader = new WvRightsLoader(mContext, mWvCtrl, param, mWvRightsLoaderCb);
        mWvRightsLoader.startAcquire();
    }

    /**
     * Handles the non-control codes here and passes every other code to
     * handleMessagePlayerControll, where thin-out applies.
     */
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                Log.enter(TAG, "handleMessage", "WHAT_INITIALIZE");
                initialize();
                break;
            case 3:
                Log.enter(TAG, "handleMessage", "WHAT_PREPARE_PLAYER");
                preparePlayer();
                break;
            case 4:
                Log.enter(TAG, "handleMessage", "WHAT_TOGGLE_SCREEN_ORIENTATION");
                toggleScreenOrientation();
                break;
            case 5:
                // Refreshes analytics and reschedules itself every 500 ms only while the fragment
                // is in the background. The loop therefore stops on the first pass made in the
                // foreground or with analytics disabled.
                if (isUpdateGoogleAnalyticsInfo()) {
                    if (isInBackground()) {
                        mHandler.sendEmptyMessageDelayed(5, 500L);
                    }
                }
                break;

            case 10002:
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
            case 101:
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

            case 103:
                play();
                break;

            case 104:
                pause();
                break;

            case 105:
                togglePlayPause();
                break;

            case 106:
                closePlayer();
                break;

            case 107:
                skipForward();
                break;

            case 108:
                skipBackward();
                break;

            case 109:
                movePosition(true);
                break;

            case 110:
                movePosition(false);
                break;

            case 111:
                showOverlayWebView();
                break;

            case 112:
                showMovieController();
                break;
            case 113:
                hideMovieController();
                break;

            case 114:
                toggleMovieController();
                break;

            case 115:
                playNextVideo();
                break;

            case 116:
                playPreviousVideo();
                break;

            case 117:
                focusSkipButton();
                break;

            case 118:
                skipCurrentMedia();
                break;

            case 92:
                if (isOverlayWebViewAvailable()) {
                    showOverlayWebView();
                } else {
                    showMovieController();
                }
                break;

            case 93:
                showMovieController();
                focusSkipButton();
                break;

            case 91:
                toggleControllerAndOverlayWebView();
                break;

            case 129:
                replay();
                break;

            case 126:
                seekToLivePosition();
                break;

            case 127:
                toggleFullscreen();
                break;

            case 125:
                openAdSite();
                break;

            case 124:
                optoutGoogleAnalytics();
                break;

            // Gesture actions carry their payload under "object" and are ignored when no map was
            // attached; action 120 expects a float array of at least two elements, passed to
            // onScroll in order.
            case 130:
                if (params == null) {
                    break;
                }
                ScaleGestureDetector sgDetector = (ScaleGestureDetector) params.get("object");
                mMovieScaler.onScale(sgDetector);
                break;

            case 120:
                if (params == null) {
                    break;
                }
                float[] coord = (float[]) params.get("object");

                mMovieScaler.onScroll(coord[0], coord[1]);
                break;

            case 119:
                if (params == null) {
                    break;
                }
                MotionEvent event = (MotionEvent) params.get("object");
                togglePlayerPortraitExpand(event);
                break;

            case 128:
                startCardBoadMode();
                break;

            case 122:// CCボタタップ
                toggleSubtitle();
                break;

            case 123:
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
            boolean isSucceedLarunchingAuthManager = MainActivity2.startActivityWithPrivateAction(mContext, intent);
            handled = isSucceedLarunchingAuthManager;

            if (handled) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        releasePlayer();
                        getActivity().setResult(-2);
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
}
