package jp.co.welnono.ulizaplayer.media;

/**
 * Receives the playback control events (tracking events) a player sends.
 */
public interface IPlayerControlListener {

    void onEvent(PlayerControlEvent event);

    /**
     * what: 1 start, 2 stop, 3 pause, 4 playing, 5 seek, 6 completion, 8 resume, 9 skip.
     * msec: playback position in milliseconds when the event happened.
     */
    class PlayerControlEvent {
        public final int what;
        public final int msec;

        public PlayerControlEvent(int what, int msec) {
            this.what = what;
            this.msec = msec;
        }
    }
}
