/*
 * Plays a two-second MP4 and an HLS stream, each to its end, through MoviePlayerBasedExoPlayer,
 * and checks that a missing source reaches the error listener. The prepare helper attaches the
 * listeners and a surface holder before calling prepare(), so even the first state change is
 * recorded. playToEnd then waits on Host.idleUntil for the prepared state, starts playback, and
 * waits again for completion or an error. After that it checks the recorded states, control events
 * and duration.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.ExoPlaybackException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.PlayerHost;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;

/**
 * The ExoPlayer-based player as the player fragment drives it: listeners and surface set, prepare,
 * start once prepared, played to the end from the stand-in server. Media (test resources media/),
 * made with ffmpeg:
 * <pre>
 * ffmpeg -f lavfi -i testsrc=size=64x48:rate=10 -f lavfi -i sine=frequency=440:sample_rate=44100 -t 2
 *     -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 10 -c:a aac -b:a 32k -ac 1 small.mp4
 * ffmpeg -i small.mp4 -c copy -f hls -hls_time 1 -hls_list_size 0 -hls_segment_filename hls/seg%d.ts hls/index.m3u8
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerBasedExoPlayerTest {

    /**
     * The StandIn serves copied resources over HTTP and logs each request line, which the HLS test
     * inspects.
     */
    @Rule
    public StandIn standIn = new StandIn();

    // the player holds its listeners weakly
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> events = new ArrayList<>();
    /**
     * Collects every exception passed to the error listener; the tests use it both as a stop
     * condition and as a result.
     */
    private final List<Exception> errors = new ArrayList<>();
    private final IPlayerStateChangedListener stateListener = (mp, info) -> states.add(info.what);
    private final IPlayerControlListener controlListener = event -> events.add(event.what);
    private final MoviePlayerInterface.ErrorListener errorListener = (mp, e) -> errors.add(e);
    /**
     * One surface, backed by a SurfaceTexture, is shared by every Holder this test creates.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));

    /**
     * Runs before each test, so the player can decode the test media on Robolectric.
     */
    @Before
    public void registerDecoders() {
        // the decoders the media need; a decoder here copies its input to its output
        PlayerHost.addDecoders();
    }

    /**
     * Listeners are set before prepare() so that PREPARING, the first state, is not missed, and
     * the surface holder is set so video has a place to render.
     */
    private MoviePlayerBasedExoPlayer prepare(String url, MediaType.MediaContentType type) throws Exception {
        MoviePlayerAsset asset = new MoviePlayerAsset.Builder().setPath(url).setContentType(type).build();
        MoviePlayerBasedExoPlayer player = new MoviePlayerBasedExoPlayer(RuntimeEnvironment.getApplication(), asset);
        player.setPlayerStateListener(stateListener);
        player.setPlayerControlListener(controlListener);
        player.setErrorListener(errorListener);
        player.setSurfaceHolder(new Holder());
        player.prepare();
        return player;
    }

    private void playToEnd(String url, MediaType.MediaContentType type) throws Exception {
        final MoviePlayerBasedExoPlayer player = prepare(url, type);
        // Waits for the prepared state, for at most 10 seconds, and start() is called only after
        // it is reached.
        assertTrue(Host.idleUntil(() -> player.getCurrentState() == MoviePlayerInterface.STATE_PREPARED, 10000));
        player.start();
        // The outcome of this wait is not asserted; the checks below tell whether it ended in
        // completion, in an error, or in a timeout.
        Host.idleUntil(() -> player.getCurrentState() == MoviePlayerInterface.STATE_PLAYBACK_COMPLETED
                || !errors.isEmpty(), 30000);
        // A further 50 ms lets callbacks queued around completion arrive before the lists are
        // read.
        Host.idle(50);
        // Errors are checked first, so a failed run shows its exception rather than a wrong state.
        assertEquals(Arrays.asList(), errors);
        assertEquals(MoviePlayerInterface.STATE_PLAYBACK_COMPLETED, player.getCurrentState());
        // Codes of 2000 and above are dropped before the order check, so notifications with such
        // codes may arrive at any point without breaking it.
        assertEquals(Arrays.asList(IPlayerStateChangedListener.PREPARING, IPlayerStateChangedListener.PREPARED,
                IPlayerStateChangedListener.STARTED), states.stream().filter(s -> s < 2000).collect(Collectors.toList()));
        assertTrue(states.containsAll(Arrays.asList(IPlayerStateChangedListener.VIDEO_SIZE_CHANGED,
                IPlayerStateChangedListener.DURATION_AVAILABLE)));
        // start first, completion last
        assertEquals(1, (int) events.get(0));
        // Code 6 is completion, which must be the last control event.
        assertEquals(6, (int) events.get(events.size() - 1));
        // The media are two seconds long, and a difference of up to 50 ms is accepted.
        assertEquals(2000, player.getDuration(), 50);
        player.release();
    }

    @Test
    public void playsAnMp4ToItsEnd() throws Exception {
        playToEnd(standIn.copy("media/small.mp4", "video/small.mp4"), MediaType.MediaContentType.MP4);
    }

    @Test
    public void playsAnHlsStreamToItsEnd() throws Exception {
        // Both segments are placed before the playlist that names them, so every request the
        // player makes can be served.
        standIn.copy("media/hls/seg0.ts", "hls/seg0.ts");
        standIn.copy("media/hls/seg1.ts", "hls/seg1.ts");
        playToEnd(standIn.copy("media/hls/index.m3u8", "hls/index.m3u8"), MediaType.MediaContentType.HLS);
        // The request log shows that the playlist and both segments were fetched over HTTP.
        assertTrue(standIn.requests().containsAll(Arrays.asList("GET /hls/index.m3u8", "GET /hls/seg0.ts", "GET /hls/seg1.ts")));
    }

    @Test
    public void reportsAMissingSourceToItsErrorListener() throws Exception {
        // The URL points at a path the server was never given a file for.
        final MoviePlayerBasedExoPlayer player =
                prepare(standIn.server.url("/video/none.mp4"), MediaType.MediaContentType.MP4);
        assertTrue(Host.idleUntil(() -> !errors.isEmpty(), 10000));
        assertTrue(errors.get(0) instanceof ExoPlaybackException);
        // After the error the player reports idle, not prepared.
        assertEquals(MoviePlayerInterface.STATE_IDLE, player.getCurrentState());
        player.release();
    }

    /** A SurfaceView's holder, with a surface the video decoder can be given. */
    private class Holder implements SurfaceHolder {
        public void addCallback(Callback callback) {
        }

        public void removeCallback(Callback callback) {
        }

        /**
         * Reports the surface as already created, never in creation.
         */
        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * Returns no canvas, since the video is rendered through getSurface() rather than drawn in
         * software.
         */
        public Canvas lockCanvas() {
            return null;
        }

        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        public void unlockCanvasAndPost(Canvas canvas) {
        }

        public Rect getSurfaceFrame() {
            // The frame matches the 64x48 size of the test video.
            return new Rect(0, 0, 64, 48);
        }

        public Surface getSurface() {
            return surface;
        }
    }
}
