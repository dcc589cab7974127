/*
 * Checks that playback launched with a googleanalytics JSON query parameter sends Measurement
 * Protocol posts to the endpointUrl it names, and that the opt-out setup sends none. setUp builds
 * the one launch URI both tests use and makes the collect path answer 200. posts() turns each
 * logged POST body into a Uri so its form fields can be read with getQueryParameter. The first
 * test plays the clip to its end and checks the order and shared fields of the posts. The second
 * edits the remote configuration and the preference before launching.
 */
package jp.co.welnono.ulizaplayer.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerHost;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 * Google Analytics: a launch URI whose googleanalytics parameter enables it and names an
 * endpointUrl on the stand-in gets the Measurement Protocol posts there.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsGATest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Built in setUp; the title Clip and tracking id UA-1-1 asserted below come from this URI.
     */
    private String launch;

    @Before
    public void setUp() throws Exception {
        PlayerHost.addDecoders();
        // Set before any playback, so even the first post finds the path answering 200.
        standIn.status("ga/collect", 200);
        String url = standIn.copy("player/clip.mp4", "v/clip.mp4");
        // The JSON is URI-encoded into one query value; its endpointUrl points at the StandIn
        // server, so the posts land in the request log that posts() reads.
        launch = PlayerHost.launchUri(url) + "?title=Clip&googleanalytics=" + Uri.encode("{\"enable\":true,"
                + "\"trackingId\":\"UA-1-1\",\"endpointUrl\":\"" + standIn.server.url("/ga/collect") + "\"}");
    }

    @After
    public void tearDown() throws Exception {
        PlayerHost.closeAll();
    }

    /** The bodies of the posts so far, as parameters. */
    private List<Uri> posts() {
        return standIn.requests().stream().filter(r -> r.startsWith("POST /ga/collect "))
                .map(r -> Uri.parse("http://h/?" + r.substring("POST /ga/collect ".length())))
                .collect(Collectors.toList());
    }

    @Test
    public void postsArriveAtTheEndpointWithTheirParameters() throws Exception {
        MovieActivity activity = PlayerHost.play(launch);
        // Waits up to 30 s for the post whose ea is ended, then for the activity to finish, so the
        // closing post has been sent before the list is read.
        assertTrue(Host.idleUntil(() -> posts().stream().anyMatch(p -> "ended".equals(p.getQueryParameter("ea"))),
                30000));
        assertTrue(Host.idleUntil(activity::isFinishing, 10000));
        List<Uri> posts = posts();
        // the session's start, playing, ..., its end
        Uri start = posts.get(0);
        assertEquals("pageview", start.getQueryParameter("t"));
        assertEquals("start", start.getQueryParameter("sc"));
        assertEquals("playing", posts.get(1).getQueryParameter("ea"));
        Uri end = posts.get(posts.size() - 1);
        assertEquals("event", end.getQueryParameter("t"));
        assertEquals("end", end.getQueryParameter("sc"));
        String cid = start.getQueryParameter("cid");
        // 36 characters of hex digits and hyphens, the length of a UUID string.
        assertTrue(cid, cid.matches("[0-9a-f-]{36}"));
        for (Uri post : posts) {
            assertEquals("1", post.getQueryParameter("v"));
            assertEquals("UA-1-1", post.getQueryParameter("tid"));
            assertEquals(cid, post.getQueryParameter("cid"));
            assertEquals(cid, post.getQueryParameter("uid"));
            assertEquals("Clip", post.getQueryParameter("dt"));
            assertEquals(activity.getPackageName(), post.getQueryParameter("dh"));
            // one session
            assertEquals(start.getQueryParameter("cd1"), post.getQueryParameter("cd1"));
            // cd1 is the same on every post and starts with the cid plus an underscore, which ties
            // all posts to one session.
            assertTrue(post.getQueryParameter("cd1").startsWith(cid + "_"));
        }
        // The first post is the pageview, so only later posts of type event must carry the
        // category and label.
        for (Uri post : posts.subList(1, posts.size())) {
            if ("event".equals(post.getQueryParameter("t"))) {
                assertEquals("ulizaplayer", post.getQueryParameter("ec"));
                assertEquals("Clip", post.getQueryParameter("el"));
            }
        }
        assertEquals("2.0", end.getQueryParameter("cd6"));
        assertEquals("vod#mp4", end.getQueryParameter("cd7"));
    }

    @Test
    public void optOutPreferenceStopsThePosts() throws Exception {
        // a configuration that offers the opt-out (raw/application has it off): the preference is read
        // and the controller shows the opt-out button
        Map<String, Object> config = ReflectionHelpers.getField(RemoteEnv.getInstance(), "mMap");
        config.put("EnableGoogleAnalytics", true);
        config.put("ShowGoogleAnalyticsOptoutBotton", true);
        // Stores false under the opt-out key before launch; together with the two configuration
        // entries, the test expects the button to show and no post to arrive.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(AnalyticsGA.PREF_KEY_OPTOUT, false).commit();
        MovieActivity activity = PlayerHost.play(launch);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.optout_button).getVisibility() == View.VISIBLE,
                10000));
        assertTrue(Host.idleUntil(activity::isFinishing, 30000));
        // Content tracking still reached the server, so the empty post list is not explained by
        // playback never starting.
        assertTrue(standIn.requests().stream().anyMatch(r -> r.startsWith("GET /api/track?")));
        assertEquals(0, posts().size());
    }
}
