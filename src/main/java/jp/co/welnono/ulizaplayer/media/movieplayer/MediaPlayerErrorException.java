/*
 * Keeps MediaPlayer's two error codes as public fields and in the message; what=1, extra=2 gives
 * "MediaPlayer error: what=1, extra=2".
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

/**
 * An error that MediaPlayer reported through OnErrorListener.
 */
public class MediaPlayerErrorException extends Exception {

    public final int what;
    public final int extra;

    public MediaPlayerErrorException(int what, int extra) {
        super("MediaPlayer error: what=" + what + ", extra=" + extra);
        this.what = what;
        this.extra = extra;
    }
}
