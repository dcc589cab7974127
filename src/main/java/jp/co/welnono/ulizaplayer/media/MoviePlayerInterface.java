/*
 * Defines the contract for a movie playback engine: lifecycle state codes, sentinel positions,
 * prepare/start/pause/stop/release controls, seeking, live and DVR queries, playback rate, volume,
 * and setters for error, metadata, control, state and rate-reset listeners. Util.stateToString
 * turns a state code into a readable label.
 */
package jp.co.welnono.ulizaplayer.media;

import android.graphics.Point;
import android.view.SurfaceHolder;

import java.util.Map;

import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;

public interface MoviePlayerInterface {
    /**
     * STATE_UNKNOWN (-2) has no case of its own in stateToString and falls through to "UNKNOWN",
     * as does any code outside 0 to 5.
     */
    int STATE_UNKNOWN = -2;
    int STATE_IDLE = 0;
    int STATE_PREPARING = 1;
    int STATE_PREPARED = 2;
    int STATE_PLAYING = 3;
    int STATE_PAUSED = 4;
    int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * These negative sentinels cannot be confused with any non-negative millisecond position.
     */
    int POSITION_CONTENT_HEAD = -10000;
    int POSITION_CONTENT_END = -10001;
    int POSITION_CONTENT_INDEFINITE = -10002;

    void setSurfaceHolder(final SurfaceHolder surfaceHolder);

    MoviePlayerAsset getAsset();

    int prepare() throws Exception;

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(final int milliseconds);

    boolean canPause();

    void skip();

    int getBufferPercentage();

    boolean canSeekBackward();

    boolean canSeekForward();

    int getCurrentPosition();

    int getCurrentState();

    int getDuration();

    Point getVideoSize();

    boolean isLive();

    boolean isDVR();

    boolean isSeeking();

    boolean isPlaying();

    boolean isPlayingWithinLiveWindow();

    void seekToLivePosition(final boolean immediately);

    void seekWithOffset(int offsetMilliSecond);

    boolean isPlaybackRateAvailable();

    void setPlaybackRate(float rate);

    boolean isPlayingWithinDurationToResetPlaybackRate();

    double getPlaybackRate();

    void setVolume(final float left, final float right);

    void setErrorListener(final ErrorListener errorListener);

    void setMetaDataListener(final MetaDataListener metaDataListener);

    void setPlayerControlListener(final IPlayerControlListener listener);

    void setResetPlaybackRateListener(final ResetPlaybackRateListener listener);

    void setPlayerStateListener(final IPlayerStateChangedListener listener);

    interface ErrorListener {
        void onError(final MoviePlayerInterface moviePlayerInterface,
                     final Exception exception);
    }

    interface MetaDataListener {
        void onUserDefinedMetaData(final Map<String, String> metaData, final long position);
    }

    interface ResetPlaybackRateListener {
        void onResetPlaybackRate();
    }

    final class Util {
        /**
         * Maps each state code 0 to 5 to its label, with PLAYBACK_COMPLETED shortened to
         * "COMPLETED"; for example, 3 gives "PLAYING" and -2 gives "UNKNOWN".
         */
        public static final String stateToString(final int state) {
            switch (state) {
                case MoviePlayerInterface.STATE_IDLE:
                    return "IDLE";
                case MoviePlayerInterface.STATE_PREPARING:
                    return "PREPARING";
                case MoviePlayerInterface.STATE_PREPARED:
                    return "PREPARED";
                case MoviePlayerInterface.STATE_PLAYING:
                    return "PLAYING";
                case MoviePlayerInterface.STATE_PAUSED:
                    return "PAUSED";
                case MoviePlayerInterface.STATE_PLAYBACK_COMPLETED:
                    return "COMPLETED";
                default:
                    return "UNKNOWN";
            }
        }
    }
}
