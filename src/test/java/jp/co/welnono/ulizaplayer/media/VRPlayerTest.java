/*
 * Drives VRPlayer through prepare, start, pause, seek and play to the end on a VrVideoView,
 * advancing the main looper's clock by hand so every position check is exact. Its duration comes
 * from metadata registered with Robolectric's retriever. The listener fields record each state and
 * control code in arrival order, and the end of the test compares those lists.
 */
package jp.co.welnono.ulizaplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.google.vr.sdk.widgets.video.VrVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;

/** 360° playback as the player fragment drives it, on the VR widget's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VRPlayerTest {

    /**
     * Gives the test a StandIn whose copy() places a test resource and returns the URL the player
     * opens.
     */
    @Rule
    public StandIn standIn = new StandIn();

    // the player holds its listeners weakly
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> events = new ArrayList<>();
    /**
     * Records only the info code of each state change, so the lists can be compared as integers.
     */
    private final IPlayerStateChangedListener stateListener = (mp, info) -> states.add(info.what);
    private final IPlayerControlListener controlListener = event -> events.add(event.what);

    @Test
    public void playsPausesSeeksAndCompletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The returned URL is also what the retriever's metadata is keyed on below, so both must
        // use the same string.
        String url = standIn.copy("media/small.mp4", "vr/small.mp4");
        // what the platform's retriever reads from the file: Robolectric's has no decoder
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(url)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The asset enables pause and seeking both ways, the operations the test goes on to use.
        MoviePlayerAsset asset = new MoviePlayerAsset.Builder().setPath(url)
                .setContentType(MediaType.MediaContentType.MP4)
                .setPanoramaParam(PanoramaParam.parsePanorama("{\"inputType\":\"stereo\"}"))
                .setAllowPause(true).setAllowSeekForward(true).setAllowSeekRewind(true).build();
        VrVideoView view = new VrVideoView(context);
        // The replay and mono callbacks are not exercised here, so they do nothing.
        final VRPlayer player = new VRPlayer(context, asset, view, new VRPlayer.VrPlayerListener() {
            @Override
            public void onClickRePlay() {
            }

            @Override
            public void onClickVrPlayerMono() {
            }
        });
        player.setPlayerStateListener(stateListener);
        player.setPlayerControlListener(controlListener);
        // idle(0) runs the tasks already posted to the main looper without moving its clock,
        // letting preparation finish.
        player.prepare();
        idle(0);
        assertEquals(MoviePlayerInterface.STATE_PREPARED, player.getCurrentState());
        // 2000 is the duration registered with the retriever above.
        assertEquals(2000, player.getDuration());

        player.start();
        // The clock moves 500 ms while playing, so the position reaches 500.
        idle(500);
        assertTrue(player.isPlaying());
        player.pause();
        assertEquals(MoviePlayerInterface.STATE_PAUSED, player.getCurrentState());
        // The clock moves a further 300 ms, to 800, but the position stays at 500 because playback
        // is paused.
        idle(300);
        assertEquals(500, player.getCurrentPosition());

        player.seekTo(1000);
        // Running the posted tasks completes the seek, so isSeeking() is false and the position is
        // exactly 1000.
        idle(0);
        assertFalse(player.isSeeking());
        assertEquals(1000, player.getCurrentPosition());
        player.start();
        // From 1000, another 1000 ms reaches the 2000 ms duration, so playback completes.
        idle(1000);
        assertEquals(MoviePlayerInterface.STATE_PLAYBACK_COMPLETED, player.getCurrentState());

        // Pause and completion show up only in the control events; the state list holds just the
        // seek pair and a second STARTED.
        assertEquals(Arrays.asList(IPlayerStateChangedListener.PREPARING, IPlayerStateChangedListener.PREPARED,
                IPlayerStateChangedListener.STARTED, IPlayerStateChangedListener.SEEK_START,
                IPlayerStateChangedListener.SEEK_END, IPlayerStateChangedListener.STARTED), states);
        // start, pause, seek, start, completion, with playing (4) while it plays
        assertTrue(events.contains(4));
        // The playing events are only checked for presence, then dropped so the rest can be
        // compared in exact order.
        events.removeIf(what -> what == 4);
        assertEquals(Arrays.asList(1, 3, 5, 1, 6), events);
        player.release();
    }

    /** Runs the main looper's clock on by ms: the view's clock is the uptime. */
    private static void idle(long ms) {
        // idleFor runs every task due within the span and moves the looper's clock by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
