/*
 * Declares the callback through which a player reports a state change as a PlayerStateInfo,
 * together with integer state codes and a SeekOperation value type. The codes fall into two
 * numbered groups: 1001 to 1008 for buffering, preparing, seeking, starting and pausing, and 2001
 * to 2002 for video size and duration.
 */
package jp.co.welnono.ulizaplayer.media;

public interface IPlayerStateChangedListener {

    static final int BUFFERING_START = 1001;
    static final int BUFFERING_END = 1002;
    static final int PREPARING = 1003;
    static final int PREPARED = 1004;
    static final int SEEK_START = 1005;
    static final int SEEK_END = 1006;
    static final int STARTED = 1007;
    static final int PAUSED = 1008;

    static final int VIDEO_SIZE_CHANGED = 2001;
    static final int DURATION_AVAILABLE = 2002;

    /**
     * Immutable record of one seek from position from to position to; all four fields are final,
     * so changed flags need a new instance.
     */
    public static class SeekOperation {

        public final int from;
        public final int to;
        public final boolean seekDone;
        public final boolean success;

        /**
         * Always throws, and being private it can be reached only from inside the class, so
         * instances come from the constructors that take positions.
         */
        private SeekOperation() {
            throw new IllegalStateException();
        }

        /**
         * Sets success equal to seekDone, so a finished seek counts as successful and an
         * unfinished one as unsuccessful.
         */
        public SeekOperation(int from, int to, boolean seekDone) {
            this(from, to, seekDone, seekDone);
        }

        public SeekOperation(int from, int to, boolean seekDone, boolean success) {
            this.from = from;
            this.to = to;
            this.seekDone = seekDone;
            this.success = success;
        }

        /**
         * Copies all four fields from other, which must not be null.
         */
        public SeekOperation(SeekOperation other) {
            this.from = other.from;
            this.to = other.to;
            this.seekDone = other.seekDone;
            this.success = other.success;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SeekPositions [from=").append(from);
            sb.append(", to=").append(to);
            sb.append(", seekDone=").append(seekDone);
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * Mutable holder: what, extra and obj are public and can be changed after construction.
     */
    public static class PlayerStateInfo {

        public int what;
        public int extra;
        public Object obj;

        public PlayerStateInfo(int what, int extra, Object obj) {
            this.what = what;
            this.extra = extra;
            this.obj = obj;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("PlayerStateInfo [what=").append(what);
            sb.append(", extra=").append(extra);
            sb.append(", obj=").append(obj);
            sb.append("]");
            return sb.toString();
        }
    }


    /**
     * プレイヤの状態変化を通知する
     */
    public void onStateChanged(MoviePlayerInterface mediaPlayer, PlayerStateInfo info);

}
