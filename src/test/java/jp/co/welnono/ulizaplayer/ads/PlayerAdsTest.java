package jp.co.welnono.ulizaplayer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerHost;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import standin.StandInServer;

/**
 * The ad jobs from a launch URI with aduri: the player started by its VIEW intent plays the
 * ads of the XML under src/test/resources/ads that the stand-in serves (their media: player/clip.mp4,
 * 2 s, or player/long.mp4, 60 s), and the stand-in's log shows the tracking and the content beacon.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerAdsTest {
    @Rule
    public StandIn standIn = new StandIn();

    private String base;

    @Before
    public void setUp() {
        PlayerHost.addDecoders();
        base = standIn.server.url("");
    }

    @After
    public void tearDown() throws Exception {
        PlayerHost.closeAll();
    }

    private String serve(String resource, String path, String... vars) throws IOException {
        return standIn.put(path, AdJobsTest.resource(resource, base, vars));
    }

    /** The position in the request log of the n-th request (from 1) that starts with prefix, or -1. */
    private int at(String prefix, int n) {
        List<String> log = standIn.requests();
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).startsWith(prefix) && --n == 0) {
                return i;
            }
        }
        return -1;
    }

    private int at(String prefix) {
        return at(prefix, 1);
    }

    private long count(String prefix) {
        return standIn.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** The requests at these positions in the log were all made, in this order. */
    private void inOrder(int... positions) {
        for (int i = 0; i < positions.length; i++) {
            assertTrue(standIn.requests().toString(), positions[i] >= 0 && (i == 0 || positions[i - 1] < positions[i]));
        }
    }

    private boolean requested(String prefix) throws Exception {
        return Host.idleUntil(() -> at(prefix) >= 0, 10000);
    }

    /** The launch URI of the content at path with this query. */
    private String launch(String path, String query) {
        return PlayerHost.launchUri(standIn.server.url(path)) + "?" + query;
    }

    /** The position in the request log of the content beacon of this event at pos (s, null: any), or -1. */
    private int beaconAt(String event, String pos) {
        return beaconAt(event, pos, 0);
    }

    /** The same from the request at index from on. */
    private int beaconAt(String event, String pos, int from) {
        List<String> log = standIn.requests();
        for (int i = from; i < log.size(); i++) {
            if (!log.get(i).startsWith("GET /api/track?")) {
                continue;
            }
            Uri u = Uri.parse("http://h" + log.get(i).substring(4));
            if (event.equals(u.getQueryParameter("event")) && (pos == null || pos.equals(u.getQueryParameter("pos")))) {
                return i;
            }
        }
        return -1;
    }

    private int beaconPos(int at) {
        return Integer.parseInt(Uri.parse("http://h" + standIn.requests().get(at).substring(4)).getQueryParameter("pos"));
    }

    private void playsToTheEnd(MovieActivity activity, long timeoutMs) throws Exception {
        boolean finished = Host.idleUntil(activity::isFinishing, timeoutMs);
        assertTrue(standIn.requests().toString(), finished);
        assertEquals(MovieActivity.ACTIVITY_RESULT_PLAYBACK_COMPLETED, shadowOf(activity).getResultCode());
    }

    @Test
    public void vmapPreMidAndPostRollsPlayAroundTheContent() throws Exception {
        serve("inline.xml", "ads/inline.xml");
        standIn.copy("player/clip.mp4", "ads/ad-300.mp4");
        standIn.copy("player/long.mp4", "v/long.mp4");
        // vmap.xml with mid-rolls at 10 s, 20 s and (a copy of the second) 50 s, and a breakEnd for the pre-roll
        String vmap = AdJobsTest.resource("vmap.xml", base);
        String mid2 = vmap.substring(vmap.indexOf("  <vmap:AdBreak timeOffset=\"00:02:30\""),
                vmap.indexOf("  <vmap:AdBreak timeOffset=\"end\""));
        vmap = vmap.replace("00:01:00.000", "00:00:10").replace(mid2, mid2.replace("00:02:30", "00:00:20")
                + mid2.replace("00:02:30", "00:00:50").replace("mid2", "mid3"))
                .replace("</vmap:TrackingEvents>", "<vmap:Tracking event=\"breakEnd\"><![CDATA[" + base
                        + "/api/track?ev=breakEnd&break=pre]]></vmap:Tracking></vmap:TrackingEvents>");
        String aduri = standIn.put("ads/vmap.xml", vmap);

        // from 45 s: the pre-roll, then of the two mid-rolls passed only the later one (midrollmax 1 by
        // default), the content from 45 s, the mid-roll at 50 s when the content reaches it, the post-roll
        MovieActivity activity = PlayerHost.play(launch("/v/long.mp4", "start=45&aduri=" + Uri.encode(aduri)));
        playsToTheEnd(activity, 120000);
        assertTrue(Host.idleUntil(() -> count("GET /api/track?ev=complete") == 4, 5000));
        assertEquals(4, count("GET /api/track?ev=start"));
        assertEquals(-1, at("GET /ads/inline.xml?break=mid1"));
        inOrder(at("GET /ads/inline.xml?break=pre"), at("GET /api/track?ev=start"),
                at("GET /ads/inline.xml?break=mid2"), at("GET /api/track?ev=start", 2), at("HEAD /v/long.mp4"),
                beaconAt("play", "45"));
        inOrder(at("GET /api/track?ev=breakStart&break=pre"), at("GET /api/track?ev=breakEnd&break=pre"));
        assertEquals(1, count("GET /api/track?ev=breakEnd"));
        // the content stops for the third ad when the position, checked each second, has passed 50 s,
        // and goes on from there
        int paused = beaconAt("pause", null);
        assertTrue(beaconPos(paused) == 50 || beaconPos(paused) == 51);
        inOrder(paused, at("GET /api/track?ev=start", 3), beaconAt("play", null, paused),
                at("GET /ads/inline.xml?break=post"), at("GET /api/track?ev=start", 4));
        // the post-roll when the content has completed
        inOrder(beaconAt("play", null, paused), beaconAt("stop", "-2"), at("GET /api/track?ev=start", 4));
    }

    @Test
    public void singleVastAdThroughAWrapperPlaysBeforeTheContent() throws Exception {
        String inline = serve("inline.xml", "ads/inline.xml");
        String wrapper = serve("wrapper.xml", "ads/w1.xml", "id", "w1", "next", inline);
        standIn.copy("player/clip.mp4", "ads/ad-300.mp4");
        standIn.copy("player/clip.mp4", "v/clip.mp4");
        MovieActivity activity = PlayerHost.play(launch("/v/clip.mp4", "adtype=2&aduri=" + Uri.encode(wrapper)));
        playsToTheEnd(activity, 60000);
        // the tag, its redirect, the MP4 file with the lowest bitrate, the tracking of both, then the content
        inOrder(at("GET /ads/w1.xml"), at("GET /ads/inline.xml"), at("GET /ads/ad-300.mp4"));
        assertEquals(0, count("GET /ads/ad-1200.mp4") + count("GET /ads/ad-800.mp4") + count("GET /ads/ad-100"));
        inOrder(at("GET /api/track?ev=impression&by=w1"), at("HEAD /v/clip.mp4"));
        inOrder(at("GET /api/track?ev=impression&by=inline"), at("HEAD /v/clip.mp4"));
        assertEquals(1, count("GET /api/track?ev=complete&by=w1"));
        assertEquals(1, count("GET /api/track?ev=complete&by=inline"));
    }

    @Test
    public void linearAdShowsRemainingTimeSkipAndDetailButtonAndSendsItsTracking() throws Exception {
        String skipUrl = base + "/api/track?ev=skip&amp;cb=[CACHEBUSTING]&amp;pos=[CONTENTPLAYHEAD]&amp;asset=[ASSETURI]";
        String inline = standIn.put("ads/inline.xml", AdJobsTest.resource("inline.xml", base).replaceFirst(
                "</TrackingEvents>", "<Tracking event=\"pause\">" + base + "/api/track?ev=pause</Tracking>"
                        + "<Tracking event=\"resume\">" + base + "/api/track?ev=resume</Tracking>"
                        + "<Tracking event=\"skip\">" + skipUrl + "</Tracking></TrackingEvents>"));
        // a 60 s ad, skippable after 5 s
        String asset = standIn.copy("player/long.mp4", "ads/ad-300.mp4");
        standIn.copy("player/clip.mp4", "v/clip.mp4");
        ActivityController<MovieActivity> controller =
                PlayerHost.launch(launch("/v/clip.mp4", "adtype=2&aduri=" + Uri.encode(inline)));
        MovieActivity activity = controller.get();
        PlayerHost.createSurface(activity);
        assertTrue(requested("GET /api/track?ev=start"));
        TextView remaining = activity.findViewById(R.id.remaining_time_view);
        TextView skip = activity.findViewById(R.id.skip_view);
        TextView detail = activity.findViewById(R.id.jump_ad_owner);
        assertEquals(activity.getString(R.string.ad_video_controller_remaining_play_time_message, "01:00"),
                remaining.getText().toString());
        assertEquals(activity.getString(R.string.ad_video_controller_can_skip_later_message, "5"),
                skip.getText().toString());
        assertEquals(activity.getString(R.string.ad_video_controller_jump_ad_web_page), detail.getText().toString());
        assertTrue(remaining.isShown() && skip.isShown() && detail.isShown());
        // past 2 s (an ad stopped before 1 s starts over), too early to skip
        assertTrue(Host.idleUntil(() -> activity.getString(R.string.ad_video_controller_can_skip_later_message, "2")
                .contentEquals(skip.getText()), 10000));
        skip.performClick();

        // sent to the background and back: pause, then resume when play is pressed
        controller.pause().stop();
        assertTrue(requested("GET /api/track?ev=pause"));
        long loads = count("GET /ads/ad-300.mp4");
        controller.restart().start().resume().windowFocusChanged(true);
        // it comes back paused
        assertTrue(Host.idleUntil(() -> count("GET /ads/ad-300.mp4") > loads, 10000));
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.mc_play_large).isShown(), 10000));
        activity.findViewById(R.id.mc_play_large).performClick();
        assertTrue(requested("GET /api/track?ev=resume"));

        // the detail button: click tracking and the click-through in a browser
        detail.performClick();
        assertTrue(requested("GET /api/track?ev=click"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/landing.html", browser.getDataString());

        // quartiles of the 15.5 s Duration; the skip button after 5 s
        String skipNow = activity.getString(R.string.ad_video_controller_can_skip_now_message);
        assertTrue(Host.idleUntil(() -> skipNow.contentEquals(skip.getText()), 10000));
        assertTrue(requested("GET /api/track?ev=firstQuartile"));
        assertEquals(-1, at("GET /api/track?ev=skip"));
        assertEquals(-1, at("HEAD /v/clip.mp4"));
        skip.performClick();
        assertTrue(requested("GET /api/track?ev=skip"));
        String sent = standIn.requests().get(at("GET /api/track?ev=skip"));
        assertTrue(sent, Pattern.matches("GET /api/track\\?ev=skip&cb=[0-9]{8}&pos=00%3A00%3A[0-9]{2}\\.[0-9]{3}&asset="
                + Pattern.quote(Uri.encode(asset)), sent));
        // the content after the skipped ad
        playsToTheEnd(activity, 60000);
        assertEquals(0, count("GET /api/track?ev=complete"));
    }

    @Test
    public void companionImageShowsWithTheAdAndItsTapIsTracked() throws Exception {
        String inline = serve("inline.xml", "ads/inline.xml");
        standIn.copy("ads/companion.png", "ads/companion.png");
        standIn.copy("player/long.mp4", "ads/ad-300.mp4");
        standIn.copy("player/clip.mp4", "v/clip.mp4");
        MovieActivity activity = PlayerHost.play(launch("/v/clip.mp4", "adtype=2&aduri=" + Uri.encode(inline)));
        // full screen and portrait: the slot is the controller's companion frame
        ViewGroup frame = activity.findViewById(R.id.companion_ad_frame);
        assertTrue(Host.idleUntil(() -> frame.getChildCount() > 0, 10000));
        CompanionImageView image = (CompanionImageView) frame.getChildAt(0);
        assertTrue(image.isShown());
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(250, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        // creativeView once it is drawn, the click tracking and the click-through on a tap
        assertTrue(requested("GET /api/track?ev=creativeView&cb="));
        assertTrue(standIn.requests().get(at("GET /api/track?ev=creativeView")).matches(".*&cb=[0-9]{8}"));
        image.performClick();
        assertTrue(requested("GET /api/track?ev=companionClick"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/shop.html", browser.getDataString());
    }

    /** The last URL loaded into the overlay page's WebView ("null" before the first). */
    private static String overlay(MovieActivity activity) {
        return String.valueOf(shadowOf((WebView) activity.findViewById(R.id.frame_overlaywebview_fragment))
                .getLastLoadedUrl());
    }

    @Test
    public void id3MidRollSchedulesAnAdAndCueToneReachesTheOverlayPage() throws Exception {
        serve("inline.xml", "ads/inline.xml");
        standIn.copy("player/clip.mp4", "ads/ad-300.mp4");
        // 6 s of HLS made with ffmpeg (64x48 H.264, two 3 s segments); the first segment was given an ID3
        // stream (stream type 0x15 in its PMT, PID 0x102) whose two PES packets hold TXXX "suvt" frames:
        // at 0.2 s {"ad":{"midroll":{"offset":1,"urls":["http://localhost:#####/ads/inline.xml"]}}}, at 0.6 s
        // {"cuetone":{"trigger":"start","duration":30,"message":"cue"}}; ##### is the stand-in's port (5 digits)
        byte[] seg0;
        try (InputStream in = PlayerAdsTest.class.getResourceAsStream("/id3/seg0.ts")) {
            seg0 = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)
                    .replace("#####", String.valueOf(StandInServer.DEFAULT_PORT)).getBytes(StandardCharsets.ISO_8859_1);
        }
        standIn.put("live/seg0.ts", seg0);
        standIn.copy("id3/seg1.ts", "live/seg1.ts");
        standIn.copy("id3/index.m3u8", "live/index.m3u8");
        String page = standIn.put("overlay.html", "<html></html>");
        // without ads in the launch URI the live mid-roll is dropped where background playback is allowed
        MovieActivity activity = PlayerHost.play(launch("/live/index.m3u8", "disablebackgroundplayback=1&overlaywebview="
                + Uri.encode("{\"url\":\"" + page + "\",\"registerCallback\":\"onPlayer\"}")));

        assertTrue(Host.idleUntil(() -> overlay(activity).contains("info.event = \"cuetone\""), 10000));
        assertTrue(overlay(activity), overlay(activity).startsWith("javascript:")
                && overlay(activity).contains("info.cuetone = {\"trigger\":\"start\",\"duration\":30,\"message\":\"cue\"};")
                && overlay(activity).endsWith("onPlayer(info);"));

        // the frame's VAST tag is loaded, the content stops for its ad once past 1.2 s and goes on after it
        // to the end (with an overlay page the player stays open)
        assertTrue(Host.idleUntil(() -> beaconAt("stop", "-2") >= 0, 60000));
        int paused = beaconAt("pause", null);
        inOrder(beaconAt("play", "0"), at("GET /ads/inline.xml"), paused, at("GET /api/track?ev=start"),
                beaconAt("play", null, paused), beaconAt("stop", "-2"));
        assertEquals(1, count("GET /api/track?ev=complete"));
        assertTrue(beaconPos(paused) >= 1);
    }

    @Test
    public void adServerErrorOrBadXmlLetsTheContentPlay() throws Exception {
        standIn.copy("player/clip.mp4", "v/clip.mp4");
        standIn.status("ads/vmap.xml", 500);
        MovieActivity failed = PlayerHost.play(launch("/v/clip.mp4",
                "aduri=" + Uri.encode(standIn.server.url("/ads/vmap.xml"))));
        playsToTheEnd(failed, 60000);
        inOrder(at("GET /ads/vmap.xml"), at("HEAD /v/clip.mp4"));

        String bad = standIn.put("ads/bad.xml", AdJobsTest.resource("inline.xml", base).replace("</AdTitle>", "</Title>"));
        int heads = (int) count("HEAD /v/clip.mp4");
        MovieActivity unparsed = PlayerHost.play(launch("/v/clip.mp4", "adtype=2&aduri=" + Uri.encode(bad)));
        playsToTheEnd(unparsed, 60000);
        inOrder(at("HEAD /v/clip.mp4", heads), at("GET /ads/bad.xml"), at("HEAD /v/clip.mp4", heads + 1));
        assertEquals(0, count("GET /ads/ad-"));
    }
}
