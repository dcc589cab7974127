/*
 * Defines the integer codes for remote-control keys, touch gestures, controller buttons and player
 * actions, plus two default tables that turn an input code into an action code. One table is for
 * normal playback and the other is for ads. REMOTE codes (1–45) and GESTURE codes (60–71) are the
 * table keys, and WHAT codes (91–93, 100–130) are the values. toActionName turns a Message's what
 * field back into the action constant's name as a string. Both tables are public, static and
 * non-final, so every part of the program reads and can change the same two maps.
 */
package jp.co.welnono.ulizaplayer;

import android.os.Message;

import java.util.HashMap;

/**
 * Has only static constants, two static maps and one static method, with no instance state, so no
 * object of it is needed to use any member.
 */
public class UlizaPlayerInterface {

    //REMOTE
    public static final int REMOTE_UP = 1;
    /**
     * REMOTE codes come in triples of press, long press and double press, counting up from 1. Each
     * press code is 3k+1, its long press is one more and its double press is two more. For
     * example, REMOTE_RIGHT is 10, REMOTE_RIGHT_LONG is 11 and REMOTE_RIGHT_DOUBLE is 12.
     */
    public static final int REMOTE_UP_LONG = 2;
    public static final int REMOTE_UP_DOUBLE = 3;
    public static final int REMOTE_DOWN = 4;
    public static final int REMOTE_DOWNLONG = 5;
    public static final int REMOTE_DOWNDOUBLE = 6;
    public static final int REMOTE_LEFT = 7;
    public static final int REMOTE_LEFT_LONG = 8;
    public static final int REMOTE_LEFT_DOUBLE = 9;
    public static final int REMOTE_RIGHT = 10;
    public static final int REMOTE_RIGHT_LONG = 11;
    public static final int REMOTE_RIGHT_DOUBLE = 12;
    public static final int REMOTE_CENTER = 13;
    public static final int REMOTE_CENTER_LONG = 14;
    public static final int REMOTE_CENTER_DOUBLE = 15;

    /**
     * The media-key triples carry on from 16 with no gap after the directional keys, up to 45. A
     * new key triple would take 46–48, which stays below the gesture block.
     */
    public static final int REMOTE_PLAY_PAUSE = 16;
    public static final int REMOTE_PLAY_PAUSE_LONG = 17;
    public static final int REMOTE_PLAY_PAUSE_DOUBLE = 18;
    public static final int REMOTE_REWIND = 19;
    public static final int REMOTE_REWIND_LONG = 20;
    public static final int REMOTE_REWIND_DOUBLE = 21;
    public static final int REMOTE_FORWARD = 22;
    public static final int REMOTE_FORWARD_LONG = 23;
    public static final int REMOTE_FORWARD_DOUBLE = 24;
    public static final int REMOTE_STOP = 25;
    public static final int REMOTE_STOP_LONG = 26;
    public static final int REMOTE_STOP_DOUBLE = 27;
    public static final int REMOTE_NEXT = 28;
    public static final int REMOTE_NEXT_LONG = 29;
    public static final int REMOTE_NEXT_DOUBLE = 30;
    public static final int REMOTE_PREVIOUS = 31;
    public static final int REMOTE_PREVIOUS_LONG = 32;
    public static final int REMOTE_PREVIOUS_DOUBLE = 33;
    public static final int REMOTE_PLAY = 34;
    public static final int REMOTE_PLAY_LONG = 35;
    public static final int REMOTE_PLAY_DOUBLE = 36;
    public static final int REMOTE_PAUSE = 37;
    public static final int REMOTE_PAUSE_LONG = 38;
    public static final int REMOTE_PAUSE_DOUBLE = 39;
    public static final int REMOTE_SKIP_FORWARD = 40;
    public static final int REMOTE_SKIP_FORWARD_LONG = 41;
    public static final int REMOTE_SKIP_FORWARD_DOUBLE = 42;
    public static final int REMOTE_SKIP_BACKWARD = 43;
    public static final int REMOTE_SKIP_BACKWARD_LONG = 44;
    public static final int REMOTE_SKIP_BACKWARD_DOUBLE = 45;

    //GESTURE
    public static final int GESTURE_TAP = 60;
    /**
     * Gesture codes start at 60, leaving a gap after 45. Because of that gap, remote and gesture
     * codes can be keys in the same action map without colliding.
     */
    public static final int GESTURE_LONG = 61;
    public static final int GESTURE_DOUBLE = 62;
    public static final int GESTURE_SLIDE_TOP = 63;
    public static final int GESTURE_SLIDE_DOWN = 64;
    public static final int GESTURE_SLIDE_LEFT = 65;
    public static final int GESTURE_SLIDE_RIGHT = 66;
    public static final int GESTURE_FLICK_TOP = 67;
    public static final int GESTURE_FLICK_DOWN = 68;
    public static final int GESTURE_FLICK_RIGHT = 69;
    public static final int GESTURE_FLICK_LEFT = 70;
    public static final int GESTURE_PINCH = 71;

    //CONTROLLER
    public static final int CONTROLLER_CLOSE = 1;
    /**
     * Controller codes start again at 1, so they share the numbers 1–14 with REMOTE_UP through
     * REMOTE_RIGHT_LONG. A bare int does not show which set it belongs to. Neither default map
     * uses these codes as keys.
     */
    public static final int CONTROLLER_PLAY_PAUSE = 2;
    public static final int CONTROLLER_SKIP_FORWARD = 3;
    public static final int CONTROLLER_SKIP_BACKWARD = 4;
    public static final int CONTROLLER_SKIP_AD = 5;
    public static final int CONTROLLER_OPTOUT_GOOGLE_ANALYTICS = 6;
    public static final int CONTROLLER_AD_SITE = 7;
    public static final int CONTROLLER_SPEED = 8;
    public static final int CONTROLLER_SUBTITLE = 9;
    public static final int CONTROLLER_LIVE = 10;
    public static final int CONTROLLER_FULLSCREEN = 11;
    public static final int CONTROLLER_CARD_BOARD_MODE = 12;
    public static final int CONTROLLER_REPLAY = 13;
    public static final int CONTROLLER_SHOWN_NAVIGATION = 14;



    /**
     * A single-method callback that receives an event type, an event object and a string, and
     * returns a boolean. Since it has only one abstract method, it can be written as a lambda
     * where the build allows it.
     */
    public interface GestureListener {
        boolean onOperate(int eventType, Object eventObject, String appicationParametor);
    }

    /**
     * A single-method callback taking one int and returning a boolean. Like GestureListener, it
     * can be written as a lambda.
     */
    public interface MovieControllerListener {
        /**
         * ID(ULIZAプレイヤーライブラリ定義)
         */
        boolean onClick(int contoller);
    }

    //WHAT
    public static final int WHAT_NONE = 100;
    /**
     * WHAT codes from 100 to 130 are contiguous. WHAT_NONE (100) is the value the tables store for
     * inputs that should do nothing, so a lookup for those inputs returns a code rather than null.
     */
    public static final int WHAT_FIX = 101;
    public static final int WHAT_CHANGE_FOCUS = 102;

    public static final int WHAT_PLAY = 103;
    public static final int WHAT_PAUSE = 104;
    public static final int WHAT_TOGGLE_PLAY_PAUSE = 105;
    public static final int WHAT_CLOSE_PLAYER = 106;
    public static final int WHAT_SKIP_FORWARD = 107;
    public static final int WHAT_SKIP_BACKWARD = 108;
    public static final int WHAT_MOVE_FORWARD = 109;
    public static final int WHAT_MOVE_BACKWARD = 110;

    /**
     * The values continue one by one to 130. A new action added after WHAT_SCALE_VIDEO would take
     * 131 and would also need a case in toActionName to get a name.
     */
    public static final int WHAT_SHOW_OVERLAY_WEBVIEW = 111;
    public static final int WHAT_SHOW_CONTROLLER = 112;
    public static final int WHAT_HIDE_CONTROLLER = 113;
    public static final int WHAT_TOGGLE_CONTROLLER = 114;
    public static final int WHAT_PLAY_NEXT = 115;
    public static final int WHAT_PLAY_PREVIOUS = 116;
    public static final int WHAT_FOCUS_SKIP_AD = 117;
    public static final int WHAT_SKIP_AD = 118;
    public static final int WHAT_ENLARGE_VIDEO = 119;
    public static final int WHAT_SLIDE_VIDEO = 120;
    public static final int WHAT_MOVE_VIEWPORT = 121;
    public static final int WHAT_TOGGLE_SUBTITLE = 122;
    public static final int WHAT_TOGGLE_SPEED = 123;
    public static final int WHAT_OPTOUT_GOOGLE_ANALYTICS = 124;
    public static final int WHAT_OPEN_AD_SITE = 125;
    public static final int WHAT_LIVE = 126;
    public static final int WHAT_TOGGLE_FULLSCREEN = 127;
    public static final int WHAT_START_CARD_BOAD_MODE = 128;
    public static final int WHAT_REPLAY = 129;
    public static final int WHAT_SCALE_VIDEO = 130;

    //WHAT SPECIAL
    public static final int WHAT_UP_SPECIAL = 92;
    /**
     * The special codes sit below the 100–130 block and are not in order: UP is 92, CENTER is 91
     * and RIGHT_AD is 93. A check for 100..130 would therefore leave these three out.
     */
    public static final int WHAT_CENTER_SPECIAL = 91;
    public static final int WHAT_RIGHT_SPECIAL_AD = 93;

    //default remote action
    public static HashMap<Integer, Integer> DefaultActionsMain = new HashMap<Integer, Integer>() {
        {
            // The table is filled by an instance initializer in an anonymous HashMap subclass. It
            // gets 57 entries, one key for each of the 45 REMOTE codes and the 12 GESTURE codes. A
            // get with any of those keys therefore never returns null. The field is public, static
            // and non-final, and HashMap is not synchronized, so an edit made anywhere is seen by
            // every reader.
            put(UlizaPlayerInterface.REMOTE_UP, WHAT_UP_SPECIAL);
            put(UlizaPlayerInterface.REMOTE_UP_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_UP_DOUBLE, WHAT_NONE);
            // Down only shows the controller, while up goes to the special code 92 and not to a
            // fixed action.
            put(UlizaPlayerInterface.REMOTE_DOWN, WHAT_SHOW_CONTROLLER);
            put(UlizaPlayerInterface.REMOTE_DOWNLONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_DOWNDOUBLE, WHAT_NONE);
            // Left and right map their long press to the same move action as a single press, so
            // holding the key repeats the move. Their double press does nothing.
            put(UlizaPlayerInterface.REMOTE_LEFT, WHAT_MOVE_BACKWARD);
            put(UlizaPlayerInterface.REMOTE_LEFT_LONG, WHAT_MOVE_BACKWARD);
            put(UlizaPlayerInterface.REMOTE_LEFT_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_RIGHT, WHAT_MOVE_FORWARD);
            put(UlizaPlayerInterface.REMOTE_RIGHT_LONG, WHAT_MOVE_FORWARD);
            put(UlizaPlayerInterface.REMOTE_RIGHT_DOUBLE, WHAT_NONE);
            // The center press goes to the special code 91, the same value GESTURE_TAP gets below.
            // A change to how 91 is handled therefore affects both inputs.
            put(UlizaPlayerInterface.REMOTE_CENTER, WHAT_CENTER_SPECIAL);
            put(UlizaPlayerInterface.REMOTE_CENTER_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_CENTER_DOUBLE, WHAT_NONE);

            // Only the single press of play/pause toggles playback. Its long and double press map
            // to WHAT_NONE.
            put(UlizaPlayerInterface.REMOTE_PLAY_PAUSE, WHAT_TOGGLE_PLAY_PAUSE);
            put(UlizaPlayerInterface.REMOTE_PLAY_PAUSE_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PLAY_PAUSE_DOUBLE, WHAT_NONE);

            // Rewind and fast-forward repeat the left and right entries exactly, including the
            // long press, so the media keys and the arrows give the same movement.
            put(UlizaPlayerInterface.REMOTE_REWIND, WHAT_MOVE_BACKWARD);
            put(UlizaPlayerInterface.REMOTE_REWIND_LONG, WHAT_MOVE_BACKWARD);
            put(UlizaPlayerInterface.REMOTE_REWIND_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_FORWARD, WHAT_MOVE_FORWARD);
            put(UlizaPlayerInterface.REMOTE_FORWARD_LONG, WHAT_MOVE_FORWARD);
            put(UlizaPlayerInterface.REMOTE_FORWARD_DOUBLE, WHAT_NONE);

            // Stop closes the player, and next and previous change the item. For all three, only
            // the single press acts.
            put(UlizaPlayerInterface.REMOTE_STOP, WHAT_CLOSE_PLAYER);
            put(UlizaPlayerInterface.REMOTE_STOP_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_STOP_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_NEXT, WHAT_PLAY_NEXT);
            put(UlizaPlayerInterface.REMOTE_NEXT_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_NEXT_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PREVIOUS, WHAT_PLAY_PREVIOUS);
            put(UlizaPlayerInterface.REMOTE_PREVIOUS_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PREVIOUS_DOUBLE, WHAT_NONE);

            // Dedicated play and pause keys map to separate play and pause actions, unlike the
            // combined key above, which toggles.
            put(UlizaPlayerInterface.REMOTE_PLAY, WHAT_PLAY);
            put(UlizaPlayerInterface.REMOTE_PLAY_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PLAY_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PAUSE, WHAT_PAUSE);
            put(UlizaPlayerInterface.REMOTE_PAUSE_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PAUSE_DOUBLE, WHAT_NONE);

            // The skip keys give the skip actions, which differ from the move actions used by
            // left, right, rewind and forward.
            put(UlizaPlayerInterface.REMOTE_SKIP_FORWARD, WHAT_SKIP_FORWARD);
            put(UlizaPlayerInterface.REMOTE_SKIP_FORWARD_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_SKIP_FORWARD_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_SKIP_BACKWARD, WHAT_SKIP_BACKWARD);
            put(UlizaPlayerInterface.REMOTE_SKIP_BACKWARD_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_SKIP_BACKWARD_DOUBLE, WHAT_NONE);

            // A long touch toggles playback, the same as the play/pause key. A double tap maps to
            // WHAT_ENLARGE_VIDEO.
            put(UlizaPlayerInterface.GESTURE_TAP, WHAT_CENTER_SPECIAL);
            put(UlizaPlayerInterface.GESTURE_LONG, WHAT_TOGGLE_PLAY_PAUSE);
            put(UlizaPlayerInterface.GESTURE_DOUBLE, WHAT_ENLARGE_VIDEO);
            // All four slide directions share one action code, so the table does not carry the
            // direction. Code that handles WHAT_SLIDE_VIDEO has to get the direction from
            // elsewhere.
            put(UlizaPlayerInterface.GESTURE_SLIDE_TOP, WHAT_SLIDE_VIDEO);
            put(UlizaPlayerInterface.GESTURE_SLIDE_DOWN, WHAT_SLIDE_VIDEO);
            put(UlizaPlayerInterface.GESTURE_SLIDE_LEFT, WHAT_SLIDE_VIDEO);
            put(UlizaPlayerInterface.GESTURE_SLIDE_RIGHT, WHAT_SLIDE_VIDEO);
            // Vertical flicks do nothing. Right and left flicks skip forward and backward like the
            // skip keys, and a pinch scales the video.
            put(UlizaPlayerInterface.GESTURE_FLICK_TOP, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_FLICK_DOWN, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_FLICK_RIGHT, WHAT_SKIP_FORWARD);
            put(UlizaPlayerInterface.GESTURE_FLICK_LEFT, WHAT_SKIP_BACKWARD);
            put(UlizaPlayerInterface.GESTURE_PINCH, WHAT_SCALE_VIDEO);

        }
    };

    //default remote action at ad
    public static HashMap<Integer, Integer> DefaultActionsAd = new HashMap<Integer, Integer>() {
        {
            // This ad-time table also has the same 57 keys. Up, down and left only show the
            // controller, where the main table moves or uses a special code.
            put(UlizaPlayerInterface.REMOTE_UP, WHAT_SHOW_CONTROLLER);
            put(UlizaPlayerInterface.REMOTE_UP_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_UP_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_DOWN, WHAT_SHOW_CONTROLLER);
            put(UlizaPlayerInterface.REMOTE_DOWNLONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_DOWNDOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_LEFT, WHAT_SHOW_CONTROLLER);
            put(UlizaPlayerInterface.REMOTE_LEFT_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_LEFT_DOUBLE, WHAT_NONE);
            // Right goes to the special code 93, which is found only in this table, and a double
            // press of right skips the ad. That makes right the only key here whose double press
            // does something.
            put(UlizaPlayerInterface.REMOTE_RIGHT, WHAT_RIGHT_SPECIAL_AD);
            put(UlizaPlayerInterface.REMOTE_RIGHT_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_RIGHT_DOUBLE, WHAT_SKIP_AD);
            // Center toggles the controller here instead of going to the special code 91.
            // GESTURE_TAP does the same below, so in ads both inputs act alike.
            put(UlizaPlayerInterface.REMOTE_CENTER, WHAT_TOGGLE_CONTROLLER);
            put(UlizaPlayerInterface.REMOTE_CENTER_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_CENTER_DOUBLE, WHAT_NONE);

            // Play/pause, play and pause keep the same actions as in the main table, so playback
            // control works during ads.
            put(UlizaPlayerInterface.REMOTE_PLAY_PAUSE, WHAT_TOGGLE_PLAY_PAUSE);
            put(UlizaPlayerInterface.REMOTE_PLAY_PAUSE_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PLAY_PAUSE_DOUBLE, WHAT_NONE);

            // Rewind and forward only show the controller. Unlike the main table, seeking is not
            // bound to these keys during ads.
            put(UlizaPlayerInterface.REMOTE_REWIND, WHAT_SHOW_CONTROLLER);
            put(UlizaPlayerInterface.REMOTE_REWIND_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_REWIND_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_FORWARD, WHAT_SHOW_CONTROLLER);
            put(UlizaPlayerInterface.REMOTE_FORWARD_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_FORWARD_DOUBLE, WHAT_NONE);

            // Stop still closes the player, but next, previous and every skip-key entry map to
            // WHAT_NONE. This is how the table stops these keys from acting while an ad is on.
            put(UlizaPlayerInterface.REMOTE_STOP, WHAT_CLOSE_PLAYER);
            put(UlizaPlayerInterface.REMOTE_STOP_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_STOP_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_NEXT, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_NEXT_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_NEXT_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PREVIOUS, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PREVIOUS_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PREVIOUS_DOUBLE, WHAT_NONE);

            put(UlizaPlayerInterface.REMOTE_PLAY, WHAT_PLAY);
            put(UlizaPlayerInterface.REMOTE_PLAY_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PLAY_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PAUSE, WHAT_PAUSE);
            put(UlizaPlayerInterface.REMOTE_PAUSE_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_PAUSE_DOUBLE, WHAT_NONE);

            put(UlizaPlayerInterface.REMOTE_SKIP_FORWARD, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_SKIP_FORWARD_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_SKIP_FORWARD_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_SKIP_BACKWARD, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_SKIP_BACKWARD_LONG, WHAT_NONE);
            put(UlizaPlayerInterface.REMOTE_SKIP_BACKWARD_DOUBLE, WHAT_NONE);

            // Among gestures, only tap (toggle the controller) and long touch (toggle playback)
            // act in ads. Double tap, slides, flicks and pinch are all set to WHAT_NONE.
            put(UlizaPlayerInterface.GESTURE_TAP, WHAT_TOGGLE_CONTROLLER);
            put(UlizaPlayerInterface.GESTURE_LONG, WHAT_TOGGLE_PLAY_PAUSE);
            put(UlizaPlayerInterface.GESTURE_DOUBLE, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_SLIDE_TOP, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_SLIDE_DOWN, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_SLIDE_LEFT, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_SLIDE_RIGHT, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_FLICK_TOP, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_FLICK_DOWN, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_FLICK_RIGHT, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_FLICK_LEFT, WHAT_NONE);
            put(UlizaPlayerInterface.GESTURE_PINCH, WHAT_NONE);


        }
    };

    /**
     * Looks up m.what in a switch and returns the name of the matching WHAT constant as a string.
     * Any code outside 91–93 and 100–130 gives "", including REMOTE, GESTURE and CONTROLLER codes.
     * For example, what 107 gives "WHAT_SKIP_FORWARD" and what 13 gives "". A null m throws a
     * NullPointerException when m.what is read.
     */
    public static String toActionName(Message m) {
        // Every branch, including default, overwrites this initial value, so it only satisfies
        // Java's definite-assignment rule.
        String result = "";
        // All case labels are compile-time constants. If a new WHAT constant reuses a number that
        // already has a case, the switch will not compile, so clashes are caught here.
        switch (m.what) {
            case UlizaPlayerInterface.WHAT_NONE:
                result = "WHAT_NONE";
                break;
            case UlizaPlayerInterface.WHAT_FIX:
                result = "WHAT_FIX";
                break;
            case UlizaPlayerInterface.WHAT_CHANGE_FOCUS:
                result = "WHAT_CHANGE_FOCUS";
                break;
            case UlizaPlayerInterface.WHAT_PLAY:
                result = "WHAT_PLAY";
                break;
            case UlizaPlayerInterface.WHAT_PAUSE:
                result = "WHAT_PAUSE";
                break;
            case UlizaPlayerInterface.WHAT_TOGGLE_PLAY_PAUSE:
                result = "WHAT_TOGGLE_PLAY_PAUSE";
                break;
            case UlizaPlayerInterface.WHAT_CLOSE_PLAYER:
                result = "WHAT_CLOSE_PLAYER";
                break;
            case UlizaPlayerInterface.WHAT_SKIP_FORWARD:
                result = "WHAT_SKIP_FORWARD";
                break;
            case UlizaPlayerInterface.WHAT_SKIP_BACKWARD:
                result = "WHAT_SKIP_BACKWARD";
                break;
            case UlizaPlayerInterface.WHAT_MOVE_FORWARD:
                result = "WHAT_MOVE_FORWARD";
                break;
            case UlizaPlayerInterface.WHAT_MOVE_BACKWARD:
                result = "WHAT_MOVE_BACKWARD";
                break;
            case UlizaPlayerInterface.WHAT_SHOW_OVERLAY_WEBVIEW:
                result = "WHAT_SHOW_OVERLAY_WEBVIEW";
                break;
            case UlizaPlayerInterface.WHAT_SHOW_CONTROLLER:
                result = "WHAT_SHOW_CONTROLLER";
                break;
            case UlizaPlayerInterface.WHAT_HIDE_CONTROLLER:
                result = "WHAT_HIDE_CONTROLLER";
                break;
            case UlizaPlayerInterface.WHAT_TOGGLE_CONTROLLER:
                result = "WHAT_TOGGLE_CONTROLLER";
                break;
            case UlizaPlayerInterface.WHAT_PLAY_NEXT:
                result = "WHAT_PLAY_NEXT";
                break;
            case UlizaPlayerInterface.WHAT_PLAY_PREVIOUS:
                result = "WHAT_PLAY_PREVIOUS";
                break;
            case UlizaPlayerInterface.WHAT_FOCUS_SKIP_AD:
                result = "WHAT_FOCUS_SKIP_AD";
                break;
            case UlizaPlayerInterface.WHAT_SKIP_AD:
                result = "WHAT_SKIP_AD";
                break;
            case UlizaPlayerInterface.WHAT_ENLARGE_VIDEO:
                result = "WHAT_ENLARGE_VIDEO";
                break;
            case UlizaPlayerInterface.WHAT_SLIDE_VIDEO:
                result = "WHAT_SLIDE_VIDEO";
                break;
            case UlizaPlayerInterface.WHAT_MOVE_VIEWPORT:
                result = "WHAT_MOVE_VIEWPORT";
                break;
            case UlizaPlayerInterface.WHAT_TOGGLE_SUBTITLE:
                result = "WHAT_TOGGLE_SUBTITLE";
                break;
            case UlizaPlayerInterface.WHAT_TOGGLE_SPEED:
                result = "WHAT_TOGGLE_SPEED";
                break;
            case UlizaPlayerInterface.WHAT_OPTOUT_GOOGLE_ANALYTICS:
                result = "WHAT_OPTOUT_GOOGLE_ANALYTICS";
                break;
            case UlizaPlayerInterface.WHAT_OPEN_AD_SITE:
                result = "WHAT_OPEN_AD_SITE";
                break;
            case UlizaPlayerInterface.WHAT_LIVE:
                result = "WHAT_LIVE";
                break;
            case UlizaPlayerInterface.WHAT_TOGGLE_FULLSCREEN:
                result = "WHAT_TOGGLE_FULLSCREEN";
                break;
            case UlizaPlayerInterface.WHAT_START_CARD_BOAD_MODE:
                result = "WHAT_START_CARD_BOAD_MODE";
                break;
            case UlizaPlayerInterface.WHAT_REPLAY:
                result = "WHAT_REPLAY";
                break;
            case UlizaPlayerInterface.WHAT_SCALE_VIDEO:
                result = "WHAT_SCALE_VIDEO";
                break;


            // The special codes are listed after the contiguous block. Since switch cases do not
            // depend on order, 91–93 need not be sorted.
            case UlizaPlayerInterface.WHAT_CENTER_SPECIAL:
                result = "WHAT_CENTER_SPECIAL";
                break;
            case UlizaPlayerInterface.WHAT_UP_SPECIAL:
                result = "WHAT_UP_SPECIAL";
                break;
            case UlizaPlayerInterface.WHAT_RIGHT_SPECIAL_AD:
                result = "WHAT_RIGHT_SPECIAL_AD";
                break;
            // Unknown codes give an empty string rather than the number. A caller that logs this
            // result gets a blank entry for any code the switch does not list.
            default:
                result = "";
                break;
        }
        return result;
    }

}
