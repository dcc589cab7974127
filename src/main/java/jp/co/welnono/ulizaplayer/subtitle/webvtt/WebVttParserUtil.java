package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.subtitle.ParserException;

/**
 * Value parsers shared by the WebVTT parsers.
 */
public final class WebVttParserUtil {

    /**
     * "WEBVTT" alone or followed by a space or tab and any text, after an optional byte order mark.
     */
    private static final Pattern HEADER = Pattern.compile("^\uFEFF?WEBVTT(( |\t).*)?$");

    private WebVttParserUtil() {
    }

    /**
     * Reads the first line and throws ParserException unless it is the WEBVTT header.
     */
    public static void validateWebVttHeaderLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null || !HEADER.matcher(line).matches()) {
            throw new ParserException("Expected WEBVTT. Got " + line);
        }
    }

    /**
     * "50%" gives 0.5. Throws NumberFormatException for a value without '%'.
     */
    public static float parsePercentage(String s) throws NumberFormatException {
        return WebvttParserUtil.parsePercentage(s);
    }

    /**
     * "[hh:]mm:ss.ttt" in milliseconds: "01:02.500" gives 62500.
     */
    public static long parseTimestampMs(String s) throws NumberFormatException {
        return WebvttParserUtil.parseTimestampUs(s) / 1000;
    }
}
