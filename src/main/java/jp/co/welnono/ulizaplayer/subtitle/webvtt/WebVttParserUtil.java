package jp.co.welnono.ulizaplayer.subtitle.webvtt;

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
        if (!s.endsWith("%")) {
            throw new NumberFormatException("Percentages must end with %");
        }
        return Float.parseFloat(s.substring(0, s.length() - 1)) / 100;
    }

    /**
     * "[hh:]mm:ss.ttt" in milliseconds: "01:02.500" gives 62500.
     */
    public static long parseTimestampMs(String s) throws NumberFormatException {
        String[] parts = s.split("\\.", 2);
        long value = 0;
        for (String part : parts[0].split(":")) {
            value = value * 60 + Long.parseLong(part);
        }
        value *= 1000;
        if (parts.length == 2) {
            value += Long.parseLong(parts[1]);
        }
        return value;
    }
}
