/*
 * Turns touch gestures and remote-control key presses into player action codes and posts them to a
 * Handler. Touch events go through one GestureDetector. Key events are rewritten as MotionEvents
 * that carry the key code in metaState and go through a second detector, so key taps, long presses
 * and double presses are detected by the same timing rules as touches. Each gesture becomes an
 * operation name such as TouchTap or RemoteLeftLong, which operate looks up in the table for the
 * current player status. init fills those tables from built-in defaults and the local action_bind
 * JSON, and must run before any event arrives.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

import org.json.JSONObject;

public class KeyGestureHandler {
    private static final String TAG = KeyGestureHandler.class.getSimpleName();

    /**
     * Status last passed to onTouchEvent or dispatchKeyEvent; callbacks that fire after a delay,
     * such as onSingleTapConfirmed or onLongPress, use whatever status was stored last.
     */
    private String mPlayerStatus;

    /**
     * Held weakly so this object does not keep the Handler alive; operate sends nothing once it
     * has been collected.
     */
    private WeakReference<Handler> mHandler;

    private GestureDetector mTouchGestureDetector;
    private GestureDetector mKeyGestureDetector;

    // 各ステータスごとのアクションハッシュ
    private HashMap<String, HashMap<String, Integer>> mActionsByStatus = new HashMap<>(4);

    // 設定JSONで使われるアクション名とアプリ内のアクションコード対応
    private HashMap<String, Integer> mActionMap =
            new HashMap<String, Integer>() {
                {
                    // Only these names are accepted as values in action_bind; parse turns any
                    // other name back into the default code. Code 100 (None) makes operate send
                    // nothing, except for RemoteCenter.
                    put("None", 100);
                    put("SkipForward", 107);
                    put("SkipBackward", 108);
                    put("MoveForward", 109);
                    put("MoveBackward", 110);
                    put("ShowOverlayWebView", 111);
                    put("Play", 103);
                    put("Pause", 104);
                    put("TogglePlayPause", 105);
                    put("ClosePlayer", 106);
                    put("ShowController", 112);
                    put("HideController", 113);
                    put("ToggleController", 114);
                    put("PlayNext", 115);
                    put("PlayPrevious", 116);
                    put("FocusSkipAd", 117);
                    put("SkipAd", 118);
                    put("EnlageVideo", 119);
                    put("SlideVideo", 120);
                    put("ToggleSubtitle", 122);
                    put("ToggleSpeed", 123);
                }
            };

    // main, live, panoramaのデフォルトアクション
    private HashMap<String, Integer> mDefaultActionsMain =
            new HashMap<String, Integer>() {
                {
                    // RemoteUp
                    put("RemoteUp", 92);
                    // Keys follow the names built by toOperation: the key name alone for a tap,
                    // with Long or Double appended otherwise. Codes 91, 92 and 93 are not in
                    // mActionMap, so a JSON setting can keep them only by falling back to the
                    // default.
                    put("RemoteUpLong", 100);
                    put("RemoteUpDouble", 100);
                    // RemoteDown
                    put("RemoteDown", 112);
                    put("RemoteDownLong", 100);
                    put("RemoteDownDouble", 100);
                    // RemoteLeft
                    put("RemoteLeft", 110);
                    put("RemoteLeftLong", 110);
                    put("RemoteLeftDouble", 100);
                    // RemoteRight
                    put("RemoteRight", 109);
                    put("RemoteRightLong", 109);
                    put("RemoteRightDouble", 100);
                    // RemoteCenter
                    put("RemoteCenter", 91);
                    put("RemoteCenterLong", 100);
                    put("RemoteCenterDouble", 100);
                    // RemotePlayPause
                    put("RemotePlayPause", 105);
                    put("RemotePlayPauseLong", 100);
                    put("RemotePlayPauseDouble", 100);
                    // RemoteRewind
                    put("RemoteRewind", 110);
                    put("RemoteRewindLong", 110);
                    put("RemoteRewindDouble", 100);
                    // RemoteForward
                    put("RemoteForward", 109);
                    put("RemoteForwardLong", 109);
                    put("RemoteForwardDouble", 100);

                    // TouchTap
                    put("TouchTap", 114);
                    // By the mActionMap names, a long touch toggles play/pause, a double tap gives
                    // EnlageVideo, and right and left flicks give SkipForward and SkipBackward.
                    put("TouchLong", 105);
                    put("TouchDouble", 119);
                    put("TouchSlideTop", 100);
                    put("TouchSlideDown", 100);
                    put("TouchSlideLeft", 100);
                    put("TouchSlideRight", 100);
                    put("TouchFlickTop", 100);
                    put("TouchFlickDown", 100);
                    put("TouchFlickRight", 107);
                    put("TouchFlickLeft", 108);
                }
            };

    // ad（広告）のデフォルトアクション
    private HashMap<String, Integer> mDefaultActionsAd =
            new HashMap<String, Integer>() {
                {
                    // RemoteUp
                    put("RemoteUp", 112);
                    // In the Ad table most keys show the controller (112), and a double press of
                    // RemoteRight gives SkipAd (118).
                    put("RemoteUpLong", 100);
                    put("RemoteUpDouble", 100);
                    // RemoteDown
                    put("RemoteDown", 112);
                    put("RemoteDownLong", 100);
                    put("RemoteDownDouble", 100);
                    // RemoteLeft
                    put("RemoteLeft", 112);
                    put("RemoteLeftLong", 100);
                    put("RemoteLeftDouble", 100);
                    // RemoteRight
                    put("RemoteRight", 93);
                    put("RemoteRightLong", 100);
                    put("RemoteRightDouble", 118);
                    // RemoteCenter
                    put("RemoteCenter", 114);
                    put("RemoteCenterLong", 100);
                    put("RemoteCenterDouble", 100);
                    // RemotePlayPause
                    put("RemotePlayPause", 105);
                    put("RemotePlayPauseLong", 100);
                    put("RemotePlayPauseDouble", 100);
                    // RemoteRewind
                    put("RemoteRewind", 112);
                    put("RemoteRewindLong", 100);
                    put("RemoteRewindDouble", 100);
                    // RemoteForward
                    put("RemoteForward", 112);
                    put("RemoteForwardLong", 100);
                    put("RemoteForwardDouble", 100);

                    // TouchTap
                    put("TouchTap", 114);
                    put("TouchLong", 105);
                    put("TouchDouble", 100);
                    put("TouchSlideTop", 100);
                    put("TouchSlideDown", 100);
                    put("TouchSlideLeft", 100);
                    put("TouchSlideRight", 100);
                    put("TouchFlickTop", 100);
                    put("TouchFlickDown", 100);
                    put("TouchFlickRight", 100);
                    put("TouchFlickLeft", 100);
                }
            };

    /**
     * Used by onScroll to turn pixel distances into inches; set once in the constructor.
     */
    private float mDpi = 0.0f;
    /**
     * Set once a scroll qualifies as a slide; stays set until onTouchEvent sees ACTION_UP or
     * ACTION_CANCEL, and
     * while set, onFling is ignored.
     */
    private boolean mIsSlie = false;

    /**
     * Java runs field initializers before the constructor body, so both listener fields are
     * already assigned when the detectors are built here.
     */
    public KeyGestureHandler(Activity activity, Handler handler) {
        mHandler = new WeakReference<>(handler);
        mTouchGestureDetector = new GestureDetector(activity, mOnTouchGestureListener);
        mKeyGestureDetector = new GestureDetector(activity, mOnKeyGestureListener);

        mDpi = Util.getDpi(activity);
    }

    // ジェスチャーの検出時動作
    private GestureDetector.SimpleOnGestureListener mOnTouchGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                // Minimum travel in pixels on either axis before direction reports any direction.
                private static final int FLICK_THRESHOLD = 150;

                // 他のイベントで戻り値としてtrueを返す場合には、onDown()を必ず実装
                @Override
                public boolean onDown(MotionEvent e) {
                    Log.enter(TAG, "onDown", "source=" + e.getSource());

                    // Returning true makes the detector report the down as handled, which a view
                    // needs in order to keep receiving the rest of the gesture.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    Log.enter(TAG, "onLongPress", "source=" + e.getSource());

                    String operation = toOperation("Long", KeyEvent.KEYCODE_UNKNOWN);
                    operate(operation, KeyEvent.KEYCODE_UNKNOWN, e, mPlayerStatus);
                }

                @Override
                public boolean onScroll(
                        MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    Log.enter(TAG, "onScroll", "source=" + e1.getSource());

                    // A scroll becomes a slide once any of three rules matches; after that the
                    // flag stays set until the finger lifts, so later moves skip these checks.
                    if (!mIsSlie) {
                        // SLIDE判定1：時間指定
                        long time = e2.getEventTime() - e1.getDownTime();
                        Log.d(TAG, "Slide判定 time=" + time);

                        // Rule 1: more than 300 ms from the first down to this move, e.g. a finger
                        // held still and then dragged.
                        if (time > 300) {
                            Log.d(TAG, "Slide開始 時間");
                            mIsSlie = true;
                        }

                        if (!mIsSlie) {
                            // SLIDE判定2：距離1.3inch以上
                            double x = Math.abs((double) (e2.getX() - e1.getX()));
                            double y = Math.abs((double) (e2.getY() - e1.getY()));

                            // Pixels divided by mDpi give inches; at 320 dpi a move of 416 pixels
                            // is exactly 1.3 inches.
                            double dist = Math.sqrt((x * x + y * y)) / (double) mDpi;

                            Log.d(TAG, "Slide判定 dist=" + dist);
                            if (dist >= 1.3d) {
                                Log.d(TAG, "Slide開始 距離");
                                mIsSlie = true;
                            }

                            if (!mIsSlie) {
                                // SLIDE判定3：
                                // distをtimeで割って0.001未満ならSlideとする
                                double velocity = dist / time;
                                Log.d(
                                        TAG,
                                        "Slide判定 velocity="
                                                + String.format(Locale.US, "%.5f", velocity));
                                // dist is in inches and time in milliseconds, so 0.001 means
                                // slower than one inch per second; e.g. 0.2 inch in 250 ms gives
                                // 0.0008 and starts a slide.
                                if (velocity < 0.001d) {
                                    Log.d(TAG, "Slide開始 速度");
                                    mIsSlie = true;
                                }
                            }
                        }
                    }

                    // Until a rule matches, moves are consumed without an action, so a quick swipe
                    // can still end as a flick.
                    if (!mIsSlie) {
                        return true;
                    }

                    // Once sliding, every further onScroll sends the slide operation again for the
                    // direction measured from the first down, so one slide can post many messages.
                    String direction = direction(e1, e2);
                    if (direction == null) {
                        return true;
                    }

                    String operation = toOperation("Slide" + direction, KeyEvent.KEYCODE_UNKNOWN);
                    operate(operation, KeyEvent.KEYCODE_UNKNOWN, e2, mPlayerStatus);

                    return true;
                }

                @Override
                public boolean onFling(
                        MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    Log.enter(TAG, "onFling", "source=" + e1.getSource());

                    // A gesture that already counted as a slide never also produces a flick.
                    if (mIsSlie) {
                        return true;
                    }

                    Log.d(TAG, "Flick");

                    String direction = direction(e1, e2);
                    if (direction == null) {
                        return true;
                    }

                    // e.g. a fast swipe to the right gives TouchFlickRight, which the Main default
                    // binds to SkipForward (107).
                    String operation = toOperation("Flick" + direction, KeyEvent.KEYCODE_UNKNOWN);
                    operate(operation, KeyEvent.KEYCODE_UNKNOWN, e2, mPlayerStatus);

                    return true;
                }

                // Returns null below the threshold; otherwise the larger axis wins, e.g. dx=200,
                // dy=-50 gives Right and dx=-100, dy=-180 gives Top.
                private String direction(MotionEvent e1, MotionEvent e2) {
                    float dx, absDx, dy, absDy;

                    dx = e2.getX() - e1.getX();
                    absDx = Math.abs(dx);

                    dy = e2.getY() - e1.getY();
                    absDy = Math.abs(dy);

                    if (absDy > FLICK_THRESHOLD || absDx > FLICK_THRESHOLD) {
                        String direction = "";
                        // Equal travel on both axes counts as horizontal.
                        if (absDx >= absDy) {
                            if (dx > 0) {
                                direction = "Right";
                            } else {
                                direction = "Left";
                            }
                        } else {
                            if (dy > 0) {
                                direction = "Down";
                            } else {
                                direction = "Top";
                            }
                        }
                        return direction;
                    } else {
                        return null;
                    }
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.enter(TAG, "onDoubleTap", "source=" + e.getSource());

                    // A second tap inside the double-tap timeout lands here instead of
                    // onSingleTapConfirmed, so a double tap never also sends TouchTap.
                    String operation = toOperation("Double", KeyEvent.KEYCODE_UNKNOWN);
                    operate(operation, KeyEvent.KEYCODE_UNKNOWN, e, mPlayerStatus);

                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    Log.enter(TAG, "onDoubleTapEvent", "source=" + e.getSource());
                    // セカンダリダウン・ムーブ・ストップ・キャンセルで呼ばれるらしい

                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Log.enter(TAG, "onSingleTapConfirmed", "source=" + e.getSource());

                    // Fires only after the double-tap timeout passes without a second tap, so a
                    // tap acts with that delay.
                    String operation = toOperation("Tap", KeyEvent.KEYCODE_UNKNOWN);
                    operate(operation, KeyEvent.KEYCODE_UNKNOWN, e, mPlayerStatus);

                    return true;
                }
            };

    // キー操作をジェスチャーとして検出した時の動作（キーコードはmetaStateに格納）
    private GestureDetector.SimpleOnGestureListener mOnKeyGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    Log.enter(TAG, "onDown", toStr(e));

                    // dispatchKeyEvent stores the key code in metaState, so each callback of this
                    // listener reads it back from there.
                    int keyCode = e.getMetaState();

                    // VOLUME キーダウンの場合は、Falseを返し、動作させる
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                            || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        // Returning false lets dispatchKeyEvent report the volume key-down as not
                        // consumed by this handler.
                        return false;
                    } else {
                        return true;
                    }
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    // 表示しない
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // 押し込み・移動・リリースどこで呼ばれるか不明のため、何もせず
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    Log.enter(TAG, "onLongPress", toStr(e));

                    // e.g. DPAD_LEFT reported as a long press becomes RemoteLeftLong, which the
                    // Main default binds to MoveBackward (110).
                    int keyCode = e.getMetaState();
                    String operation = toOperation("Long", keyCode);
                    operate(operation, keyCode, e, mPlayerStatus);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.enter(TAG, "onDoubleTap", toStr(e));

                    int keyCode = e.getMetaState();
                    // e.g. two quick presses of DPAD_RIGHT give RemoteRightDouble, which in the Ad
                    // table is SkipAd (118).
                    String operation = toOperation("Double", keyCode);
                    operate(operation, keyCode, e, mPlayerStatus);

                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    // セカンダリダウン・ムーブ・ストップ・キャンセルで呼ばれるらしい

                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Log.enter(TAG, "onSingleTapConfirmed", toStr(e));

                    int keyCode = e.getMetaState();
                    // A single key press gives just the key name, e.g. DPAD_CENTER gives
                    // RemoteCenter.
                    String operation = toOperation("Tap", keyCode);
                    operate(operation, keyCode, e, mPlayerStatus);

                    return true;
                }

                private String toStr(MotionEvent e) {
                    // Builds log text from the key code held in metaState, both as a KeyEvent name
                    // and as a number.
                    return KeyEvent.keyCodeToString(e.getMetaState())
                            + " keyCode="
                            + e.getMetaState()
                            + " source="
                            + e.getSource();
                }
            };

    /**
     * Must run before events are dispatched, since operate needs at least the Main table.
     */
    public void init(Context context) {
        Log.enter(TAG, "init");

        // 各ステータスに、デフォルトアクションをセット
        mActionsByStatus.put("Main", mDefaultActionsMain);
        // Defaults go in first, so Main and Ad have a table even when action_bind is missing; Live
        // and Panorama get a table only from JSON, and otherwise operate falls back to Main.
        mActionsByStatus.put("Ad", mDefaultActionsAd);

        // ローカルのaction_bind設定を読み込む
        JSONObject json = ResourceUtils.loadJsonObjFromLocal(context, "action_bind");
        if (json == null) {
            return;
        }

        // One JSON key can name several statuses joined by "|", and its object then applies to
        // each of them.
        for (Iterator i = json.keys(); i.hasNext(); ) {
            String key = (String) i.next();
            // e.g. key "Main|Live" becomes "|Main|Live|" and matches both statuses, while "Ad2"
            // becomes "|Ad2|" and does not match "|Ad|".
            String prefix = "|" + key + "|"; // 文字列が含まれているかの判定のため

            if (prefix.contains("|Main|")) {
                // Each status is parsed from its built-in defaults, not from an earlier JSON
                // entry, so when several keys name the same status the one iterated last replaces
                // the others.
                HashMap<String, Integer> actions =
                        parse((JSONObject) json.opt(key), mDefaultActionsMain, "Main");
                mActionsByStatus.put("Main", actions);
            }

            if (prefix.contains("|Live|")) {
                HashMap<String, Integer> actions =
                        parse((JSONObject) json.opt(key), mDefaultActionsMain, "Live");
                mActionsByStatus.put("Live", actions);
            }

            if (prefix.contains("|Panorama|")) {
                HashMap<String, Integer> actions =
                        parse((JSONObject) json.opt(key), mDefaultActionsMain, "Panorama");
                mActionsByStatus.put("Panorama", actions);
            }

            if (prefix.contains("|Ad|")) {
                HashMap<String, Integer> actions =
                        parse((JSONObject) json.opt(key), mDefaultActionsAd, "Ad");
                mActionsByStatus.put("Ad", actions);
            }
        }
    }

    // ステータスごとのJSON解析
    private HashMap<String, Integer> parse(
            JSONObject json, HashMap<String, Integer> defaultActions, String playerStatus) {
        Log.enter(TAG, "parse", "playerStatus=" + playerStatus);

        // 指定ステータスの記載がなければ、nullを返す
        if (json == null) {
            return null;
        }

        // デフォルトアクションと同じキーで作成
        HashMap<String, Integer> actions = new HashMap<String, Integer>(defaultActions.size());
        actions.clear();

        // Only names present in the default table are read and any other JSON names are ignored,
        // so the result has exactly the default table's keys.
        for (String name : defaultActions.keySet()) {
            String operation = Util.optStringFromJson(json, name, "Default");

            // アプリに定義済みの操作をアクションコードに変更（設定からの指定値はActionMapで定義されている）
            Integer code = mActionMap.get(operation);
            // e.g. in Main, "RemoteUp": "Play" gives 103, while "RemoteUp": "Default" or an
            // unknown name keeps 92; "Default" is not a key of mActionMap, which is why it falls
            // through here.
            if (code == null) {
                // 指定がデフォルト、もしくはmActionMapで未定義なら、デフォルトアクションをセット
                code = defaultActions.get(name);
            }

            actions.put(name, code);
        }

        return actions;
    }

    public boolean onTouchEvent(MotionEvent e, String playerStatus) {
        mPlayerStatus = playerStatus;

        // The detector runs first, so a fling reported on this ACTION_UP still sees mIsSlie set
        // and is skipped; only afterwards is the flag cleared for the next gesture.
        boolean result = mTouchGestureDetector.onTouchEvent(e);

        // Slideの終了をACTION_UP・ACTION_CANCELで取得
        if ((e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_CANCEL)
                && mIsSlie) {
            Log.d(TAG, "Slide終了");
            mIsSlie = false;
        }

        return result;
    }

    /**
     * KeyEvent and MotionEvent use the same values for ACTION_DOWN and ACTION_UP, so the action
     * passes through unchanged, and the detector sees a press and release at (0, 0) with the key's
     * own timing.
     */
    public boolean dispatchKeyEvent(KeyEvent e, String playerStatus) {
        mPlayerStatus = playerStatus;

        // キーコードをmetaStateに入れたMotionEventに変換してジェスチャー検出に渡す
        MotionEvent me =
                MotionEvent.obtain(
                        e.getDownTime(), e.getEventTime(), e.getAction(), 0.0f, 0.0f, e.getKeyCode());
        // The result is the detector's, e.g. false for a volume key-down because onDown returns
        // false.
        return mKeyGestureDetector.onTouchEvent(me);
    }

    /**
     * Touch gestures get a Touch prefix, e.g. ("Long", KEYCODE_UNKNOWN) gives TouchLong and
     * ("SlideLeft", KEYCODE_UNKNOWN) gives TouchSlideLeft; for keys, only Tap, Long and Double
     * build a name and any other gesture gives "".
     */
    private static String toOperation(String gesture, int code) {
        String operation = "";

        if (TextUtils.isEmpty(gesture)) {
            operation = "";
        } else if (code == KeyEvent.KEYCODE_UNKNOWN) {
            // TOUCHの場合
            operation = "Touch" + gesture;
        } else {
            // KEYの場合
            String gest = toKeyName(code);

            if ("Tap".equals(gesture)) {
                operation = gest;
            } else if ("Long".equals(gesture)) {
                // e.g. ("Long", DPAD_UP) gives RemoteUpLong.
                operation = gest + gesture;
            } else if ("Double".equals(gesture)) {
                operation = gest + gesture;
            }
        }

        return operation;
    }

    private void operate(String operation, int code, MotionEvent event, String playerStatus) {
        Log.enter(TAG, "operate", operation + " playerStatus=" + playerStatus);

        // Statuses with no table, including the "" from getPlayerStatusString, use the Main table.
        HashMap<String, Integer> actions = mActionsByStatus.get(playerStatus);

        // 定義されていないステータスが指定された場合は、Mainを使用する
        if (actions == null) {
            Log.d(TAG, "Fallback to Main.");

            actions = mActionsByStatus.get("Main");
        }

        Integer action = actions.get(operation);

        // Operations with no entry, such as those from keys toKeyName does not name, stop here
        // with only a warning.
        if (action == null) {
            Log.w(TAG, "action == null");
            return;
        }

        Handler handler = mHandler.get();
        if (handler == null) {
            return;
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("operation", operation);
        map.put("keyCode", code);
        map.put("event", event);

        // RemoteCenterの場合は、元のアクションを添えて別メッセージで送る
        if (operation.equals("RemoteCenter")) {
            // RemoteCenter is always sent as message 101 with the looked-up code in
            // originalAction, even when that code is 100 (None).
            map.put("originalAction", action);
            handler.sendMessage(handler.obtainMessage(101, 0, 0, map));
            return;
        }

        // For every other operation, None (100) sends nothing.
        if (action == 100) {
            return;
        }

        // The action code becomes the message's what; obj carries the operation name, the key code
        // (KEYCODE_UNKNOWN for touch) and the event.
        handler.sendMessage(handler.obtainMessage(action, 0, 0, map));
    }

    /**
     * Checks in priority order Ad, Panorama, Live, Main, e.g. a live 360 stream during an ad gives
     * "Ad" and without the ad gives "Panorama".
     */
    public static String getPlayerStatusString(
            boolean isMainContent, boolean isLiveMode, boolean is360, boolean isAd) {
        if (isAd) {
            return "Ad";
        }

        if (is360) {
            return "Panorama";
        }

        if (isLiveMode) {
            return "Live";
        }

        if (isMainContent) {
            return "Main";
        }

        // No table is stored under "", so operate falls back to Main for this value.
        return "";
    }

    /**
     * Any key code not listed returns "", which makes a key tap's operation "", an entry found in
     * no table.
     */
    private static String toKeyName(int keyCode) {
        String name = "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                name = "RemoteUp";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                name = "RemoteRight";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                name = "RemoteDown";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                name = "RemoteLeft";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                name = "RemoteCenter";
                break;
            case KeyEvent.KEYCODE_BACK:
                name = "RemoteBack";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                name = "RemotePlayPause";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                name = "RemoteRewind";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                name = "RemoteForward";
                break;
            default:
                // 上記以外は省略
                break;
        }
        return name;
    }
}
