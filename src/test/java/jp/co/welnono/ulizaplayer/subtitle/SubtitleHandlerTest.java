/*
 * Drives SubtitleHandler the way the player fragment does. start parses the JSON, picks the
 * default language and loads the tracks; only in the onReady callback does it install a media
 * clock that returns the position field. The anonymous SubtitleLayout keeps each cue list it is
 * given in shownCues and its texts in shown. showsAt moves position and idles until shown matches.
 * Each test then reads the layout's state at chosen times.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.welnono.ulizaplayer.Host;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;

/** Subtitles as the player fragment runs them: JSON, WebVTT fetched over HTTP, cues on the layout by clock. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleHandlerTest {

    /**
     * Three cues: First at 1000–2000 ms, Second at 2500–4000 ms in region fred, and Third at
     * 3000–5000 ms. At 3500 ms Second and Third overlap, and at 2000 ms First has already ended.
     */
    private static final String VTT = "WEBVTT\n\n"
            + "REGION\nid:fred\nwidth:40%\nlines:2\nregionanchor:0%,100%\nviewportanchor:10%,90%\n\n"
            + "1\n00:01.000 --> 00:02.000 align:start\nFirst\n\n"
            + "00:02.500 --> 00:04.000 region:fred\n<v Bob>Second</v>\n\n"
            + "00:03.000 --> 00:05.000\nThird\n";

    @Rule
    public StandIn standIn = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();
    /** The texts of the cues the layout was last given, joined by "|". */
    private volatile String shown;
    private volatile List<? extends Cue> shownCues;
    /**
     * The position in milliseconds that the media clock set in start returns.
     */
    private volatile long position;

    private final SubtitleLayout layout = new SubtitleLayout(context) {
        @Override
        public void setCues(List<? extends Cue> cues) {
            super.setCues(cues);
            shownCues = cues;
            StringBuilder sb = new StringBuilder();
            for (Cue cue : cues) {
                // The separator goes only between cues, so an empty cue list leaves shown as "",
                // which is what showsAt compares against for no cues.
                sb.append(sb.length() > 0 ? "|" : "").append(cue.text);
            }
            shown = sb.toString();
        }
    };

    /** The fragment's initializeSubtitle: parse, default language, load, clock set in onReady. */
    private SubtitleHandler start(String json, AtomicInteger ready) throws Exception {
        final SubtitleHandler handler = new SubtitleHandler(context, layout);
        assertTrue(handler.parseJson(new JSONObject(json)));
        assertEquals(0, handler.setDefaultLanguage());
        // The clock is set only inside onReady, so the handler has no clock until a track has
        // loaded. ready counts how many times onReady fires.
        handler.loadLangs(() -> {
            ready.incrementAndGet();
            handler.setMediaClock(() -> position);
        });
        assertTrue(Host.idleUntil(() -> ready.get() > 0, 5000));
        return handler;
    }

    private void showsAt(long ms, String expected) throws Exception {
        position = ms;
        // The result of idleUntil is ignored; the assertEquals after it reports the failing time
        // in its message.
        Host.idleUntil(() -> expected.equals(shown), 2000);
        assertEquals("at " + ms, expected, shown);
    }

    @Test
    public void showsTheCuesOfTheFetchedTrackAtTheirTimes() throws Exception {
        String url = standIn.put("sub/en.vtt", VTT);
        SubtitleHandler handler = start("{\"src\":[{\"label\":\"english\",\"url\":\"" + url + "\"}]}",
                new AtomicInteger());
        // "Off" comes first, followed by one entry per loaded track; the track labelled english is
        // listed as "eng".
        assertEquals(Arrays.asList("Off", "eng"), handler.getLabels());
        // the CC button, then playback
        assertEquals(1, handler.toggleLanguage());
        handler.startWhenReady();

        // Traced against VTT: 500 is before First, 1500 is inside First, and 2000 is First's end,
        // which shows nothing. 3500 shows Second and Third, 4000 is Second's end, and 6000 is past
        // every cue.
        showsAt(500, "");
        showsAt(1500, "First");
        showsAt(2000, "");
        showsAt(3500, "Second|Third");
        // The first of the two cues shown at 3500 is Second, which names region fred, so it
        // carries the region parsed from the REGION block.
        assertEquals("fred", ((WebVttCue) shownCues.get(0)).region.id);
        showsAt(4000, "Third");
        showsAt(6000, "");
        // replay from the start after the end
        showsAt(1500, "First");
        // the CC button back to off clears the view
        assertEquals(0, handler.toggleLanguage());
        // At 3500, which showed two cues with the track on, the layout must now stay empty.
        showsAt(3500, "");
        handler.release();
        assertTrue(standIn.requests().contains("GET /sub/en.vtt"));
    }

    @Test
    public void dropsTracksThatFailToLoad() throws Exception {
        // ja answers 404 and de lacks the WEBVTT header. fr's valid file is listed three times:
        // without a label, as "fr" and as "english". The expected labels keep only "fr" and "eng"
        // of these.
        standIn.status("sub/ja.vtt", 404);
        String ja = standIn.server.url("/sub/ja.vtt");
        String de = standIn.put("sub/de.vtt", "00:01.000 --> 00:02.000\nno header\n");
        String fr = standIn.put("sub/fr.vtt", VTT);
        AtomicInteger ready = new AtomicInteger();
        SubtitleHandler handler = start("{\"src\":[{\"label\":\"japanese\",\"url\":\"" + ja + "\"},"
                + "{\"label\":\"deutsch\",\"url\":\"" + de + "\"},{\"url\":\"" + fr + "\"},"
                + "{\"label\":\"fr\",\"url\":\"" + fr + "\"},{\"label\":\"english\",\"url\":\"" + fr + "\"}]}",
                ready);
        Host.idleUntil(() -> handler.getLabels().size() == 3, 2000);
        // After the labels settle, the test idles a further 100 ms so that a late second onReady
        // would still be counted.
        Host.idle(100);
        // only the first track that loads reports ready
        assertEquals(1, ready.get());
        assertEquals(Arrays.asList("Off", "fr", "eng"), handler.getLabels());
        handler.release();
    }
}
