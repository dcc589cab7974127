/*
 * Parses WebVTT text through WebVttSubtitleParser, feeding it as a UTF-8 stream and casting the
 * result to WebVttSubtitle. The cue list and region map it returns are then checked. The tests
 * cover cue timing and ordering, the lookup of cues and events by time, cue settings, region
 * blocks, and the errors raised when the header is missing.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.text.Layout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.welnono.ulizaplayer.subtitle.ISubtitle;
import jp.co.welnono.ulizaplayer.subtitle.ParserException;

/** The WebVTT rules the subtitles rest on: cue timing, cue settings, regions and the header. */
@RunWith(RobolectricTestRunner.class)
public class WebVttSubtitleParserTest {

    private static WebVttSubtitle parse(String vtt) throws ParserException {
        ISubtitle subtitle = new WebVttSubtitleParser().parse(
                new ByteArrayInputStream(vtt.getBytes(StandardCharsets.UTF_8)));
        return (WebVttSubtitle) subtitle;
    }

    /**
     * The suppression covers handing getAllCue's result on as a List<WebVttCue>.
     */
    @SuppressWarnings("unchecked")
    private static List<WebVttCue> cues(WebVttSubtitle subtitle) {
        return subtitle.getAllCue();
    }

    @Test
    public void timingKeepsOrderedCuesAndEndsThemExclusively() throws Exception {
        // Of the six cue blocks, only two are kept: intro at 01:00:00.000–.500, which is
        // 3600000–3600500 ms, and Last. The block with equal start and end is dropped, as is the
        // one starting before the previous cue and the one with a malformed time. Last gets index
        // 1, so indexes count kept cues only. In intro's text, tags are removed, &amp; becomes &,
        // and the second line loses its leading spaces.
        WebVttSubtitle subtitle = parse("WEBVTT - title\nKind: captions\n\n"
                + "NOTE a comment\nover two lines\n\n"
                + "intro\n01:00:00.000 --> 01:00:00.500\n<b>Bold</b> &amp; <v Ann>more</v>\n  second line\n\n"
                + "01:00:01.000 --> 01:00:01.000\nempty span\n\n"
                + "00:59:59.000 --> 01:00:05.000\nstarts before the previous\n\n"
                + "01:00:0x.000 --> 01:00:06.000\nbad timing\n\n"
                + "01:00:02.000 --> 01:00:03.000\nLast\n");
        List<WebVttCue> cues = cues(subtitle);
        assertEquals(2, cues.size());
        assertEquals(3600000, cues.get(0).startTime);
        assertEquals(3600500, cues.get(0).endTime);
        assertEquals("Bold & more\nsecond line", cues.get(0).text.toString());
        assertEquals(1, cues.get(1).index);

        // With a null list passed, findCues returns the cues covering the time. 3600500 is intro's
        // end, so an empty result means the end is exclusive, and 3602500 falls inside Last's span
        // of 3602000–3603000.
        assertEquals("Bold & more\nsecond line", subtitle.findCues(3600000, (List<WebVttCue>) null).get(0).text);
        assertTrue(subtitle.findCues(3600500, (List<WebVttCue>) null).isEmpty());
        assertEquals("Last", subtitle.findCues(3602500, (List<WebVttCue>) null).get(0).text);
        // the next change after the start of the first cue is its end
        assertEquals(3600500, subtitle.getEventTime(subtitle.getNextEventIndex(3600000)));
        // 3603000 is Last's end, the final event, so no later event exists and -1 is returned.
        assertEquals(-1, subtitle.getNextEventIndex(3603000));
    }

    @Test
    public void cueSettingsSetLinePositionSizeAndAlignment() throws Exception {
        // Worked settings. a: line:0 snaps to lines, 30% becomes 0.3, 50% becomes 0.5, and start
        // maps to ALIGN_NORMAL. b: -2 is a negative line number and right maps to ALIGN_OPPOSITE.
        // c: 80% becomes 0.8 without snapping and middle maps to ALIGN_CENTER. d, which has no
        // settings, keeps every value unset.
        List<WebVttCue> cues = cues(parse("WEBVTT\n\n"
                + "00:00.000 --> 00:01.000 line:0 position:30%,line-left size:50% align:start\na\n\n"
                + "00:01.000 --> 00:02.000 line:-2,end align:right\nb\n\n"
                + "00:02.000 --> 00:03.000 line:80% align:middle size:50 position:x%\nc\n\n"
                + "00:03.000 --> 00:04.000\nd\n"));
        WebVttCue a = cues.get(0);
        assertEquals(0f, a.line, 0);
        assertTrue(a.snapToLines);
        assertEquals(0.3f, a.position, 1e-6);
        assertEquals(0.5f, a.size, 1e-6);
        assertEquals(Layout.Alignment.ALIGN_NORMAL, a.textAlignment);
        assertEquals(-2f, cues.get(1).line, 0);
        assertTrue(cues.get(1).snapToLines);
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, cues.get(1).textAlignment);
        WebVttCue c = cues.get(2);
        assertEquals(0.8f, c.line, 1e-6);
        assertEquals(false, c.snapToLines);
        assertEquals(Layout.Alignment.ALIGN_CENTER, c.textAlignment);
        // settings that don't parse are skipped
        assertEquals(WebVttCue.UNSET, c.size, 0);
        assertEquals(WebVttCue.UNSET, c.position, 0);
        WebVttCue d = cues.get(3);
        assertEquals(WebVttCue.UNSET, d.line, 0);
        assertNull(d.textAlignment);
        assertNull(d.region);
    }

    @Test
    public void regionsAreParsedAndNamedByCues() throws Exception {
        // For fred, percentages become fractions: width 40% gives 0.4, regionanchor 0%,100% gives
        // 0 and 1, and viewportanchor 10%,90% gives 0.1 and 0.9. bill sets only its width, so
        // lines defaults to 3 and scroll to NONE. A cue naming fred shares the same object, while
        // an unknown name leaves the region null.
        WebVttSubtitle subtitle = parse("WEBVTT\n\n"
                + "REGION\nid:fred\nwidth:40%\nlines:2\nregionanchor:0%,100%\nviewportanchor:10%,90%\nscroll:up\n\n"
                + "REGION\nid:bill\nwidth:50%\n\n"
                + "00:00.000 --> 00:01.000 region:fred\na\n\n"
                + "00:01.000 --> 00:02.000 region:nobody\nb\n");
        WebVttRegion fred = subtitle.getRegions().get("fred");
        assertEquals(0.4f, fred.width, 1e-6);
        assertEquals(2, fred.lines);
        assertEquals(0f, fred.regionanchorX, 0);
        assertEquals(1f, fred.regionanchorY, 1e-6);
        assertEquals(0.1f, fred.viewportanchorX, 1e-6);
        assertEquals(0.9f, fred.viewportanchorY, 1e-6);
        assertEquals(WebVttRegion.Scroll.UP, fred.scroll);
        WebVttRegion bill = subtitle.getRegions().get("bill");
        assertEquals(3, bill.lines);
        assertEquals(WebVttRegion.Scroll.NONE, bill.scroll);
        assertSame(fred, cues(subtitle).get(0).region);
        assertNull(cues(subtitle).get(1).region);

        // Unlike a bad cue setting, which is skipped, a bad region value such as lines:two fails
        // the whole parse.
        ParserException e = assertThrows(ParserException.class,
                () -> parse("WEBVTT\n\nREGION\nid:x\nlines:two\n\n00:00.000 --> 00:01.000\na\n"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid region setting"));
    }

    @Test
    public void aFileWithoutTheHeaderFails() throws Exception {
        // The message quotes the first line read: a cue line, or WEBVTTX, since the header must be
        // followed by nothing but a separator. For empty input it quotes null.
        ParserException e = assertThrows(ParserException.class,
                () -> parse("00:01.000 --> 00:02.000\nno header\n"));
        assertEquals("Expected WEBVTT. Got 00:01.000 --> 00:02.000", e.getMessage());
        assertEquals("Expected WEBVTT. Got WEBVTTX",
                assertThrows(ParserException.class, () -> parse("WEBVTTX\n")).getMessage());
        assertEquals("Expected WEBVTT. Got null",
                assertThrows(ParserException.class, () -> parse("")).getMessage());
        // a byte order mark before the header is allowed
        assertEquals(1, parse("\uFEFFWEBVTT\n\n00:01.000 --> 00:02.000\nok\n").getCueCount());
    }
}
