/*
 * Routes player control events to per-action hooks by the numeric code in event.what, logging each
 * action before its hook runs. Subclasses override only the hooks they care about; every hook
 * defaults to doing nothing, so an action whose hook is not overridden has no effect.
 */
package jp.co.welnono.ulizaplayer.media;

import jp.co.welnono.ulizaplayer.utility.Log;

public abstract class PlayerControlListenerHelper implements IPlayerControlListener {

    private static final String TAG = PlayerControlListenerHelper.class.getSimpleName();

    protected void onStart(PlayerControlEvent event) {
    }

    protected void onStop(PlayerControlEvent event) {
    }

    protected void onPause(PlayerControlEvent event) {
    }

    protected void onResume(PlayerControlEvent event) {
    }

    protected void onSeek(PlayerControlEvent event) {
    }

    protected void onCompletion(PlayerControlEvent event) {
    }

    protected void onSkip(PlayerControlEvent event) {
    }

    protected void onPlaying(PlayerControlEvent event) {
    }

    @Override
    public void onEvent(PlayerControlEvent event) {
        // Codes are matched by number: 1 start, 2 stop, 3 pause, 8 resume, 5 seek, 6 completion, 9
        // skip and 4 playing. The cases are not in numeric order, but each code maps to exactly
        // one hook.
        switch (event.what) {
            case 1: {
                Log.enter(TAG, "onEvent", "ACTION_START");
                onStart(event);
                break;
            }
            case 2: {
                Log.enter(TAG, "onEvent", "ACTION_STOP");
                onStop(event);
                break;
            }
            case 3: {
                Log.enter(TAG, "onEvent", "ACTION_PAUSE");
                onPause(event);
                break;
            }
            case 8: {
                Log.enter(TAG, "onEvent", "ACTION_RESUME");
                onResume(event);
                break;
            }
            case 5: {
                Log.enter(TAG, "onEvent", "ACTION_SEEK");
                onSeek(event);
                break;
            }
            case 6: {
                Log.enter(TAG, "onEvent", "ACTION_COMPLETION");
                onCompletion(event);
                break;
            }
            case 9: {
                Log.enter(TAG, "onEvent", "ACTION_SKIP");
                onSkip(event);
                break;
            }
            // Code 4 calls onPlaying without writing a log line, unlike every other known action.
            case 4: {
                onPlaying(event);
                break;
            }
            // Any other code reaches no hook and is logged with an empty label.
            default: {
                Log.enter(TAG, "onEvent", "");
                break;
            }
        }
    }
}
