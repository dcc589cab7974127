package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player started from a launch URI, with content the stand-in serves (jobs J14, J15, J29, J30). */
@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        PlayerHost.addDecoders();
    }

    private boolean requested(String prefix) {
        return standIn.requests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    @Test
    public void playsMp4ToTheEndAndReportsCompletion() throws Exception {
        String url = standIn.copy("player/clip.mp4", "v/clip.mp4");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url)
                + "?title=Clip&sid=S1&wvstreamid=v1&deviceid=D1&beaconparams=k%3Dv");
        TextView title = activity.findViewById(R.id.videoTitle);
        assertTrue(Host.idleUntil(() -> "Clip".contentEquals(title.getText()), 10000));

        assertTrue(Host.idleUntil(activity::isFinishing, 20000));
        assertEquals(MovieActivity.ACTIVITY_RESULT_PLAYBACK_COMPLETED, shadowOf(activity).getResultCode());
        // HEAD check, then the media; the beacon's play and completion (pos=-2) with the static params
        assertTrue(requested("HEAD /v/clip.mp4?title=Clip"));
        assertTrue(requested("GET /v/clip.mp4?title=Clip"));
        assertTrue(requested("GET /api/track?") && standIn.requests().stream().anyMatch(r -> r.contains("event=play")
                && r.contains("videoid=v1") && r.contains("sid=S1") && r.contains("deviceid=D1") && r.contains("k=v")));
        assertTrue(Host.idleUntil(() -> standIn.requests().stream().anyMatch(r -> r.startsWith("GET /api/track?")
                && r.contains("event=stop") && r.contains("pos=-2")), 5000));
        assertEquals("sid=S1", CookieManager.getInstance().getCookie(standIn.server.url("/")));
    }
}
