/*
 * Checks the parsing and scheduling rules directly. These are the VMAP time-offset forms read by
 * AdParseUtil, how midrollmax limits mid-roll downloads after a seek, the order of a VAST pod, and
 * when LinearAdTracker sends quartile and progress events. The tests reuse AdJobsTest's static
 * helpers for templates, client start-up, pulling ads and a fixed advertising info.
 */
package jp.co.welnono.ulizaplayer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.ads.loader.AdBreakLoader;
import jp.co.welnono.ulizaplayer.ads.loader.AdParseUtil;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.tracking.LinearAdTracker;

/** The rules the ad jobs rest on: offsets, the mid-roll limit, ad pods and progress tracking. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    @Rule
    public StandIn standIn = new StandIn();

    /** The offsets of vmap.xml's breaks with its two mid-roll offsets replaced, or the parse status. */
    private static String offsets(String mid1, String mid2) throws Exception {
        // vmap.xml's mid-roll offsets appear as "00:01:00.000" and "00:02:30", and each is
        // replaced together with its quotes so that only those attributes change. A nonzero parse
        // status is returned as its number instead of the offsets.
        String vmap = AdJobsTest.resource("vmap.xml", "http://localhost")
                .replace("\"00:01:00.000\"", "\"" + mid1 + "\"").replace("\"00:02:30\"", "\"" + mid2 + "\"");
        List<AdBreak> breaks = new ArrayList<>();
        int status = AdParseUtil.parseAdsFromVmapContext(vmap.getBytes(StandardCharsets.UTF_8), breaks);
        if (status != 0) {
            return String.valueOf(status);
        }
        List<String> ret = new ArrayList<>();
        for (AdBreak adBreak : breaks) {
            ret.add(adBreak.getTimeOffset().toString());
        }
        return ret.toString();
    }

    @Test
    public void timeOffsetForms() throws Exception {
        // start reads as SECOND:0, 25% stays a percentage, 3m reads as POSITION:3 and the
        // post-roll as SECOND:-1.
        assertEquals("[SECOND:0, PERCENTAGE:25, POSITION:3, SECOND:-1]", offsets("25%", "3m"));
        // Clock values are held in milliseconds. 01:02:05.5 is 3600000+120000+5000+500 = 3725500,
        // and 00:01:00.05 is 60000+50 = 60050, so .05 counts as 50 ms.
        assertEquals("[SECOND:0, SECOND:3725500, SECOND:60050, SECOND:-1]", offsets("01:02:05.5", "00:01:00.05"));
        // a value out of range or of no known form rejects the whole document
        assertEquals("2002", offsets("101%", "3m"));
        assertEquals("2002", offsets("25%", "0m"));
        assertEquals("2002", offsets("1:05", "3m"));
    }

    @Test
    public void midrollMaxLimitsTheMidRollsReachedAtOnce() throws Exception {
        String vmap = standIn.put("ads/vmap.xml", AdJobsTest.resource("vmap.xml", standIn.server.url("")));
        standIn.put("ads/inline.xml", AdJobsTest.resource("inline.xml", standIn.server.url("")));
        // a seek past both mid-rolls: by default only the later one plays, the earlier counts as played
        AdClientFragment client = AdJobsTest.startClient("aduri=" + Uri.encode(vmap));
        // A seek to 200000 ms passes both mid-rolls at 60000 and 150000. With the default limit
        // one download is queued, and pulling it gives the 150000 ms break.
        client.scheduleMidRollDownloadWithSeekPosition(200000);
        assertEquals(1, client.downloadQueueCount());
        assertNotNull(AdJobsTest.pull(client, 150000));
        // Playing on from 200000 ms queues nothing more.
        client.scheduleMidRollDownloadWithPlayingPosition(200000);
        assertEquals(0, client.downloadQueueCount());

        client = AdJobsTest.startClient("aduri=" + Uri.encode(vmap) + "&midrollmax=2");
        client.scheduleMidRollDownloadWithSeekPosition(200000);
        // With midrollmax=2, the same seek queues both of the mid-rolls it passed.
        assertEquals(2, client.downloadQueueCount());
    }

    @Test
    public void adPodsPlayInSequenceOrderWithoutTheStandAloneAds() throws Exception {
        String inline = AdJobsTest.resource("inline.xml", standIn.server.url(""));
        // Cuts the single Ad element out of inline.xml, from its start tag up to </VAST>, so that
        // it can be copied three times.
        String ad = inline.substring(inline.indexOf("<Ad "), inline.indexOf("</VAST>"));
        // In document order the copies become b with sequence 2, buffet with no sequence, and a
        // with sequence 1.
        String pod = "<VAST version=\"3.0\">" + ad.replace("id=\"inline-1\"", "id=\"b\" sequence=\"2\"")
                + ad.replace("id=\"inline-1\"", "id=\"buffet\"")
                + ad.replace("id=\"inline-1\"", "id=\"a\" sequence=\"1\"") + "</VAST>";
        Context context = RuntimeEnvironment.getApplication();
        AdBreak adBreak = AdJobsTest.singleBreak(context, standIn.put("ads/pod.xml", pod));
        List<String> ads = new ArrayList<>();
        for (Ad a : new AdBreakLoader(context, null, adBreak).loadInBackground().adList) {
            ads.add(a.getIdentifier() + ":" + a.getSequence());
        }
        // The loader orders the ads by sequence, not by document order, and the ad without a
        // sequence is left out.
        assertEquals("[a:1, b:2]", ads.toString());
    }

    @Test
    public void quartileAndProgressTrackingWaitForTheirOffset() throws Exception {
        List<Ad> ads = new ArrayList<>();
        AdParseUtil.parseAdsFromVastContext(
                AdJobsTest.resource("inline.xml", "http://t").getBytes(StandardCharsets.UTF_8), ads);
        final List<String> sent = new ArrayList<>();
        // The sender keeps each URL from ev= onward, so the list shows which event went out at
        // which position.
        LinearAdTracker tracker = new LinearAdTracker(RuntimeEnvironment.getApplication(),
                (uri, headers, body) -> sent.add(uri.substring(uri.indexOf("ev="))), ads.get(0));
        // 15.5 s ad: first quartile at 3.875 s, midpoint at 7.75 s, progress at 10 s, each sent once
        for (int position : new int[] {3000, 4000, 8000, 8000, 12000}) {
            tracker.onPlaying(AdJobsTest.playing(null, position));
            sent.add("@" + position);
        }
        assertEquals("[@3000, ev=firstQuartile, @4000, ev=midpoint, @8000, @8000, ev=progress, @12000]",
                sent.toString());
    }
}
