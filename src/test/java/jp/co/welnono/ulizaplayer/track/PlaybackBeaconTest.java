package jp.co.welnono.ulizaplayer.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerHost;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.StandIn;

/**
 * The playback beacon: the player started from a launch URI sends its events to TrackURL
 * (raw/application: the stand-in's /api/track) with the position and the launch URI's parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackBeaconTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        PlayerHost.addDecoders();
    }

    @After
    public void tearDown() throws Exception {
        PlayerHost.closeAll();
        // the sid of the launch URIs stays in this static store for the tests after
        SessionIdManager.clear();
    }

    /** The beacons so far as event@pos. */
    private List<String> events() {
        // Only event and pos are kept here; the other parameters are checked on the raw beacons.
        return standIn.beacons().stream().map(u -> u.getQueryParameter("event") + "@" + u.getQueryParameter("pos"))
                .collect(Collectors.toList());
    }

    private boolean sent(String event) throws Exception {
        // Matching on event plus "@" keeps "play" from matching "playing@…" beacons.
        return Host.idleUntil(() -> events().stream().anyMatch(e -> e.startsWith(event + "@")), 30000);
    }

    private static boolean shows(MovieActivity activity, String text) {
        // Host.describe's dump lists each view's text as "text: …" on a line of its own, so the
        // trailing newline makes this a whole-text match.
        return Host.describe(activity).contains("text: " + text + "\n");
    }

    @Test
    public void eventsCarryThePositionAndTheLaunchParameters() throws Exception {
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        // beaconparams is encoded so that its & and = stay inside one launch parameter; each
        // beacon is expected to carry them as the separate parameters k=v and n=1.
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url)
                + "?sid=S1&wvstreamid=v1&deviceid=D1&beaconparams=" + Uri.encode("k=v&n=1"));
        // playing every 15 s (of the clock: the position may lag it a little); then pause, skip back 15 s
        // (raw/application) and close
        assertTrue(Host.idleUntil(() -> events().stream().filter(e -> e.startsWith("playing@")).count() == 2, 60000));
        // Pausing playback sends a pause beacon, and the back button then moves the position 15 s
        // earlier.
        activity.findViewById(R.id.mc_play_large).performClick();
        assertTrue(sent("pause"));
        activity.findViewById(R.id.mc_bw_image).performClick();
        assertTrue(sent("seek"));
        activity.findViewById(R.id.videoClose).performClick();
        assertTrue(sent("stop"));

        // Six beacons in order: play@0, two playing, pause, seek and stop. For example, a pause at
        // 33 gives seek@18 and stop@18, because the seek goes back 15 s and stop reports the
        // position after it.
        List<String> events = events();
        assertEquals(6, events.size());
        assertEquals("play@0", events.get(0));
        int first = Integer.parseInt(standIn.beacons().get(1).getQueryParameter("pos"));
        int second = Integer.parseInt(standIn.beacons().get(2).getQueryParameter("pos"));
        // The playing beacons are due every 15 s of the clock, and the position may trail by up to
        // a second, so 14–15 and 29–30 are accepted.
        assertTrue(events.toString(), first >= 14 && first <= 15 && second >= 29 && second <= 30);
        int paused = Integer.parseInt(standIn.beacons().get(3).getQueryParameter("pos"));
        assertEquals("[playing@" + first + ", playing@" + second + ", pause@" + paused + ", seek@" + (paused - 15)
                + ", stop@" + (paused - 15) + "]", events.subList(1, 6).toString());
        // Every beacon carries videoid taken from wvstreamid, the sid and deviceid from the launch
        // URI, appstatus 1, playback rate 1.0 and the beaconparams pairs.
        for (Uri u : standIn.beacons()) {
            assertEquals(u.toString(), "v1", u.getQueryParameter("videoid"));
            assertEquals("S1", u.getQueryParameter("sid"));
            assertEquals("D1", u.getQueryParameter("deviceid"));
            assertEquals("1", u.getQueryParameter("appstatus"));
            assertEquals("1.0", u.getQueryParameter("playbackrate"));
            assertEquals("v", u.getQueryParameter("k"));
            assertEquals("1", u.getQueryParameter("n"));
        }
    }

    @Test
    public void playbackErrorIsSentWithItsStatusDetailAndMessage() throws Exception {
        // Nothing was placed at /v/missing.mp4, so the media request gets a 404 and the only
        // beacon sent is an error at position 0.
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(standIn.server.url("/v/missing.mp4"))
                + "?sid=S1&wvstreamid=v1");
        assertTrue(sent("error"));
        Uri error = standIn.beacons().get(0);
        assertEquals("[error@0]", events().toString());
        // The error code is built as code_detail_message: 12001, detail 1, and the failure's
        // message. The same code and detail are shown on screen.
        assertEquals("12001_1_Response code: 404", error.getQueryParameter("errorcode"));
        assertEquals("v1", error.getQueryParameter("videoid"));
        assertEquals("S1", error.getQueryParameter("sid"));
        assertTrue(shows(activity, activity.getString(R.string.playbackerror_desc_status_detail, 12001, "1")));
    }

    @Test
    public void unauthorizedAnswerStopsPlaybackWith12004() throws Exception {
        // The track API answers 401, so the play beacon still goes out, but the player then shows
        // code 12004 with detail "0".
        standIn.status("api/track", 401);
        String url = standIn.copy("player/long.mp4", "v/long.mp4");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?sid=S1&wvstreamid=v1");
        assertTrue(sent("play"));
        assertTrue(Host.idleUntil(() -> shows(activity,
                activity.getString(R.string.playbackerror_desc_status_detail, 12004, "0")), 10000));
        // 12004 itself is not sent as an error
        assertTrue(events().stream().noneMatch(e -> e.startsWith("error@")));
    }
}
