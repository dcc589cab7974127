package jp.co.welnono.videoads.xml.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the parsers.
 */
public class ParserUtils {

    /**
     * HH:MM:SS or HH:MM:SS.mmm (hours of any length, fraction of 1-3 digits).
     */
    private static final Pattern TIME_PATTERN =
            Pattern.compile("^(\\d+):([0-5]?\\d):([0-5]?\\d)(?:\\.(\\d{1,3}))?$");

    private ParserUtils() {
    }

    /**
     * Converts a time string to milliseconds, e.g. "00:01:05.5" to 65500. Returns -1 for null or
     * any other form (percentages included) and for values beyond the int range.
     */
    public static int getOffsetMilliSecondFromString(String s) {
        if (s == null) {
            return -1;
        }
        Matcher m = TIME_PATTERN.matcher(s.trim());
        if (!m.matches() || m.group(1).length() > 6) {
            return -1;
        }
        long msec = (Long.parseLong(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Integer.parseInt(m.group(3))) * 1000;
        if (m.group(4) != null) {
            // ".5" is 500 ms, ".05" 50 ms
            String fraction = (m.group(4) + "00").substring(0, 3);
            msec += Integer.parseInt(fraction);
        }
        return msec > Integer.MAX_VALUE ? -1 : (int) msec;
    }
}
