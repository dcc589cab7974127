package jp.co.welnono.ulizaplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerHost;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.utility.Log;

/** The player's controls and features from a launch URI (jobs J16-J28), watched through the screen and the beacon. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerFragmentTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        PlayerHost.addDecoders();
        if (Boolean.getBoolean("debuglog")) {
            ShadowLog.stream = System.out;
            Log.enableDebugLog(true);
        }
    }

    /** The beacons of this event so far. */
    private List<Uri> beacons(String event) {
        return standIn.requests().stream().filter(r -> r.startsWith("GET /api/track?"))
                .map(r -> Uri.parse("http://h" + r.substring(4))).filter(u -> event.equals(u.getQueryParameter("event")))
                .collect(Collectors.toList());
    }

    /** Waits for a beacon of this event (at this position in seconds, if not null). */
    private boolean beacon(String event, Integer pos) throws Exception {
        return Host.idleUntil(() -> beacons(event).stream()
                .anyMatch(u -> pos == null || pos.toString().equals(u.getQueryParameter("pos"))), 10000);
    }

    @Test
    public void controllerPausesSkipsSeeksHidesAndCloses() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http");
        assertTrue(beacon("play", 0));
        // shown as playback starts, hidden after 4 s (raw/application)
        View top = activity.findViewById(R.id.mc_top_bar);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertTrue(Host.idleUntil(() -> top.getVisibility() == View.GONE, 4500));

        // pause at 0 s, skip forward 45 s, back 15 s (raw/application), the seek bar to the middle and the
        // end (kept 5 s off the end for MP4), then play on
        activity.findViewById(R.id.mc_play_large).performClick();
        assertTrue(beacon("pause", null));
        int paused = Integer.parseInt(beacons("pause").get(0).getQueryParameter("pos"));
        activity.findViewById(R.id.mc_fw_image).performClick();
        assertTrue(beacon("seek", paused + 45));
        activity.findViewById(R.id.mc_bw_image).performClick();
        assertTrue(beacon("seek", paused + 30));
        SeekBar bar = activity.findViewById(R.id.mediacontroller_progress);
        bar.setProgress(bar.getMax() / 4);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(beacon("seek", 15));
        bar.setProgress(bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(beacon("seek", 55));
        activity.findViewById(R.id.mc_play_large).performClick();
        assertTrue(beacon("play", 55));

        activity.findViewById(R.id.videoClose).performClick();
        assertTrue(Host.idleUntil(activity::isFinishing, 5000));
        assertEquals(MovieActivity.ACTIVITY_RESULT_STOP_BY_USER, shadowOf(activity).getResultCode());
        assertTrue(beacon("stop", null));
    }

    @Test
    public void speedButtonCyclesThroughPlaybackRatesThatInclude1() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&playbackrates="
                + Uri.encode("{\"values\":[1.0,1.5,2.0]}"));
        assertTrue(beacon("play", 0));
        Button speed = activity.findViewById(R.id.speed_button);
        assertEquals(View.VISIBLE, speed.getVisibility());
        assertEquals("x1.0", speed.getText().toString());
        speed.performClick();
        assertEquals("x1.5", speed.getText().toString());
        assertTrue(Host.idleUntil(() -> beacons("playing").stream()
                .anyMatch(u -> "1.5".equals(u.getQueryParameter("playbackrate"))), 5000));
        // presses within 500 ms of each other are thinned out
        speed.performClick();
        assertEquals("x1.5", speed.getText().toString());
        Host.idle(600);
        speed.performClick();
        assertEquals("x2.0", speed.getText().toString());
        Host.idle(600);
        speed.performClick();
        assertEquals("x1.0", speed.getText().toString());
        activity.finish();

        // without 1.0 the list is ignored: no speed button
        MovieActivity without = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&playbackrates="
                + Uri.encode("{\"values\":[0.5,2.0]}"));
        assertTrue(Host.idleUntil(() -> without.findViewById(R.id.mc_play_large).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, without.findViewById(R.id.speed_button).getVisibility());
    }
}
