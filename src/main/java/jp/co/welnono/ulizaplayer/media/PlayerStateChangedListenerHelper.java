/*
 * Dispatches player state changes to one overridable hook per state, passing both the player
 * interface and the state info through unchanged. Subclasses override only the states they need,
 * and each hook defaults to doing nothing. onStateChanged logs the state name and then calls the
 * matching hook, so the log always shows the state before any subclass work. States without a case
 * here are logged with an empty label and otherwise dropped.
 */
package jp.co.welnono.ulizaplayer.media;

import jp.co.welnono.ulizaplayer.utility.Log;

public abstract class PlayerStateChangedListenerHelper implements IPlayerStateChangedListener {

    private static final String TAG = PlayerStateChangedListenerHelper.class.getSimpleName();

    /**
     * Called for BUFFERING_START, while BUFFERING_END goes to onBufferingCompleted. Nothing here
     * checks that a start is followed by an end.
     */
    protected void onBufferingStarted(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
    }

    protected void onBufferingCompleted(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
    }

    protected void onPreparing(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
    }

    protected void onPrepared(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
    }

    /**
     * Called for SEEK_START, while SEEK_END goes to onSeekCompleted instead, so a subclass that
     * tracks an in-progress seek needs to override both.
     */
    protected void onSeekStarted(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
    }

    protected void onSeekCompleted(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
    }

    protected void onStarted(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
    }

    protected void onPaused(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
    }

    /**
     * Called for VIDEO_SIZE_CHANGED. Any size details travel in info, since this class reads only
     * info.what.
     */
    protected void onVideoSizeChanged(final MoviePlayerInterface mpi,
                                     final PlayerStateInfo info) {
    }

    protected void onDurationAvailable(final MoviePlayerInterface mpi,
                                     final PlayerStateInfo info) {
    }

    @Override
    public void onStateChanged(final MoviePlayerInterface mpi, final PlayerStateInfo info) {
        // The switch keys on info.what alone. mpi is never inspected here and is passed to the
        // hook exactly as given, including null.
        switch (info.what) {
            case BUFFERING_START: {
                Log.enter(TAG, "onStateChanged", "BUFFERING_START");
                onBufferingStarted(mpi, info);
                break;
            }
            case BUFFERING_END: {
                Log.enter(TAG, "onStateChanged", "BUFFERING_END");
                onBufferingCompleted(mpi, info);
                break;
            }
            case PREPARING: {
                Log.enter(TAG, "onStateChanged", "PREPARING");
                onPreparing(mpi, info);
                break;
            }
            case PREPARED: {
                Log.enter(TAG, "onStateChanged", "PREPARED");
                onPrepared(mpi, info);
                break;
            }
            case SEEK_START: {
                Log.enter(TAG, "onStateChanged", "SEEK_START");
                onSeekStarted(mpi, info);
                break;
            }
            case SEEK_END: {
                Log.enter(TAG, "onStateChanged", "SEEK_END");
                onSeekCompleted(mpi, info);
                break;
            }
            case STARTED: {
                Log.enter(TAG, "onStateChanged", "STARTED");
                onStarted(mpi, info);
                break;
            }
            case PAUSED: {
                Log.enter(TAG, "onStateChanged", "PAUSED");
                onPaused(mpi, info);
                break;
            }
            case VIDEO_SIZE_CHANGED: {
                Log.enter(TAG, "onStateChanged", "VIDEO_SIZE_CHANGED");
                onVideoSizeChanged(mpi, info);
                break;
            }
            case DURATION_AVAILABLE: {
                Log.enter(TAG, "onStateChanged", "DURATION_AVAILABLE");
                onDurationAvailable(mpi, info);
                break;
            }
            default: {
                Log.enter(TAG, "onStateChanged", "");
                break;
            }
        }
    }
}
