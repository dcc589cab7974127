/*
 * Templates are read from the classpath, their ${base} and named placeholders are filled in, and
 * they are put on the StandIn server. The URL that put returns is then given to the loaders or the
 * AdClientFragment. Results are read as a status plus a playlist or an ad list. Effects on the
 * server side are checked through the request log that StandIn records; for example, tracks
 * filters it for /api/track calls of one event. The static helpers are shared with AdRulesTest.
 */
package jp.co.welnono.ulizaplayer.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerFragment;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.ads.loader.AdBreakLoader;
import jp.co.welnono.ulizaplayer.ads.loader.AdPlaylistLoader;
import jp.co.welnono.ulizaplayer.ads.loader.HttpGetAsyncTaskLoader;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.LinearAd;
import jp.co.welnono.videoads.tracking.Tracking;

/**
 * The ad jobs against the stand-in serving src/test/resources/ads: a VMAP schedule through the
 * AdClientFragment that MovieActivity adds, a single VAST tag and wrapper chains through the
 * loaders, tracking and the companion through the app's trackers, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    @Rule
    public StandIn standIn = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A resource under ads/ with ${base} and the given ${name} value pairs filled in. */
    static String resource(String name, String base, String... vars) throws IOException {
        // The replacement is plain text: ${base} first, then vars read as name and value pairs.
        // For example, ("id", "w1", "next", url) turns ${id} into w1 and ${next} into url, so vars
        // must hold an even count.
        String text;
        try (InputStream in = AdJobsTest.class.getResourceAsStream("/ads/" + name)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        text = text.replace("${base}", base);
        for (int i = 0; i < vars.length; i += 2) {
            text = text.replace("${" + vars[i] + "}", vars[i + 1]);
        }
        return text;
    }

    private String text(String name, String... vars) throws IOException {
        // The server's URL for the empty path is used as the base that replaces ${base}.
        return resource(name, standIn.server.url(""), vars);
    }

    private String serve(String resource, String path, String... vars) throws IOException {
        // Returns what StandIn.put returns, which the tests use as the URL of the served resource.
        return standIn.put(path, text(resource, vars));
    }

    /** The break that a launch URI with adtype 2 gives, as AdClientFragment loads it. */
    static AdBreak singleBreak(Context context, String url) {
        // Builds the same init-parameter JSON that a launch URI with adtype 2 gives. Calling
        // loadInBackground directly runs the load on the test thread without a LoaderManager.
        AdPlaylistLoader.Result playlist = new AdPlaylistLoader(context, null,
                AdClientInitParam.parseAdClientInitParam("{\"adtype\":\"2\",\"url\":\"" + url + "\"}"))
                .loadInBackground();
        // Status 0 is the success that the tests expect, and the single break is then the first in
        // the list.
        assertEquals(0, playlist.status);
        return playlist.playlist.allAdBreak().get(0);
    }

    private AdBreakLoader.Result loadVast(String url) {
        return new AdBreakLoader(context, null, singleBreak(context, url)).loadInBackground();
    }

    private List<String> tracks(String event) {
        List<String> ret = new ArrayList<>();
        // Keeps the /api/track calls whose ev starts with the given event, in the order the server
        // received them.
        for (String request : standIn.requests()) {
            if (request.startsWith("GET /api/track?ev=" + event)) {
                ret.add(request);
            }
        }
        return ret;
    }

    /**
     * Gathers the URIs for one event from the ad-level tracking first and then from the linear
     * creative's tracking list, so the joined list keeps that order.
     */
    private static List<String> uris(Ad ad, Tracking.Event event) {
        List<String> ret = new ArrayList<>();
        for (Tracking t : ad.getEventTracking()) {
            if (t.getEventType() == event) {
                ret.add(t.getUri());
            }
        }
        for (Tracking t : ad.getLinearAd().getTrackingList()) {
            if (t.getEventType() == event) {
                ret.add(t.getUri());
            }
        }
        return ret;
    }

    /** Starts the download of the scheduled break and pulls its ad, which must be at offsetMs. */
    static Ad pull(AdClientFragment client, final int offsetMs) throws Exception {
        client.startDownloadAdBreak();
        // Breaks download in the background, so the count is polled before pulling. The condition
        // then picks the ad whose break position equals offsetMs, and the post-roll is pulled with
        // -1.
        assertTrue(Host.idleUntil(() -> client.downloadedAdCount() > 0, 5000));
        return client.pullAd(new AdClientInterface.Condition() {
            @Override
            public boolean evaluateWithPosition(int pos) {
                return pos == offsetMs;
            }
        });
    }

    /**
     * The AdClientFragment as MovieActivity adds it for a launch URI with these ad parameters,
     * once it has loaded the playlist.
     */
    static AdClientFragment startClient(String adQuery) throws Exception {
        Bundle args = new Bundle();
        // The ad parameters are parsed from a launch URI in the form MovieActivity receives; only
        // its ad query feeds the fragment's arguments.
        PlayerStartParam start = new PlayerStartParam(Uri.parse("ulizaplayer://localhost/v/a.mp4?" + adQuery));
        args.putString(AdClientFragment.KEY_PARAM, start.getAdParam().toString());
        AdClientFragment client = new AdClientFragment();
        client.setArguments(args);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so it is already added when isInitDone is
        // polled.
        activity.getSupportFragmentManager().beginTransaction().add(client, "ads").commitNow();
        assertTrue(Host.idleUntil(client::isInitDone, 5000));
        return client;
    }

    @Test
    public void vmapScheduleLoadsEachBreaksAdThroughTheAdClient() throws Exception {
        serve("inline.xml", "ads/inline.xml");
        // Uri.encode keeps the VMAP URL's own characters from breaking up the outer launch query.
        AdClientFragment client = startClient("aduri=" + Uri.encode(serve("vmap.xml", "ads/vmap.xml")));
        // vmap.xml holds four breaks: a pre-roll, mid-rolls at 60000 ms and 150000 ms, and a
        // post-roll, which the pulls below take one by one.
        assertEquals(4, client.getAdCount());

        client.schedulePreRollDownload();
        Ad pre = pull(client, 0);
        client.scheduleMidRollDownloadWithPlayingPosition(60000);
        assertNotNull(pull(client, 60000));
        client.scheduleMidRollDownloadWithPlayingPosition(150000);
        assertNotNull(pull(client, 150000));
        client.schedulePostRollDownload();
        assertNotNull(pull(client, -1));
        // The exact log shows one VMAP fetch and then one inline fetch per break, in schedule
        // order, each carrying its own break query.
        assertEquals("[GET /ads/vmap.xml, GET /ads/inline.xml?break=pre, GET /ads/inline.xml?break=mid1, "
                + "GET /ads/inline.xml?break=mid2, GET /ads/inline.xml?break=post]",
                standIn.requests().toString());

        LinearAd linear = pre.getLinearAd();
        assertEquals(15500, linear.getDuration());
        assertEquals(5000, linear.getSkipOffset());
        assertEquals(standIn.server.url("/landing.html"), linear.getClickThroughUri());
        assertEquals(standIn.server.url("/ads/ad-300.mp4"), LinearAdAsset.Builder.fromAd(pre).getPath());
        assertEquals("[" + standIn.server.url("/api/track?ev=impression&by=inline") + "]",
                uris(pre, Tracking.Event.Impression).toString());
        assertEquals("[" + standIn.server.url("/api/track?ev=start") + "]",
                uris(pre, Tracking.Event.Start).toString());
        assertEquals("[" + standIn.server.url("/api/track?ev=click") + "]",
                uris(pre, Tracking.Event.LinearVideoClickTracking).toString());
        // the VMAP's breakStart goes to the first ad of the pre-roll
        assertEquals("[" + standIn.server.url("/api/track?ev=breakStart&break=pre") + "]",
                uris(pre, Tracking.Event.AdBreakStart).toString());
    }

    @Test
    public void singleVastTagResolvesWrapperChainsUpToFiveRedirects() throws Exception {
        String inline = serve("inline.xml", "ads/inline.xml");
        // adtype 2: one pre-roll break at the tag, which only the AdBreakLoader fetches
        AdBreak adBreak = singleBreak(context, inline);
        assertTrue(adBreak.isPreRoll());
        assertTrue(standIn.requests().isEmpty());
        AdBreakLoader.Result direct = new AdBreakLoader(context, null, adBreak).loadInBackground();
        assertEquals(1, direct.adList.size());
        assertEquals("Inline", direct.adList.get(0).getAdSystem());

        // w1 -> w2 -> ... -> w5 -> inline: five redirects, each wrapper's tracking merged
        String next = inline;
        // The chain is built backwards: w5 points at the inline, w4 at w5, and so on, so next ends
        // up as w1's URL.
        for (int i = 5; i >= 1; i--) {
            next = serve("wrapper.xml", "chain/w" + i + ".xml", "id", "w" + i, "next", next);
        }
        AdBreakLoader.Result chained = loadVast(next);
        assertEquals(1, chained.adList.size());
        Ad ad = chained.adList.get(0);
        // Only the innermost wrapper, w5, prefixes the inline's ad system, not the whole chain.
        assertEquals("w5/Inline", ad.getAdSystem());
        assertEquals(15500, ad.getLinearAd().getDuration());
        assertEquals(standIn.server.url("/ads/ad-300.mp4"), LinearAdAsset.Builder.fromAd(ad).getPath());
        // The counts of six are one URI from each of the five wrappers plus the inline's own.
        assertEquals(6, uris(ad, Tracking.Event.Impression).size());
        assertEquals(6, uris(ad, Tracking.Event.Complete).size());

        // x1 -> ... -> x6 -> end: the wrapper found after the fifth redirect is not followed and
        // the break has no ad (2005, reported as 2004)
        next = serve("inline.xml", "ads/end.xml");
        // Six wrappers come before end.xml, so x1 to x5 use the five redirects, x6 is fetched, and
        // its redirect is not followed.
        for (int i = 6; i >= 1; i--) {
            next = serve("wrapper.xml", "past/x" + i + ".xml", "id", "x" + i, "next", next);
        }
        AdBreakLoader.Result past = loadVast(next);
        assertEquals(2004, past.status);
        assertTrue(past.adList.isEmpty());
        String log = standIn.requests().toString();
        assertTrue(log, log.contains("GET /past/x6.xml"));
        assertTrue(log, !log.contains("GET /ads/end.xml"));
    }

    /** What MovieActivity's advertising info tells while an ad plays. */
    static IAdvertisingInfo playing(final String assetUrl, final int positionMs) {
        // A fixed IAdvertisingInfo: the asset URL and position are what the tracker can fill into
        // its macros, with a null advertising id and a last error of 0.
        return new IAdvertisingInfo() {
            @Override
            public String getAdvertiseAssetUrl() {
                return assetUrl;
            }

            @Override
            public int getAdvertiseVideoPosition() {
                return positionMs;
            }

            @Override
            public String getAdvertisingId() {
                return null;
            }

            @Override
            public int getLastError() {
                return 0;
            }
        };
    }

    @Test
    public void trackingEventSendsItsUrlWithTheMacrosFilled() throws Exception {
        Ad ad = loadVast(serve("inline.xml", "ads/inline.xml")).adList.get(0);
        String asset = LinearAdAsset.Builder.fromAd(ad).getPath();
        // MoviePlayerFragment.pullAd makes this tracker for the ad it plays
        LinearAdTrackerAdapter tracker = new LinearAdTrackerAdapter(context, ad, playing(asset, 15500));
        // 15500 ms comes out below as pos=00:00:15.000, so the half second is not shown in this
        // macro.
        tracker.sendCompleteEvent(15500);
        assertTrue(Host.idleUntil(() -> tracks("complete").size() == 1, 5000));
        String sent = tracks("complete").get(0);
        // The pattern expects cb as eight digits, the colons in pos URL-encoded as %3A, the asset
        // URL-encoded and err left empty.
        assertTrue(sent, sent.matches(
                "GET /api/track\\?ev=complete&by=inline&cb=[0-9]{8}&pos=00%3A00%3A15\\.000&asset=.*&err="));
        assertTrue(sent, sent.contains("&asset=" + Uri.encode(asset) + "&"));
    }

    @Test
    public void companionWithStaticImageIsShownAndTracked() throws Exception {
        standIn.copy("ads/companion.png", "ads/companion.png");
        Ad ad = loadVast(serve("inline.xml", "ads/inline.xml")).adList.get(0);
        Companion companion = ad.getCompanionAds().getCompanionList().get(0);
        assertEquals(300, companion.getWidth());
        assertEquals(250, companion.getHeight());
        assertEquals(Companion.ResourceType.PNG, companion.getResources().get(0).getType());
        assertEquals(standIn.server.url("/ads/companion.png"), companion.getResources().get(0).getUri());
        assertEquals(standIn.server.url("/shop.html"), companion.getClickThroughUrl());

        // MovieActivity adds the controller; this slot stands in for the player's external view
        final byte[][] shown = new byte[1][];
        CompanionAdSlotInterface slot = new CompanionAdSlotInterface() {
            @Override
            public boolean canPlay() {
                return true;
            }

            @Override
            public void clear() {
            }

            @Override
            public int play(Companion c, byte[] data) {
                shown[0] = data;
                return 0;
            }

            @Override
            public Companion.Resource preferResource(List<Companion.Resource> resources) {
                return resources.isEmpty() ? null : resources.get(0);
            }
        };
        CompanionAdsControllerFragment controller = new CompanionAdsControllerFragment();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(controller, "companion").commitNow();
        // The slot is registered before showCompanionAds is called, so the controller already has
        // it when the ad is shown.
        controller.addCompanionAdSlot(slot);
        controller.showCompanionAds(ad);
        assertTrue(Host.idleUntil(() -> shown[0] != null, 5000));
        try (InputStream in = AdJobsTest.class.getResourceAsStream("/ads/companion.png")) {
            // The bytes the slot received must match the PNG resource byte for byte.
            assertArrayEquals(in.readAllBytes(), shown[0]);
        }

        // the slot's tracker: creativeView when drawn, click tracking on a tap
        CompanionAdTrackerAdapter tracker = new CompanionAdTrackerAdapter(context, companion, playing(null, 0));
        // onStart is expected to send creativeView and onOpenClickThroughUrl the companion click;
        // both reach the server asynchronously, so each is polled.
        tracker.onStart();
        tracker.onOpenClickThroughUrl();
        assertTrue(Host.idleUntil(() -> tracks("companionClick").size() == 1, 5000));
        assertTrue(Host.idleUntil(() -> tracks("creativeView").size() == 1, 5000));
        // Unlike the linear complete event, creativeView carries only ev and cb.
        assertTrue(tracks("creativeView").get(0).matches("GET /api/track\\?ev=creativeView&cb=[0-9]{8}"));
    }

    @Test
    public void aBreakOrMediaFileThatCanNotBeReadIsLeftOutAlone() throws Exception {
        // a pre-roll without its time offset: the three other breaks stay
        String vmap = standIn.put("ads/vmap.xml", text("vmap.xml").replaceFirst(" timeOffset=\"start\"", ""));
        AdPlaylistLoader.Result result = new AdPlaylistLoader(context, null,
                AdClientInitParam.parseAdClientInitParam("{\"url\":\"" + vmap + "\"}")).loadInBackground();
        assertEquals(0, result.status);
        assertEquals(3, result.playlist.allAdBreak().size());
        // a media file with a decimal width: the ad plays one of the others
        AdBreakLoader.Result vast = loadVast(standIn.put("ads/dec.xml", text("inline.xml").replace("width=\"1280\"", "width=\"1280.0\"")));
        assertEquals(1, vast.adList.size());
        assertEquals(standIn.server.url("/ads/ad-300.mp4"), LinearAdAsset.Builder.fromAd(vast.adList.get(0)).getPath());
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOutAfterTheLoadersOwnTimeouts() throws Exception {
        // it takes the connection but never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            HttpGetAsyncTaskLoader<Void> loader = new HttpGetAsyncTaskLoader<>(context, 300, 300);
            String url = "http://localhost:" + silent.getLocalPort() + "/ads/vast.xml";
            // acquireData runs on another thread through supplyAsync, so that get can bound the
            // whole wait at 5 s, and the expected result is 10014.
            assertEquals(10014, (int) CompletableFuture.supplyAsync(() -> loader.acquireData(url, ByteBuffer.allocate(16)))
                    .get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void malformedXmlAndMissingRequiredAttributesEndInTheParseError() throws Exception {
        String inline = text("inline.xml");
        // an end tag that doesn't match its start tag
        assertEquals(2002, loadVast(standIn.put("ads/bad.xml", inline.replace("</AdTitle>", "</Title>"))).status);
        // VAST without its required version
        assertEquals(2002, loadVast(standIn.put("ads/nover.xml", inline.replace(" version=\"3.0\"", ""))).status);
        // no document at all
        assertEquals(10005, loadVast(standIn.server.url("/ads/none.xml")).status);
        // a VMAP AdTagURI without its required templateType: the playlist loader reports success
        // with no break, so the player plays the content without ads
        String vmap = standIn.put("ads/vmap.xml", text("vmap.xml").replaceFirst(" templateType=\"vast3\"", ""));
        AdPlaylistLoader.Result result = new AdPlaylistLoader(context, null,
                AdClientInitParam.parseAdClientInitParam("{\"url\":\"" + vmap + "\"}")).loadInBackground();
        assertEquals(0, result.status);
        assertTrue(result.playlist.allAdBreak().isEmpty());
    }
}
