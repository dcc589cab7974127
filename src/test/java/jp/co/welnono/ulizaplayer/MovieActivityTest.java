package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The player started from a launch URI, with content the stand-in serves.
 * Media (test resources player/, shared with media.MoviePlayerFragmentTest), made with ffmpeg:
 * <pre>
 * clip.mp4   2 s, 64x48 H.264 Constrained Baseline 10 fps and AAC-LC mono
 * hls/       clip.mp4 as a VOD HLS stream: index.m3u8 with two 1 s TS segments (seg0.ts, seg1.ts)
 * dash/      clip.mp4 -map 0 -c copy -f dash -single_file 1 (manifest.mpd, one file per track)
 * long.mp4   -f lavfi -i color=c=blue:size=64x48:rate=1 -t 60 -c:v libx264 -profile:v baseline -g 1 -an
 * sprite.png -f lavfi -i testsrc=size=160x18 -frames:v 1 (10 x 2 cells of 16x9)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        PlayerHost.addDecoders();
    }

    @After
    public void tearDown() throws Exception {
        PlayerHost.closeAll();
    }

    private boolean requested(String prefix) {
        return standIn.requests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    /** Whether a beacon was sent with all these query parts. */
    private boolean tracked(String... parts) {
        return standIn.requests().stream().anyMatch(r -> r.startsWith("GET /api/track?")
                && Arrays.stream(parts).allMatch(r::contains));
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
        assertTrue(tracked("event=play", "videoid=v1", "sid=S1", "deviceid=D1", "k=v"));
        assertTrue(Host.idleUntil(() -> tracked("event=stop", "pos=-2"), 5000));
        assertEquals("sid=S1", CookieManager.getInstance().getCookie(standIn.server.url("/")));
    }

    @Test
    public void playsHlsToTheEndWithVideoQueryAndHiddenController() throws Exception {
        standIn.copy("player/hls/seg0.ts", "hls/seg0.ts");
        standIn.copy("player/hls/seg1.ts", "hls/seg1.ts");
        String url = standIn.copy("player/hls/index.m3u8", "hls/index.m3u8");
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?videoquery=token%3Dt1&playercontrol=1");

        assertTrue(Host.idleUntil(activity::isFinishing, 20000));
        assertEquals(MovieActivity.ACTIVITY_RESULT_PLAYBACK_COMPLETED, shadowOf(activity).getResultCode());
        assertTrue(requested("GET /hls/index.m3u8?token=t1"));
        assertTrue(requested("GET /hls/seg1.ts"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mc_bottom_widget).getVisibility());
    }

    @Test
    public void playsDashToTheEndWithInitParams() throws Exception {
        standIn.copy("player/dash/manifest-stream0.mp4", "dash/manifest-stream0.mp4");
        standIn.copy("player/dash/manifest-stream1.mp4", "dash/manifest-stream1.mp4");
        String url = standIn.copy("player/dash/manifest.mpd", "dash/manifest.mpd");
        // initparams replace the query parameters: title=Ignored is not read
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?title=Ignored&initparams="
                + Uri.encode("{\"title\":\"Dash\",\"videoId\":\"d1\",\"protocol\":\"http\"}"));
        TextView title = activity.findViewById(R.id.videoTitle);
        assertTrue(Host.idleUntil(() -> "Dash".contentEquals(title.getText()), 10000));

        assertTrue(Host.idleUntil(activity::isFinishing, 20000));
        assertEquals(MovieActivity.ACTIVITY_RESULT_PLAYBACK_COMPLETED, shadowOf(activity).getResultCode());
        // protocol=http: no HEAD check
        assertTrue(requested("GET /dash/manifest.mpd"));
        assertFalse(requested("HEAD /dash/"));
        assertTrue(requested("GET /dash/manifest-stream1.mp4"));
        assertTrue(tracked("videoid=d1"));
    }

    @Test
    public void remoteParamsApplyAndTheir401EndsUnauthorized() throws Exception {
        String url = standIn.copy("player/clip.mp4", "v/clip.mp4");
        String params = standIn.put("params/ok.json", "{\"title\":\"Remote\",\"videoId\":\"r1\"}");
        // the launch query, as given, is the media's query (the remote parameters rebuild the asset URL)
        String query = "title=Tom%26Jerry&remoteparamsurl=" + Uri.encode(params);
        MovieActivity activity = PlayerHost.play(PlayerHost.launchUri(url) + "?" + query);
        TextView title = activity.findViewById(R.id.videoTitle);
        assertTrue(Host.idleUntil(() -> "Remote".contentEquals(title.getText()), 10000));
        assertTrue(standIn.requests().contains("GET /v/clip.mp4?" + query));
        assertTrue(Host.idleUntil(() -> tracked("videoid=r1"), 10000));

        standIn.status("params/denied.json", 401);
        MovieActivity denied = PlayerHost.launch(PlayerHost.launchUri(url) + "?remoteparamsurl="
                + Uri.encode(standIn.server.url("/params/denied.json"))).get();
        assertTrue(Host.idleUntil(denied::isFinishing, 5000));
        assertEquals(MovieActivity.ACTIVITY_RESULT_UNAUTHORIZED_ERROR, shadowOf(denied).getResultCode());
        assertEquals("jp.co.welnono.ulizaplayer.action.ATTEMPT_RENEW_SESSION",
                shadowOf(denied).getNextStartedActivity().getAction());
    }

    @Test
    public void resultsToTheCaller() throws Exception {
        // inline playback stays open at the end unless closeplayer=1: then 1, completed
        String url = standIn.copy("player/clip.mp4", "v/clip.mp4");
        MovieActivity inline = PlayerHost.play(PlayerHost.launchUri(url) + "?protocol=http&closeplayer=1&extviewparams="
                + Uri.encode(standIn.put("ext/page.html", "<html></html>")));
        assertTrue(Host.idleUntil(inline::isFinishing, 20000));
        assertEquals(MovieActivity.ACTIVITY_RESULT_PLAYBACK_COMPLETED, shadowOf(inline).getResultCode());

        // -1: no URI (a notification's intent with no player to bring back), or one without a host and path
        MovieActivity empty = Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW))
                .setup().get();
        Host.idle(100);
        assertTrue(empty.isFinishing());
        assertEquals(MovieActivity.ACTIVITY_RESULT_GENERAL_ERROR, shadowOf(empty).getResultCode());
        MovieActivity unknown = PlayerHost.launch("ulizaplayer:nothing").get();
        assertTrue(Host.idleUntil(unknown::isFinishing, 5000));
        assertEquals(MovieActivity.ACTIVITY_RESULT_GENERAL_ERROR, shadowOf(unknown).getResultCode());
    }

    @Test
    public void localFileKeepsItsResumePositionUntilTheEnd() throws Exception {
        // as a download leaves an MP4: <save>/<videoid>.mp4 beside the folder <save>/<videoid>/
        File movie = new File(RuntimeEnvironment.getApplication().getFilesDir(), "movies/v1.mp4");
        File info = new File(movie.getParentFile(), "v1/playbackInfo.info");
        info.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/player/long.mp4")) {
            Files.copy(in, movie.toPath());
        }
        MovieActivity activity = PlayerHost.play("ulizaplayer://" + movie.getAbsolutePath() + "?title=Local");
        TextView title = activity.findViewById(R.id.videoTitle);
        assertTrue(Host.idleUntil(() -> "Local".contentEquals(title.getText()), 10000));

        // saved on pause and on seek, in seconds
        activity.findViewById(R.id.mc_play_large).performClick();
        assertTrue(Host.idleUntil(() -> info.isFile() && readString(info).matches("\\{\"resumePos\":\\d+\\}"), 2000));
        SeekBar bar = activity.findViewById(R.id.mediacontroller_progress);
        bar.setProgress(bar.getMax() / 2);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(Host.idleUntil(() -> "{\"resumePos\":30}".equals(readString(info)), 2000));

        // gone once the video has played to the end
        bar.setProgress(bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.idle(500);
        activity.findViewById(R.id.mc_play_large).performClick();
        assertTrue(Host.idleUntil(activity::isFinishing, 10000));
        assertFalse(info.exists());
    }

    private static String readString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String alert(MovieActivity activity) throws Exception {
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.alert_view) != null
                && activity.findViewById(R.id.alert_view).getVisibility() == View.VISIBLE, 10000));
        TextView description = activity.findViewById(R.id.alert_text_description);
        return description.getText().toString();
    }

    @Test
    public void streamErrorsShowTheEmbeddedAlert() throws Exception {
        // missing: the HEAD check's status, then Retry plays once the file is there
        MovieActivity missing = PlayerHost.play(PlayerHost.launchUri(standIn.server.url("/v/later.mp4")));
        assertEquals("Error 12001 (1)\nResponse code: 404", alert(missing));
        Button retry = missing.findViewById(R.id.alert_button_positive);
        assertEquals("Retry", retry.getText().toString());
        standIn.copy("player/clip.mp4", "v/later.mp4");
        retry.performClick();
        assertTrue(Host.idleUntil(() -> requested("GET /v/later.mp4"), 10000));
        missing.finish();

        // unreachable (nothing listens on port 1; no HEAD check with protocol=http): the player's error
        MovieActivity unreachable = PlayerHost.play("ulizaplayer://localhost:1/v/clip.mp4?protocol=http");
        assertEquals("Error 12003 (E-0000)\nPlayback Failed", alert(unreachable));
        assertEquals(View.VISIBLE, unreachable.findViewById(R.id.alert_button_positive).getVisibility());
        unreachable.finish();

        // a .wvm without wvstreamid is refused before any request, with Close only
        MovieActivity wvm = PlayerHost.launch(PlayerHost.launchUri(standIn.server.url("/v/a.wvm"))).get();
        assertEquals("Error 12000 (0)\nWidevineStreamId is empty", alert(wvm));
        assertEquals(View.GONE, wvm.findViewById(R.id.alert_button_positive).getVisibility());
        assertEquals("Close", ((Button) wvm.findViewById(R.id.alert_button_negative)).getText().toString());
        assertFalse(requested("HEAD /v/a.wvm") || requested("GET /v/a.wvm"));
    }
}
