/*
 * Adapts a VrVideoView to the shared movie player interface. prepare() loads the asset's MP4 or
 * HLS path with mono or over-under stereo options, and the view's event callbacks then move an
 * integer state through 1 after prepare, 2 once loaded, 3 on start, 4 on pause, 5 at the end and 0
 * on stop. Each state change goes through setState, which also refreshes the asset, and the
 * listeners are held only by weak references. A handler runs seek completion, end-of-video,
 * tracking events and a roughly once-per-second playback monitor that re-arms itself while
 * playing. Live detection, jumping to the live edge and hiding the settings button reach into the
 * VR SDK's private members by reflection.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class VRPlayer implements MoviePlayerInterface {

    private static final String TAG = VRPlayer.class.getSimpleName();
    /**
     * Message codes handled by handleMessage; WHAT_SEND_TRACKING carries an event code in arg1 and
     * a position in arg2.
     */
    private static final int WHAT_SEND_TRACKING = 1;
    private static final int WHAT_MONITOR_PLAYING = 2;
    private static final int WHAT_ON_COMPLETION = 131313;
    private static final int WHAT_ON_SEEK_COMPLETION = 12112;
    /**
     * Monitor tick length in milliseconds; the monitor aligns its next tick to the next whole
     * multiple of this value.
     */
    private static final long PERIOD_MONITOR_PLAYING = 1000L;

    /**
     * Every asynchronous step of the player (tracking, seek completion, completion, monitoring,
     * error delivery) is posted through this handler, so it all runs on the handler's looper in
     * posting order.
     */
    protected final Handler mHandler;

    /**
     * Keep weak-reference of communication instances.
     */
    private WeakReference<IPlayerControlListener> mEventListener;
    private WeakReference<IPlayerStateChangedListener> mStateListener;
    private WeakReference<MoviePlayerInterface.ErrorListener> mErrorListener;

    protected Context mContext;
    private VrVideoView mVrVideoView = null;
    /**
     * Starts at Integer.MIN_VALUE, which no code path sets later; prepare() moves it to 1 and
     * setState is the only writer afterwards.
     */
    private int mCurrentState = Integer.MIN_VALUE;
    private MoviePlayerAsset mMoviePlayerAsset = null;
    /**
     * Cached duration, returned unchanged whenever the view is null; -1 is stored for live
     * content.
     */
    private int mDuration = Integer.MIN_VALUE;
    /**
     * Last position read from the view, kept so getCurrentPosition still answers after the view is
     * gone.
     */
    private int mCurrentPosition = -1;
    /**
     * Mirrors the view's display mode; 3 is the value setCardBoardViewMode requests and onClick
     * branches on it.
     */
    private int mCurrentDisplayMode = 0;
    /**
     * Set by the constructor and cleared by release(); onLoadSuccess applies the asset's start
     * position only while this is true.
     */
    private boolean isActive = false;

    /**
     * Non-null exactly while a seek is in flight; isSeeking() reads it and onSeekCompletion or a
     * failed live seek clears it.
     */
    private IPlayerStateChangedListener.SeekOperation mSeekOperation = null;

    /**
     * Receives click callbacks that the player does not handle itself, such as replay after the
     * end.
     */
    private VrPlayerListener vrPlayerListener;

    /**
     * Initialize Uliza player instance.
     */
    public VRPlayer(Context mContext, MoviePlayerAsset mMoviePlayerAsset, VrVideoView mVrVideoView
            , VrPlayerListener vrPlayerListener) {
        this.mContext = mContext;
        this.mMoviePlayerAsset = mMoviePlayerAsset;
        this.mVrVideoView = mVrVideoView;

        this.vrPlayerListener = vrPlayerListener;
        // The handler is created last, after all the fields its messages will read have been
        // assigned.
        isActive = true;

        mHandler = new MyHandler(this);
    }

    /**
     * Reports whether the VR SDK's video view class can be loaded, letting callers avoid touching
     * VrVideoView when the library is absent.
     */
    public static boolean available() {
        boolean result;
        try {
            Class.forName("com.google.vr.sdk.widgets.video.VrVideoView");
            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Cardboardモードが実行可能な状態かを返却する
     *
     * @param activity VideoViewを所有するactivity
     * @return true：利用できる, false：利用できない
     */
    public static boolean isCardboardModeSupported(Activity activity) {
        // Cardboard mode needs three things in order: a readable display size, that size accepted
        // by AppOption, and both motion sensors present.
        Log.enter(TAG, "isCardboardModeSupported", "");
        final Point displaySize = getDisplaySize(activity);
        if (displaySize == null) {
            return false;
        }
        // The display size decides support here, and the manufacturer is logged when it is
        // rejected.
        if (!AppOption.isSupportCardBoardDevices(displaySize)) {
            Log.d(TAG, "CardboardMode unsupported=" + Build.MANUFACTURER);
            return false;
        }
        // 加速度センサー、ジャイロセンサーを保有しているか判断
        final boolean haveSensor = havingSensorRequiredInPanorama(activity);
        Log.d(TAG, "haveSensor=" + haveSensor);
        // Only reached when the display check passed, so the result is decided by the sensor check
        // alone.
        return haveSensor;
    }

    /**
     * Gets the size of the display as a {@code Point} object.
     *
     * @param activity Videoを表示するアクテビティ
     * @return Display Mode サイズ
     */
    private static Point getDisplaySize(Activity activity) {
        // Returns null only for a null activity; otherwise always a Point, which stays (0, 0) if
        // an API M+ display lists no modes.
        Log.enter(TAG, "getDisplaySize", "");
        if (activity == null) {
            return null;
        }
        final Point size = new Point();
        final Display display = activity.getWindowManager().getDefaultDisplay();
        // From API M the largest supported mode is chosen, so the physical panel size is reported
        // rather than the current window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Display.Mode[] modes = display.getSupportedModes();
            // search a biggest mode
            long maxResolution = 0;
            for (final Display.Mode mode : modes) {
                Log.d(TAG, "Supported display Mode: " + mode.getModeId() + ": " + mode.getPhysicalHeight() + "x"
                        + mode.getPhysicalWidth() + " " + mode.getRefreshRate() + "fps");
                // Modes compare by pixel count; for example 1440x2560 gives 3686400 and beats
                // 1080x1920 at 2073600.
                final long resolution = mode.getPhysicalWidth() * mode.getPhysicalHeight();
                if (resolution > maxResolution) {
                    // Height is stored in x and width in y, the reverse of the mode's naming;
                    // callers of this size receive it in that order.
                    size.x = mode.getPhysicalHeight();
                    size.y = mode.getPhysicalWidth();
                    maxResolution = resolution;
                }
            }
        } else {
            //noinspection deprecation
            display.getRealSize(size);
        }
        return size;
    }

    /**
     * 端末が加速度センサー、ジャイロセンサーを保有しているかを判定
     *
     * @return
     * {@link android.hardware.Sensor#TYPE_ACCELEROMETER}
     * and {@link android.hardware.Sensor#TYPE_GYROSCOPE} are required
     * to manipulate the panorama on cardboard mode
     * because it's used on head tracking.
     * @param activity Videoを表示するアクテビティ
     */
    private static boolean havingSensorRequiredInPanorama(Activity activity) {
        Log.enter(TAG, "havingSensorRequiredInPanorama", "");
        // 加速度センサー、ジャイロセンサーを保有しているか判断
        if (activity == null) {
            return false;
        }
        // A null SensorManager means no sensors can be queried, so support is reported as false.
        final SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // 端末がどちらのセンサーも保有していない場合、その時点でfalseです
        if ((sensorManager == null)
                || (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER) == null)
                && (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE) == null)) {
            return false;
        }
        // The lists are read again after the guard; their sizes, not their presence, decide the
        // result.
        final List<Sensor> sensorAccelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        final List<Sensor> sensorGyroscopeList = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        Log.d(TAG, "accelerometer=" + sensorAccelerometerList.size()
                + " gyroscope=" + sensorGyroscopeList.size());
        // Both an accelerometer and a gyroscope must exist; one without the other returns false.
        return (sensorAccelerometerList.size() != 0) && (sensorGyroscopeList.size() != 0);

    }

    /**
     * Requests display mode 3 on the view and then hides the SDK's settings button, which only
     * exists once that mode has opened its dialog.
     */
    public void setCardBoardViewMode() {
        Log.enter(TAG, "setCardBoardViewMode", "");
        if (mVrVideoView != null) {
            mVrVideoView.setDisplayMode(3);
        }
        hideSettingButton();
    }

    /**
     * VrVideoViewの設定ボタンを非表示にする
     */
    private void hideSettingButton() {
        // Walks from VrVideoView up its superclasses to find the private field holding the
        // full-screen dialog, then hides the settings button inside that dialog's window.
        Log.d(TAG, "hideSettingButton");
        if (mVrVideoView == null) {
            return;
        }
        Field fullScreenDialog = null;
        // The field may be declared on a superclass, so each class in the chain is tried until
        // getDeclaredField succeeds.
        for (Class clazz = VrVideoView.class; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                fullScreenDialog = clazz.getDeclaredField("fullScreenDialog");
                break;
            } catch (NoSuchFieldException ignored) {
                // 次のクラスへ
            }
        }
        if (fullScreenDialog != null) {
            try {
                fullScreenDialog.setAccessible(true);
                final Object dialog = fullScreenDialog.get(mVrVideoView);
                // getWindow is looked up on the dialog's direct superclass, because
                // getDeclaredMethod does not search inherited members.
                final Method getWindow = dialog.getClass().getSuperclass().getDeclaredMethod("getWindow");
                getWindow.setAccessible(true);

                final Object windowObj = getWindow.invoke(dialog);
                // The instanceof test also rejects null, so a dialog without a window is skipped
                // quietly.
                if ((windowObj != null) && windowObj instanceof Window) {
                    final Window window = (Window) windowObj;
                    if ((window != null) && (window.getDecorView() != null)) {
                        // The search starts at the decor view so every view the dialog shows is
                        // covered.
                        recursiveProcessingForHideSettingButton(window.getDecorView());
                    }
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, "can't reflect VrVideoView ", e);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "can't reflect VrVideoView ", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "can't reflect VrVideoView ", e);
            }
        }
    }

    /**
     * ViewGroupにある中身を再帰的に調べVrVideoViewの設定ボタンを非表示にする
     */
    private void recursiveProcessingForHideSettingButton(View v) {
        // Depth-first over a view tree; groups are only descended, and leaf views are matched by
        // their resource entry name.
        if (v == null) {
            return;
        }
        if (v instanceof ViewGroup) { //Group
            final ViewGroup g = (ViewGroup) v;
            final int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                recursiveProcessingForHideSettingButton(g.getChildAt(i));
            }
        } else {
            // Resources are needed to turn a numeric view id into its entry name; without a
            // context nothing is hidden.
            if ((mContext != null) && (mContext.getResources() != null)) {
                String resourceId = null;
                try {
                    // Views with no id or an id from an unknown package throw NotFoundException
                    // here, which is treated as no match.
                    resourceId = mContext.getResources().getResourceEntryName(v.getId());
                } catch (Resources.NotFoundException ignored) {
                    // resourceIdにnullを設定
                }
                // Only leaves whose entry name is exactly ui_settings_button are hidden, and every
                // such match in the tree is set to GONE.
                if ((resourceId != null) && resourceId.equals("ui_settings_button")) {
                    v.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Always returns 0; when the asset, view or panorama parameters are missing, or the content
     * type is neither MP4 nor HLS, it returns before touching state, so the player stays in its
     * initial state.
     */
    @Override
    public int prepare() throws Exception {
        Log.enter(TAG, "prepare", "");
        if ((mMoviePlayerAsset == null) || (mVrVideoView == null) || (mMoviePlayerAsset.getPanoramaParam() == null)) {
            return 0;
        }
        final VrVideoView.Options vrOption = new VrVideoView.Options();
        // MP4 uses the SDK's default input format and HLS its HLS format; any other content type
        // returns before touching the view.
        if (mMoviePlayerAsset.getContentType() == MediaType.MediaContentType.MP4) {
            vrOption.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
        } else if (mMoviePlayerAsset.getContentType() == MediaType.MediaContentType.HLS) {
            vrOption.inputFormat = VrVideoView.Options.FORMAT_HLS;
        } else {
            // MP4, HLS以外は読み込まない
            return 0;
        }
        // Only an explicit mono input maps to mono; every other input type is treated as stereo
        // stacked over-under.
        if (mMoviePlayerAsset.getPanoramaParam().getInputType() == PanoramaParam.InputType.mono) {
            vrOption.inputType = VrVideoView.Options.TYPE_MONO;
        } else {
            vrOption.inputType = VrVideoView.Options.TYPE_STEREO_OVER_UNDER;
        }
        // The event listener is attached before loadVideo so onLoadSuccess or onLoadError for this
        // load is not missed.
        mVrVideoView.setEventListener(new VrVideoEventListenerImpl());
        mVrVideoView.loadVideo(Uri.parse(mMoviePlayerAsset.getPath()), vrOption);
        mVrVideoView.resumeRendering();
        // Marks the first SurfaceView found inside the VR view as secure, which keeps its frames
        // out of screenshots and non-secure displays.
        setSecureSurfaceView(mVrVideoView);
        // If the view is already in mode 3, the local mode is synced and the settings button
        // hidden, as setCardBoardViewMode would do.
        if (mVrVideoView.getDisplayMode() == 3) {
            mCurrentDisplayMode = 3;
            hideSettingButton();
        }
        // State 1 excludes the player from isInPlaybackState until onLoadSuccess moves it to 2.
        setState(1);
        notifyStatus(IPlayerStateChangedListener.PREPARING, 0, null);
        return 0;
    }

    /**
     * The asset may forbid pausing; otherwise pausing needs a known positive duration or live
     * content.
     */
    @Override
    public boolean canPause() {
        Log.enter(TAG, "canPause", "");
        if ((mMoviePlayerAsset != null) && !mMoviePlayerAsset.isAllowPause()) {
            return false;
        }
        return (getDuration() > 0) || mMoviePlayerAsset.isLive();
    }

    /**
     * Reads the live position from the view and caches it; with no view the last cached value,
     * initially -1, is returned.
     */
    @Override
    public int getCurrentPosition() {
        if (mVrVideoView != null) {
            mCurrentPosition = (int) mVrVideoView.getCurrentPosition();
            return mCurrentPosition;
        }
        return mCurrentPosition;
    }

    /**
     * Live content reports -1 instead of the view's duration, which makes canSeekForward and
     * canSeekBackward false and blocks seekTo for live streams.
     */
    @Override
    public int getDuration() {
        if (mVrVideoView != null) {
            if (isLive()) {
                mDuration = -1;
            } else {
                mDuration = (int) mVrVideoView.getDuration();
            }
            return mDuration;
        }
        return mDuration;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * Always 0.
     */
    @Override
    public int getBufferPercentage() {
        Log.enter(TAG, "getBufferPercentage", "");
        // VrVideoViewにbuffer状態取得機能がないため0
        return 0;
    }

    /**
     * Playing means state 3, the state start() sets; the view's own playback flag is not
     * consulted.
     */
    @Override
    public boolean isPlaying() {
        if (mVrVideoView == null) {
            return false;
        }
        return (mCurrentState == 3);
    }

    /**
     * Ignored while another seek is pending, unless both seek directions are allowed, or outside
     * playback states; the seek is then finished asynchronously when onLoadSuccess posts
     * WHAT_ON_SEEK_COMPLETION.
     */
    @Override
    public void seekTo(int pos) {
        Log.enter(TAG, "seekTo", "");
        if (isSeeking()) {
            Log.d(TAG, "Seek operation is running");
            return;
        }
        // Both directions must be allowed, so an asset that forbids rewinding also blocks forward
        // seeks through this method.
        if (!(canSeekBackward() && canSeekForward())) {
            Log.d(TAG, "Unable to work backward/forward seeking");
            return;
        }
        if (isInPlaybackState()) {
            final int duration = getDuration();
            final int oldPosition = getCurrentPosition();
            final int newPosition;
            // Requests landing within the rewind period of the end are pulled back: duration
            // 60000, period 3000, rate 1.0 and pos 58000 gives 60000 - 3000 = 57000; rate 2.0
            // would give 58500.
            final int timeLimit = mMoviePlayerAsset.getRewindPeriodIfSeekEnd();
            if (pos >= (duration - timeLimit)) {
                newPosition = duration - (int) ((double) timeLimit / mMoviePlayerAsset.getPlaybackRate());
            } else {
                newPosition = pos;
            }
            final IPlayerStateChangedListener.SeekOperation seekOperation =
                    new IPlayerStateChangedListener.SeekOperation(oldPosition, newPosition, false);
            notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, seekOperation);
            // Stored after SEEK_START is sent, so isSeeking() is still false while listeners
            // handle that notification.
            mSeekOperation = seekOperation;
            Log.enter(TAG, "seekTo", "pos=" + pos);
            mVrVideoView.seekTo(newPosition);
        }
    }

    /**
     * Runs on the handler after onLoadSuccess reports that a seek finished; it turns the pending
     * operation into a SEEK_END notification, sends tracking code 5 and realigns the playback
     * monitor.
     */
    private void onSeekCompletion() {
        Log.enter(TAG, "onSeekCompletion", "");
        if (mSeekOperation == null) {
            Log.w(TAG, "SeekOperation has been released already");
            return;
        }
        final int currentPosition = getCurrentPosition();
        Log.d(TAG, "Seek completely: currentPosition=" + currentPosition);

        // The asset is refreshed from the player's new position before listeners hear about the
        // seek end.
        mMoviePlayerAsset.updateStateFromPlayer(this);
        final IPlayerStateChangedListener.SeekOperation oldOperation = mSeekOperation;
        // Cleared before SEEK_END is sent, so listeners that react by seeking again are not
        // rejected as a seek in progress.
        mSeekOperation = null;
        final IPlayerStateChangedListener.SeekOperation seekOperationEnd =
                new IPlayerStateChangedListener.SeekOperation(oldOperation.from, oldOperation.to, true);
        int playbackPosition;
        // For playlist contents the position is scaled by the playback rate, which is fixed at 1.0
        // here, so both branches yield the same value.
        if (mMoviePlayerAsset.isPlayListContents()) {
            playbackPosition = (int) ((double) getCurrentPosition() * getPlaybackRate());
        } else {
            playbackPosition = getCurrentPosition();
        }
        mHandler.obtainMessage(WHAT_SEND_TRACKING, 5, playbackPosition).sendToTarget();
        notifyStatus(IPlayerStateChangedListener.SEEK_END,
                0, seekOperationEnd);
        if (mVrVideoView != null) {
            // Any pending monitor tick is replaced so only one monitor chain runs after the seek.
            mHandler.removeMessages(WHAT_MONITOR_PLAYING);
            long delayDuration = PERIOD_MONITOR_PLAYING;
            if (currentPosition > 0) {
                // Aligns the next tick to the next whole second: landing at 12345 ms gives 345 and
                // a 655 ms delay; landing on 12000 keeps the full 1000 ms.
                long seekPositionSeconds = (currentPosition % PERIOD_MONITOR_PLAYING);
                if (seekPositionSeconds != 0) {
                    delayDuration = PERIOD_MONITOR_PLAYING - seekPositionSeconds;
                }
            }
            mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, delayDuration);
        }
    }

    /**
     * The asset can forbid rewinding; otherwise seeking needs a positive duration, so live content
     * and unloaded media cannot seek.
     */
    @Override
    public boolean canSeekBackward() {
        Log.enter(TAG, "canSeekBackward", "");
        if ((mMoviePlayerAsset != null) && !mMoviePlayerAsset.isAllowSeekRewind()) {
            return false;
        }
        return (getDuration() > 0);
    }

    /**
     * Same rule as canSeekBackward, using the asset's forward permission.
     */
    @Override
    public boolean canSeekForward() {
        Log.enter(TAG, "canSeekForward", "");
        if ((mMoviePlayerAsset != null) && !mMoviePlayerAsset.isAllowSeekForward()) {
            return false;
        }
        return (getDuration() > 0);
    }

    /**
     * True from the moment seekTo or a notified live seek stores its operation until completion or
     * failure clears it.
     */
    @Override
    public boolean isSeeking() {
        return (mSeekOperation != null);
    }

    /**
     * Zero does nothing; a positive offset needs forward permission and a negative one backward
     * permission, then the target is clamped into the media.
     */
    @Override
    public void seekWithOffset(int timeMillis) {
        Log.enter(TAG, "seekWithOffset", "");
        if (timeMillis > 0) {
            if (!canSeekForward()) {
                return;
            }
        } else if (timeMillis < 0) {
            if (!canSeekBackward()) {
                return;
            }
        } else {
            return;
        }
        final int position = getCurrentPosition();
        final int duration = getDuration();
        // Duration is non-positive for live or unloaded media, where an offset has nothing to
        // clamp against.
        if (duration <= 0) {
            Log.d(TAG, "Could not Seek since duration is unavailable (maybe, live content)");
            return;
        }
        final int newPos;
        // Clamping example: position 55000, offset 10000, duration 60000 gives 60000; position
        // 5000 and offset -10000 gives 0. seekTo may still pull a target near the end back.
        if (timeMillis >= 0) {
            int requestPos = position + timeMillis;
            newPos = requestPos < duration ? requestPos : duration;
        } else {
            int requestPos = position + timeMillis;
            newPos = requestPos >= 0 ? requestPos : 0;
        }
        this.seekTo(newPos);
    }

    /**
     * Only acts in playback states; it sends tracking code 1 with the current position, starts the
     * view if needed, sets state 3, reports STARTED and kicks off the monitor.
     */
    @Override
    public void start() {
        Log.enter(TAG, "start", "state=" + mCurrentState);
        if (isInPlaybackState()) {
            Log.d(TAG, "WHAT_SEND_TRACKING");
            // トラッキング切り替え:START
            mHandler.obtainMessage(WHAT_SEND_TRACKING,
                    1, getCurrentPosition())
                    .sendToTarget();
            // Checked before setState(3), so a player already in state 3 does not call playVideo
            // again.
            if (!isPlaying()) {
                Log.d(TAG, "VrVideoView start");
                mVrVideoView.playVideo();
            }
            setState(3);

            notifyStatus(IPlayerStateChangedListener.STARTED, 0, null);
            // Starts the monitor chain at once; each tick re-posts itself while the player stays
            // in state 3.
            mHandler.sendEmptyMessage(WHAT_MONITOR_PLAYING);
        }
    }

    /**
     * Only pauses from a playback state that is not already 4, so a repeated pause sends no second
     * tracking event.
     */
    @Override
    public void pause() {
        Log.enter(TAG, "pause", "");
        if (isInPlaybackState()) {
            if (mCurrentState != 4) {
                Log.d(TAG, "WHAT_SEND_TRACKING");
                // Tracking code 3 is queued with the position at the moment of pausing, before the
                // view is paused.
                mHandler.obtainMessage(WHAT_SEND_TRACKING, 3, getCurrentPosition()).sendToTarget();
                mVrVideoView.pauseVideo();
                setState(4);
            }
        }
    }

    /**
     * Pauses the view whenever one exists, but changes state, sends tracking code 2 and hides the
     * view only when not already in state 0 or 5.
     */
    @Override
    public void stop() {
        Log.enter(TAG, "stop", "");
        if (mVrVideoView != null) {
            mVrVideoView.pauseVideo();
            if ((mCurrentState != 0)
                    && (mCurrentState != 5)) {
                setState(0);
                Log.d(TAG, "WHAT_SEND_TRACKING");
                mHandler.obtainMessage(WHAT_SEND_TRACKING, 2, getCurrentPosition()).sendToTarget();
                // The view is made invisible, not removed.
                mVrVideoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Volume is not forwarded to the view; the call is only logged.
     */
    @Override
    public void setVolume(final float volumeLeft, final float volumeRight) {
        Log.enter(TAG, "setVolume", "");
    }

    @Override
    public MoviePlayerAsset getAsset() {
        return mMoviePlayerAsset;
    }

    /**
     * Pending messages are purged first, then stop() runs; the tracking message stop() posts comes
     * after the purge and is therefore still delivered.
     */
    @Override
    public void release() {
        Log.enter(TAG, "release", "state=" + mCurrentState + ", position=" + mCurrentPosition);
        mHandler.removeCallbacksAndMessages(null);
        isActive = false;
        stop();
    }

    /**
     * Held weakly, so the caller must keep its own reference or events stop arriving once the
     * listener is collected.
     */
    @Override
    public void setPlayerControlListener(IPlayerControlListener listener) {
        mEventListener = new WeakReference<>(listener);
    }

    @Override
    public void setPlayerStateListener(IPlayerStateChangedListener listener) {
        mStateListener = new WeakReference<>(listener);
    }

    @Override
    public void setErrorListener(MoviePlayerInterface.ErrorListener listener) {
        mErrorListener = new WeakReference<>(listener);
    }

    /**
     * Asks the view's internal ExoPlayer whether its current window is dynamic; outside playback
     * states or on any reflection failure the answer is false.
     */
    @Override
    public boolean isLive() {
        if (mVrVideoView == null) {
            return false;
        }
        final Object exoPlayerObj = getExoPlayerObj();
        if (exoPlayerObj == null) {
            return false;
        }
        try {
            final Method getParameters = exoPlayerObj.getClass().getSuperclass().
                    getDeclaredMethod("isCurrentWindowDynamic");
            getParameters.setAccessible(true);
            final Object isCurrentWindowDynamic = getParameters.invoke(exoPlayerObj);
            // A non-Boolean or null result from the reflective call counts as not live.
            return (isCurrentWindowDynamic instanceof Boolean) ? (Boolean) isCurrentWindowDynamic :
                    false;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "can't reflect VrVideoView ", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "can't reflect VrVideoView ", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "can't reflect VrVideoView ", e);
        }
        return false;
    }

    /**
     * Jumps the internal player to its default position, which for a live window is the live edge;
     * with useNotification it first reports SEEK_START and marks a seek as pending.
     */
    @Override
    public void seekToLivePosition(boolean useNotification) {
        if (mVrVideoView == null) {
            return;
        }
        if (isSeeking()) {
            Log.d(TAG, "Seek operation is running");
            return;
        }
        final Object exoPlayerObj = getExoPlayerObj();
        if (exoPlayerObj == null) {
            return;
        }
        Exception returnException = null;
        try {
            // Without notification no seek operation is recorded, so onLoadSuccess will not treat
            // the jump as a seek to complete.
            if (useNotification) {
                final IPlayerStateChangedListener.SeekOperation seekOperation =
                        new IPlayerStateChangedListener.SeekOperation(getCurrentPosition(), -1, false);

                notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, seekOperation);
                mSeekOperation = seekOperation;
                Log.d(TAG, "WHAT_SEEK_OPERATION");
            }
            // The method is looked up on the player's direct superclass because getDeclaredMethod
            // does not search inherited members.
            final Method seekToDefaultPosition =
                    exoPlayerObj.getClass().getSuperclass().getDeclaredMethod("seekToDefaultPosition");
            seekToDefaultPosition.setAccessible(true);
            seekToDefaultPosition.invoke(exoPlayerObj);
            // Returning here skips the failure handling below; the pending operation is then
            // closed by onSeekCompletion.
            return;
        } catch (IllegalAccessException e) {
            returnException = e;
            Log.e(TAG, "can't reflect VrVideoView ", e);
        } catch (NoSuchMethodException e) {
            returnException = e;
            Log.e(TAG, "can't reflect VrVideoView ", e);
        } catch (InvocationTargetException e) {
            returnException = e;
            Log.e(TAG, "can't reflect VrVideoView ", e);
        } catch (IllegalStateException e) {
            Log.d(TAG, "Failed to seek to default position", e);
            returnException = null;
        }
        // Seek失敗のためシーク状態を解除し、エラーを通知する
        mSeekOperation = null;
        // Any failure resets the player to state 0 and clears a pending seek before the error is
        // delivered.
        setState(0);
        final Exception finalException = returnException;
        // The error listener is called later on the handler, not from inside this method's call
        // stack.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MoviePlayerInterface.ErrorListener listener = null;
                if (mErrorListener != null) {
                    listener = mErrorListener.get();
                }
                if (listener != null) {
                    listener.onError(VRPlayer.this, finalException);
                }
            }
        });
    }

    /**
     * VrVideoViewのExoPlayerを取得する
     *
     * @return ExoPlayer
     */
    private Object getExoPlayerObj() {
        // Returns null outside playback states so reflection is not attempted before the SDK has a
        // player.
        if (!isInPlaybackState()) {
            return null;
        }
        try {
            // VrVideoView keeps its player in a private field; getExoPlayer on that object exposes
            // the underlying ExoPlayer instance.
            final Field videoPlayer = VrVideoView.class.getDeclaredField("videoPlayer");
            videoPlayer.setAccessible(true);
            final Object LivePlayer = videoPlayer.get(mVrVideoView);

            final Method exoPlayerObj = LivePlayer.getClass().getDeclaredMethod("getExoPlayer");
            exoPlayerObj.setAccessible(true);
            return exoPlayerObj.invoke(LivePlayer);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "can't reflect VrVideoView ", e);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "can't reflect VrVideoView ", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "can't reflect VrVideoView ", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "can't reflect VrVideoView ", e);
        }
        return null;
    }

    @Override
    public boolean isDVR() {
        return false;
    }

    @Override
    public boolean isPlayingWithinDurationToResetPlaybackRate() {
        return false;
    }

    @Override
    public boolean isPlayingWithinLiveWindow() {
        return false;
    }

    @Override
    public void setPlaybackRate(float rate) {
        /* vrPlayerでは使用しない */
    }

    /**
     * Fixed at 1.0, so every position multiplied by the playback rate for tracking is unchanged.
     */
    @Override
    public double getPlaybackRate() {
        /* vrPlayerでは使用しない */
        return 1.0d;
    }

    @Override
    public boolean isPlaybackRateAvailable() {
        return false;
    }

    @Override
    public void setResetPlaybackRateListener(MoviePlayerInterface.ResetPlaybackRateListener listener) {
        /* vrPlayerでは使用しない */
    }

    @Override
    public Point getVideoSize() {
        // The VR view does not report its video dimensions, so an empty size is returned.
        return new Point(0, 0);
    }

    @Override
    public void setMetaDataListener(MetaDataListener listener) {
        /* vrPlayerでは使用しない */
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        /* vrPlayerでは使用しない */
    }

    @Override
    public void skip() {
        /* vrPlayerでは使用しない */
    }

    /**
     * VrVideoViewのEventListener
     */
    protected class VrVideoEventListenerImpl extends VrVideoEventListener {
        private final String LISTENER_TAG = VrVideoEventListenerImpl.class.getSimpleName();

        public VrVideoEventListenerImpl() {
        }

        /**
         * Called when VrVideoView finishes loading the video.
         */
        @Override
        public void onLoadSuccess() {
            // Fires both after the first load and after each seek, so a pending seek operation is
            // checked first to tell them apart.
            Log.enter(LISTENER_TAG, "onLoadSuccess", "");
            if (isSeeking()) {
                mHandler.sendEmptyMessage(WHAT_ON_SEEK_COMPLETION);

            } else if (mVrVideoView != null) {
                // Only the first load after prepare (state 1) applies the start position and
                // reports PREPARED.
                if (mCurrentState == 1) {
                    // A positive start position is sought to directly on the view, without
                    // creating a seek operation or notifying listeners.
                    if ((mMoviePlayerAsset.getStartPosition() > 0) && isActive) {
                        mVrVideoView.seekTo(mMoviePlayerAsset.getStartPosition());
                    }
                    setState(2);
                    notifyStatus(IPlayerStateChangedListener.PREPARED, 0, null);
                }
            }
        }

        /**
         * Called when the user clicks on the VrVideoView, but not on any of the other UI elements.
         */
        @Override
        public void onClick() {
            // In display mode 3 a click toggles playback or asks for replay; in any other mode it
            // is passed on as onClickVrPlayerMono.
            Log.enter(LISTENER_TAG, "onClick", "");
            if (mVrVideoView == null) {
                return;
            }
            if (mCurrentDisplayMode == 3) {
                // State 5 means the video ended, so the click is handed to the listener to restart
                // rather than calling start().
                if (mCurrentState == 5) {
                    vrPlayerListener.onClickRePlay();
                } else if (isPlaying()) {
                    pause();
                } else if (mCurrentState == 4) {
                    // LIVEの場合は追従中の状態にする。
                    if (isLive()) {
                        // A paused live stream is moved back to the live edge silently before
                        // playback resumes.
                        seekToLivePosition(false);
                    }
                    start();
                }
            } else {
                vrPlayerListener.onClickVrPlayerMono();
            }

        }

        /**
         * Called when the video player display mode changes.
         */
        @Override
        public void onDisplayModeChanged(int newDisplayMode) {
            Log.enter(LISTENER_TAG, "onDisplayModeChanged newDisplayMode:" + newDisplayMode, "");
            // The mode is stored even when the view is gone, so onClick and onLoadError see the
            // latest value.
            mCurrentDisplayMode = newDisplayMode;
            if (mVrVideoView == null) {
                return;
            }
            // Entering mode 3 resets the state to 2 and reports PREPARED again; entering mode 1
            // resumes playback through start().
            if (newDisplayMode == 3) {
                setState(2);
                notifyStatus(IPlayerStateChangedListener.PREPARED, 0, null);
            } else if (newDisplayMode == 1) {
                start();
            }
        }

        /**
         * Called when there is a problem loading the video.  This might happen if the video file
         * isn't on disk, isn't a proper video format, or if the current device doesn't support
         * video playback.  The argument contains a text description of the load error.
         */
        @Override
        public void onLoadError(final String errorMessage) {
            // The error text from the SDK becomes the message of the Exception passed to the error
            // listener.
            Log.enter(LISTENER_TAG, "onLoadError errorMessage:" + errorMessage, "");
            if (mVrVideoView == null) {
                return;
            }
            // The view is switched out of mode 3 before the error is reported.
            if (mCurrentDisplayMode == 3) {
                mVrVideoView.setDisplayMode(1);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MoviePlayerInterface.ErrorListener listener = null;
                    if (mErrorListener != null) {
                        listener = mErrorListener.get();
                    }
                    if (listener != null) {
                        listener.onError(VRPlayer.this, new Exception(errorMessage));
                    }
                }
            });
        }

        @Override
        public void onNewFrame() {
            // 映像再生中に呼び出される、未使用
            if (mVrVideoView == null) {
                return;
            }
        }

        /**
         * Called when the video clip reaches the end.
         */
        @Override
        public void onCompletion() {
            // Sets state 5 once, sends tracking code 6 and rewinds the view to 0; unlike the outer
            // onCompletion it does not cancel the monitor.
            Log.enter(LISTENER_TAG, "onCompletion", "");
            if (mCurrentState != 5) {
                setState(5);
                int playbackPosition;
                if (mMoviePlayerAsset.isPlayListContents()) {
                    playbackPosition = (int) ((double) getCurrentPosition() * getPlaybackRate());
                } else {
                    playbackPosition = getCurrentPosition();
                }
                mHandler.obtainMessage(WHAT_SEND_TRACKING, 6, playbackPosition).sendToTarget();
                // Rewinding does not change the state, so the player stays in 5 and a click in
                // mode 3 still triggers onClickRePlay.
                mVrVideoView.seekTo(0);
            }
        }
    }

    /**
     * プレイヤーの状態を設定する
     *
     * @param state プレイヤーの状態
     */
    protected void setState(final int state) {
        // The state is written before the asset is refreshed, because updateStateFromPlayer reads
        // it back from this player.
        mCurrentState = state;
        if (mMoviePlayerAsset != null) {
            mMoviePlayerAsset.updateStateFromPlayer(this);
            Log.d(TAG, "Updated asset state: startPosition=" + mMoviePlayerAsset.getStartPosition()
                    + ", lastPlaybackPosition=" + mMoviePlayerAsset.getLastPlaybackPosition()
                    + ", lastPlaybackState=" + mMoviePlayerAsset.getLastPlaybackState());
        }
    }

    /**
     * True for any state other than 0, 1 and 5, provided a view exists.
     */
    protected boolean isInPlaybackState()
    {
        return mVrVideoView != null && mCurrentState != 0
                && mCurrentState != 1
                && mCurrentState != 5;
    }

    /**
     * VrVideoView内のSurfaceViewをセキュアに設定する
     *
     * @param VrVideoView View
     */
    private boolean setSecureSurfaceView(ViewGroup VrVideoView) {
        // Depth-first search that stops at the first SurfaceView found; the boolean tells a parent
        // call to stop scanning its remaining children.
        final int count = VrVideoView.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = VrVideoView.getChildAt(i);
            if (v instanceof ViewGroup) {
                if (setSecureSurfaceView((ViewGroup) v)) {
                    return true;
                }
            } else if (v instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) v;
                surfaceView.setSecure(true);
                return true;
            }
        }
        return false;

    }

    //------------------------------------------------------------
    // メソッド
    //------------------------------------------------------------
    private static class MyHandler extends WeakReferenceHandler<VRPlayer> {
        /**
         * Forwards each message it receives to handleMessage on the VRPlayer it was built with.
         */
        public MyHandler(VRPlayer reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(Message msg, VRPlayer player) {
            player.handleMessage(msg);
        }
    }

    /**
     * Notify player events.
     */
    private void notifyStatus(int state, int playingPosition, Object data) {
        // A cleared reference makes the notification a no-op; the playing position argument is
        // always passed through unchanged.
        final IPlayerStateChangedListener listener = mStateListener.get();

        if (listener != null) {
            listener.onStateChanged(VRPlayer.this, new IPlayerStateChangedListener.PlayerStateInfo(state, playingPosition, data));
        }
    }

    /**
     * Handle a message asynchronously.
     */
    protected void handleMessage(Message msg) {
        // Unknown message codes are ignored.
        switch (msg.what) {
            case WHAT_ON_SEEK_COMPLETION:
                onSeekCompletion();
                break;
            case WHAT_ON_COMPLETION:
                onCompletion();
                break;
            case WHAT_SEND_TRACKING:
                this.sendTrackingEvent(msg);
                break;
            case WHAT_MONITOR_PLAYING:
                this.monitorPlaying();
                break;
        }
    }

    /**
     * A PlayerControlEvent in obj is passed on as is; otherwise a new event is built from the code
     * in arg1 and the position in arg2.
     */
    protected void sendTrackingEvent(Message msg) {
        final IPlayerControlListener listener = mEventListener.get();
        if (listener != null) {
            if ((msg.obj != null) && (msg.obj instanceof IPlayerControlListener.PlayerControlEvent)) {
                listener.onEvent((IPlayerControlListener.PlayerControlEvent) msg.obj);
            } else {
                listener.onEvent(new IPlayerControlListener.PlayerControlEvent(msg.arg1, msg.arg2));
            }
        }
    }

    /**
     * Refreshes the asset, then, when not seeking and in a playback state, checks for the end and,
     * while playing, sends tracking code 4 and schedules the next tick.
     */
    private void monitorPlaying() {
        if (mVrVideoView == null) {
            return;
        }
        if (mMoviePlayerAsset != null) {
            mMoviePlayerAsset.updateStateFromPlayer(this);
        }
        // Pending ticks are removed first so at most one monitor tick is ever queued.
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (isSeeking()) {
            return;
        }
        if (!isInPlaybackState()) {
            return;
        }
        int currentPosition = getCurrentPosition();
        int duration = getDuration();
        Log.v(TAG, "monitorPlaying: currentPosition=" + currentPosition + ", duration=" + duration);
        // Reaching or passing the duration posts WHAT_ON_COMPLETION rather than relying only on
        // the view's own end callback.
        if (currentPosition > 0 && duration > 0 && currentPosition >= duration) {
            Log.v(TAG, "monitorPlaying: currentPosition over duration");
            mHandler.sendEmptyMessage(WHAT_ON_COMPLETION);
        }
        // Ticks stop being scheduled once the state leaves 3; start() restarts the chain.
        if (isPlaying()) {
            mHandler.obtainMessage(WHAT_SEND_TRACKING,
                    4, (int) ((double) currentPosition * getPlaybackRate())).sendToTarget();
            long delayDuration = PERIOD_MONITOR_PLAYING;
            if (currentPosition > 0 && duration > 0) {
                long remains = duration - currentPosition;
                long positionOnSec = currentPosition % PERIOD_MONITOR_PLAYING;
                // Near the end the tick fires when the media should end: duration 60000 at 59400
                // waits 600 ms; at 12345 with time left it waits 655 ms to reach 13000.
                if (remains < PERIOD_MONITOR_PLAYING) {
                    delayDuration = remains;
                } else {
                    delayDuration = PERIOD_MONITOR_PLAYING - positionOnSec;
                }
            }
            mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, delayDuration);
        }
    }

    /**
     * Handler-side end of playback: cancels the monitor, then sets state 5 and sends tracking code
     * 6 only once, without rewinding the view.
     */
    protected void onCompletion() {
        Log.enter(TAG, "onCompletion", "");
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (mCurrentState != 5) {
            setState(5);
            Log.d(TAG, "WHAT_SEND_TRACKING");

            int playbackPosition;
            if (mMoviePlayerAsset.isPlayListContents()) {
                playbackPosition = (int)((double)getCurrentPosition() * getPlaybackRate());
            } else {
                playbackPosition = getCurrentPosition();
            }

            mHandler.obtainMessage(WHAT_SEND_TRACKING, 6, playbackPosition).sendToTarget();
        }
    }

    /**
     * Implemented by the owner of the view; onClickRePlay comes from a click after the end in mode
     * 3, onClickVrPlayerMono from a click in any other display mode.
     */
    public interface VrPlayerListener {
        void onClickRePlay();

        void onClickVrPlayerMono();
    }
}
