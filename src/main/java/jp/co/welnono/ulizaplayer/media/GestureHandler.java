/*
 * Turns touch input and remote or keyboard key input into named operations, and reports each one
 * as an integer code to a single OperationListener. Touch events go through a scale detector and
 * then a touch GestureDetector. Key events are rewritten as synthetic MotionEvents that carry the
 * key code in the meta-state slot, and are fed to a second GestureDetector. Each recognised
 * gesture gets a name from toOperation, such as "GestureFlickLeft" or "RemoteUpLong". operate then
 * looks that name up in mOperationMap and drops it when no listener is set or the name has no
 * entry. The player status from the latest onTouchEvent or dispatchKeyEvent call is kept in a
 * field and sent with each callback, and pinch and slide flags shared by the listeners decide
 * which touch gestures are suppressed.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.HashMap;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * メディア操作に関するイベントと操作の対応付けを行う
 */
public class GestureHandler {
    private static final String TAG = GestureHandler.class.getSimpleName();

    /** フリックの判定距離 */
    private static final int FLICK_THRESHOLD = 10;

    /** スライド判定の速度と距離(距離はdpiで割った値) */
    private static final double SCROLL_VELOCITY_THRESHOLD = 0.0015, SCROLL_DISTANCE_THRESHOLD = 1.3;
    /**
     * Press-to-move time in milliseconds after which a scroll counts as a slide; the double
     * constants above are compared against a pixel distance divided by mDpi and against that
     * distance per millisecond.
     */
    private static final int SCROLL_TIME_THRESHOLD = 300;

    /** スクロール操作中であることを表す */
    private boolean mIsSlide = false;

    /**
     * Overwritten on every onTouchEvent and dispatchKeyEvent call; long press and confirmed single
     * tap are fired by the GestureDetector after the event call has returned, so they report
     * whatever status the most recent call stored.
     */
    private String mPlayerStatus;
    /**
     * The key detector only ever receives MotionEvents built in dispatchKeyEvent, while the touch
     * detector receives real touch events, so each listener sees only its own kind of input.
     */
    private GestureDetector mKeyGestureDetector, mTouchGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private OperationListener mOperationListener;

    /**
     * Divisor that turns a pixel distance into the units of SCROLL_DISTANCE_THRESHOLD; read once
     * from the activity in the constructor.
     */
    private float mDpi;

    /**
     * 操作の定義.<br/>
     * RemoteX: RemoteControl操作<br/>
     * GestureX: ジェスチャ操作<br/>
     * 基本的には、文言と定義をあわせる
     */
    public static HashMap<String, Integer> mOperationMap = new HashMap<String, Integer>() {{

        // Key entries come in threes per key name (press, Long, Double), numbered 1 to 45; each
        // key string is one that toOperation can build from a toKeyName result plus a suffix.
        put("RemoteUp", 1);
        put("RemoteUpLong", 2);
        put("RemoteUpDouble", 3);

        put("RemoteDown", 4);
        put("RemoteDownLong", 5);
        put("RemoteDownDouble", 6);

        put("RemoteLeft", 7);
        put("RemoteLeftLong", 8);
        put("RemoteLeftDouble", 9);

        put("RemoteRight", 10);
        put("RemoteRightLong", 11);
        put("RemoteRightDouble", 12);

        put("RemoteCenter", 13);
        put("RemoteCenterLong", 14);
        put("RemoteCenterDouble", 15);

        put("RemotePlayPause", 16);
        put("RemotePlayPauseLong", 17);
        put("RemotePlayPauseDouble", 18);

        put("RemoteRewind", 19);
        put("RemoteRewindLong", 20);
        put("RemoteRewindDouble", 21);

        put("RemoteForward", 22);
        put("RemoteForwardLong", 23);
        put("RemoteForwardDouble", 24);

        put("RemoteStop", 25);
        put("RemoteStopLong", 26);
        put("RemoteStopDouble", 27);

        put("RemoteNext", 28);
        put("RemoteNextLong", 29);
        put("RemoteNextDouble", 30);

        put("RemotePrevious", 31);
        put("RemotePreviousLong", 32);
        put("RemotePreviousDouble", 33);

        put("RemotePlay", 34);
        put("RemotePlayLong", 35);
        put("RemotePlayDouble", 36);

        put("RemotePause", 37);
        put("RemotePauseLong", 38);
        put("RemotePauseDouble", 39);

        put("RemoteSkipForward", 40);
        put("RemoteSkipForwardLong", 41);
        put("RemoteSkipForwardDouble", 42);

        put("RemoteSkipBackward", 43);
        put("RemoteSkipBackwardLong", 44);
        put("RemoteSkipBackwardDouble", 45);

        // TOUCH 動作
        put("GestureTap", 60);
        put("GestureLong", 61);
        put("GestureDouble", 62);
        // onScroll
        put("GestureSlideTop", 63);
        // Slide and flick names append the direction from direction(), so "GestureSlide" plus
        // "Left" gives 65.
        put("GestureSlideDown", 64);
        put("GestureSlideLeft", 65);
        put("GestureSlideRight", 66);
        // onFling
        put("GestureFlickTop", 67);
        put("GestureFlickDown", 68);
        put("GestureFlickRight", 69);
        put("GestureFlickLeft", 70);
        //pinch
        put("GesturePinch", 71);
    }};

    /**
     * The listener fields are all set by instance initialisers, which run before this body, so the
     * detectors never receive a null listener.
     */
    public GestureHandler(Activity activity) {
        mTouchGestureDetector = new GestureDetector(activity, mOnTouchGestureListener);
        mKeyGestureDetector = new GestureDetector(activity, mOnKeyGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(activity, mSimpleOnScaleGestureListener);
        mDpi = Util.getDpi(activity);
    }

    public boolean onTouchEvent(MotionEvent event, String playerStatus) {
        mPlayerStatus = playerStatus;
        // The scale detector sees each event before the touch detector, so onScaleBegin can set
        // mIsScaleHandle before onScroll or onFling checks it for the same event.
        mScaleGestureDetector.onTouchEvent(event);
        boolean rc = mTouchGestureDetector.onTouchEvent(event);
        // mIsSlide is cleared only after the touch detector has handled the release, because
        // onFling runs during that ACTION_UP and must still see the slide flag in order to skip
        // the flick.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mIsSlide) {
                Log.d(TAG, "Slide終了");
                mIsSlide = false;
            }
        }

        return rc;
    }


    /**
     * 通常のdispatchKeyEventから合成してGestureDetectorにわたす
     */
    public boolean dispatchKeyEvent(KeyEvent event, String playerStatus) {
        mPlayerStatus = playerStatus;
        // Auto-repeat downs of a held key are not forwarded, so the detector sees one down per
        // press and can time a long press; they are reported as handled, except for the volume
        // keys, which return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
            return event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN
                    && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP;
        }
        // The key code goes into the meta-state argument at coordinates 0,0, and every
        // key-listener callback reads it back with getMetaState; the key action works as a motion
        // action because KeyEvent.ACTION_DOWN and ACTION_UP share the values 0 and 1 with
        // MotionEvent's.
        MotionEvent me = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                event.getAction(), 0, 0, event.getKeyCode());
        return mKeyGestureDetector.onTouchEvent(me);
    }

    /**
     * True from the start of a pinch until 100 ms after it ends; while it is set, onScroll and
     * onFling do nothing, so pinching fingers are not also read as slides or flicks.
     */
    private boolean mIsScaleHandle = false;
    private ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleOnScaleGestureListener;
    {
        mSimpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.enter(TAG, "onScaleBegin " + mPinchEndDelayHandler);

                // A pending end-delay handler means the previous pinch ended less than 100 ms ago;
                // returning false declines the new scale gesture until the delayed runnable clears
                // the handler.
                if (mPinchEndDelayHandler != null) {
                    Log.w(TAG, "Ignore pinch event.");
                    return false;
                }

                mIsScaleHandle = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.enter(TAG, "onScale");

                // With no key code this becomes "GesturePinch" (71), and the listener receives the
                // detector itself as its payload.
                String operation = toOperation(PINCH, 0);
                operate(operation, detector, mPlayerStatus);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.enter(TAG, "onScaleEnd");
                // new Handler() binds to the looper of the thread delivering touch events; the
                // runnable clears both the scale flag and this reference together, reopening pinch
                // and scroll handling 100 ms after the scale gesture ends.
                mPinchEndDelayHandler = new Handler();
                mPinchEndDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.enter(TAG, "onScaleEnd Handler");
                        mIsScaleHandle = false;
                        mPinchEndDelayHandler = null;
                        Log.exit(TAG, "onScaleEnd Handler", "");
                    }
                }, 100);
            }

            protected Handler mPinchEndDelayHandler = null;
        };
    }

    /**
     * KeyEventから合成したMotionEventを処理する
     */
    private GestureDetector.SimpleOnGestureListener mOnKeyGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Logs the key code twice, once as its KeyEvent name and once as a number, both taken from
        // the meta-state slot that dispatchKeyEvent filled.
        private String toStr(MotionEvent me) {
            return KeyEvent.keyCodeToString(me.getMetaState()) + " keyCode=" + me.getMetaState() + " source=" + me.getSource();
        }

        @Override
        public void onLongPress(MotionEvent me) {
            Log.enter(TAG, "onLongPress", toStr(me));
            // Fired when the key stays down past the detector's long-press timeout; for example,
            // holding DPAD_UP gives "RemoteUpLong" (2), with the key code as an Integer payload.
            String operation = toOperation(LONG, me.getMetaState());
            operate(operation, me.getMetaState(), mPlayerStatus);
        }

        @Override
        public boolean onDown(MotionEvent me) {
            Log.enter(TAG, "onDown", toStr(me));
            // Returning false for the volume keys keeps their down from counting as handled; the
            // down of every other key is claimed.
            switch (me.getMetaState()) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return false;
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent me) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent me) {
            // Single taps are reported only from onSingleTapConfirmed, after the double-tap window
            // has passed, so a press that becomes a double tap does not also report a tap.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent me) {
            Log.enter(TAG, "onDoubleTap", toStr(me));
            // A second press inside the double-tap window gives the key name plus "Double", for
            // example "RemoteCenterDouble" (15).
            String operation = toOperation(DOUBLE, me.getMetaState());
            operate(operation, me.getMetaState(), mPlayerStatus);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent me) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent me) {
            Log.enter(TAG, "onSingleTapConfirmed", toStr(me));
            // A tap uses the bare key name, so DPAD_CENTER maps to "RemoteCenter" (13); a key that
            // toKeyName does not list yields an empty name and no callback.
            String operation = toOperation(TAP, me.getMetaState());
            operate(operation, me.getMetaState(), mPlayerStatus);
            return true;
        }

    };

    /**
     * OnTouchを利用したAPIのみを利用
     * onDownはじめのタッチが入るのでfalseでイベント処理に進まない -> trueに
     */
    private GestureDetector.SimpleOnGestureListener mOnTouchGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.enter(TAG, "onDown", "source=" + e.getSource());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent down) {
            Log.enter(TAG, "onLongPress", "source=" + down.getSource());
            // A meta state of 0 selects the "Gesture" prefix, giving "GestureLong" (61) with the
            // down MotionEvent as payload.
            String operation = toOperation(LONG, 0);
            operate(operation, down, mPlayerStatus);
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
            Log.enter(TAG, "onScroll", "disX=" + distanceX + " disY=" + distanceY);

            // During a pinch and just after it, scrolls are swallowed without starting a slide.
            if (mIsScaleHandle) {
                return true;
            }

            //Slide判定
            if (!mIsSlide) {
                // Once a slide has started it stays on until onTouchEvent sees ACTION_UP or
                // ACTION_CANCEL, so the three tests below run only until one of them succeeds.
                long time = move.getEventTime() - down.getDownTime();
                Log.d(TAG, "Slide判定 time=" + time);
                // Time test: a finger kept down for more than 300 ms before this move counts as
                // sliding, whatever the distance.
                if (time > SCROLL_TIME_THRESHOLD) {
                    Log.d(TAG, "Slide開始 時間");
                    mIsSlide = true;
                }

                if (!mIsSlide) {
                    double dx = Math.abs(move.getX() - down.getX());
                    double dy = Math.abs(move.getY() - down.getY());
                    // Straight-line distance from the down point divided by mDpi; for example,
                    // with mDpi 160 a move of 208 pixels gives 1.3 and starts a slide.
                    double dist = Math.sqrt(dx * dx + dy * dy) / mDpi;
                    Log.d(TAG, "Slide判定 dist=" + dist);
                    if (dist >= SCROLL_DISTANCE_THRESHOLD) {
                        Log.d(TAG, "Slide開始 距離");
                        mIsSlide = true;
                    }
                    if (!mIsSlide) {
                        // Distance per millisecond since the down, so a slow drag also starts a
                        // slide: 0.1 after 100 ms gives 0.001, below 0.0015. The division is done
                        // in double, so a time of 0 gives Infinity or NaN, and neither is below
                        // the threshold.
                        double velocity = dist / time;
                        Log.d(TAG, "Slide判定 velocity=" + String.format(Locale.JAPAN, "%.5f", velocity));
                        if (velocity < SCROLL_VELOCITY_THRESHOLD) {
                            Log.d(TAG, "Slide開始 速度");
                            mIsSlide = true;
                        }
                    }
                }
            }

            // A quick, short move that fails all three tests produces nothing here and is left to
            // onFling at release.
            if (!mIsSlide) {
                return true;
            }

            // Direction is measured from the original down point, not from the previous move; when
            // both axes stay within 10 pixels of the start, no operation is sent.
            String dir = direction(down, move);
            if (dir == null) {
                return true;
            }

            //ここでホントのスクロール処理
            String operation = toOperation(SLIDE + dir, 0);
            // The payload is this step's incremental scroll delta from the detector as {distanceX,
            // distanceY}, not the total offset from the down point.
            float[] dists = new float[]{distanceX, distanceY};
            operate(operation, dists, mPlayerStatus);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
            Log.enter(TAG, "onFling", "source=" + down.getSource());

            if (mIsScaleHandle) {
                return true;
            }

            // A gesture already read as a slide ends without a flick; this relies on onTouchEvent
            // clearing mIsSlide only after the detector has delivered the fling.
            if (mIsSlide) {
                //すでにSlide操作中である場合には処理しない
                return true;
            }

            Log.d(TAG, "Flick");
            String dir = direction(down, up);
            if (dir == null) {
                return true;
            }

            String operation = toOperation(FLICK + dir, 0);
            operate(operation, up, mPlayerStatus);

            return true;
        }

        // Picks the dominant axis of the total displacement, with equal magnitudes going to
        // horizontal; dx -30 and dy 20 gives LEFT, while dx 5 and dy -8 gives null because neither
        // exceeds FLICK_THRESHOLD.
        private String direction(MotionEvent down, MotionEvent move) {
            float dx = move.getX() - down.getX();
            float absX = Math.abs(dx);
            float dy = move.getY() - down.getY();
            float absY = Math.abs(dy);
            if (absX > FLICK_THRESHOLD || absY > FLICK_THRESHOLD) {
                return (absX >= absY) ?
                        //Horizontal
                        (dx > 0) ? RIGHT : LEFT :
                        //Vertical
                        (dy > 0) ? DOWN : TOP;
            } else {
                return null;
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent me) {
            Log.enter(TAG, "onDoubleTap", "source=" + me.getSource());
            String operation = toOperation(DOUBLE, 0);
            operate(operation, me, mPlayerStatus);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent me) {
            Log.enter(TAG, "onDoubleTapEvent", "source=" + me.getSource());
            // Returning false for the intermediate double-tap events leaves the double tap to be
            // reported once, from onDoubleTap.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent me) {
            Log.enter(TAG, "onSingleTapConfirmed", "source=" + me.getSource());
            String operation = toOperation(TAP, 0);
            operate(operation, me, mPlayerStatus);
            return true;
        }
    };

    /**
     * The listeners and toOperation join these fragments into the keys of mOperationMap; the
     * upward direction is TOP, matching "GestureSlideTop" and "GestureFlickTop".
     */
    private static final String GESTURE = "Gesture";
    private static final String TAP = "Tap";
    private static final String LONG = "Long";
    private static final String DOUBLE = "Double";
    private static final String SLIDE = "Slide";
    private static final String FLICK = "Flick";
    private static final String PINCH = "Pinch";
    private static final String LEFT = "Left";
    private static final String RIGHT = "Right";
    private static final String TOP = "Top";
    private static final String DOWN = "Down";

    /**
     * A metaState of 0 marks a touch gesture; any other value is a key code from dispatchKeyEvent.
     * Only Tap, Long and Double combine with a key name, and every other gesture on a key becomes
     * "", which has no map entry.
     */
    private static String toOperation(String operation, int metaState) {
        if (TextUtils.isEmpty(operation)) {
            return "";
        } else if (metaState == 0) {
            // For example, "SlideLeft" becomes "GestureSlideLeft" and "Pinch" becomes
            // "GesturePinch".
            return GESTURE + operation;
        } else {
            String keyName = toKeyName(metaState);
            // A tap takes no suffix, so a plain DPAD_UP press maps to "RemoteUp" (1), while Long
            // and Double append theirs, as in "RemoteUpLong" (2).
            if ("Tap".equals(operation)) {
                //タップだけは変わる
                operation = keyName;
            } else if ("Long".equals(operation)) {
                operation = keyName + operation;
            } else if ("Double".equals(operation)) {
                operation = keyName + operation;
            } else {
                // 必要があれば組み合わせロジックを追加
                operation = "";
            }
            return operation;
        }
    }

    public void setListener(OperationListener listener) {
        mOperationListener = listener;
    }

    /**
     * metaState is a payload whose type depends on the caller: an Integer key code for keys, a
     * MotionEvent for touch taps, long presses and flicks, a float[] of scroll deltas for slides,
     * or the ScaleGestureDetector for pinches. A name with no map entry is dropped without a
     * callback.
     */
    private void operate(String operation, Object metaState, String playerStatus) {
        Log.enter(TAG, "operate", operation + " playerStatus=" + playerStatus);

        if (mOperationListener == null) {
            return;
        }

        Integer op = mOperationMap.get(operation);
        if (op == null) {
            return;
        }

        mOperationListener.onOperate(op, metaState, playerStatus);
    }

    /**
     * 再生状態を表す文字列を返す.<br/>
     * 優先順位は Ad, Panorama, Live, Main の順。全てのフラグがfalseの場合は空文字
     */
    public static String getPlayerStatusString(boolean isMain, boolean isLive, boolean isPanorama, boolean isAd) {
        // For example, isMain and isLive both true give "Live", because the checks stop at the
        // first flag that is set.
        String playerStatus = "";
        if (isAd) {
            playerStatus = "Ad";
        } else if (isPanorama) {
            playerStatus = "Panorama";
        } else if (isLive) {
            playerStatus = "Live";
        } else if (isMain) {
            playerStatus = "Main";
        }
        return playerStatus;
    }


    /**
     * Maps a platform key code to the "Remote" prefix used in mOperationMap; any unlisted code
     * gives "", which toOperation turns into a name with no entry.
     */
    private static String toKeyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return "RemoteBack";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "RemoteUp";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "RemoteDown";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "RemoteLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "RemoteRight";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "RemoteCenter";
            //再生・一時停止（トグル）
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "RemotePlayPause";
            //再生停止
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "RemoteStop";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "RemoteNext";
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                return "RemoteSkipForward";
            //再生
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "RemotePlay";
            //一時停止
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "RemotePause";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "RemotePrevious";
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                return "RemoteSkipBackward";
            //早送り
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return "RemoteForward";
            //巻き戻し
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return "RemoteRewind";
            default:
                return "";
        }
    }

    /**
     * Set through setListener; onOperate receives the code from mOperationMap, the payload
     * described at operate, and the status string from the latest event call.
     */
    public interface OperationListener {

        void onOperate(int operation, Object metaObject, String playerStatus);
    }
}
