package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import android.text.Layout;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.subtitle.ParserException;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Reads the blocks of a WebVTT file after its header line: REGION blocks go to the region parser,
 * cues go to the builder, other blocks (header lines, NOTE, STYLE) are skipped.
 */
public class WebVttCueParser {

    private static final String TAG = WebVttCueParser.class.getSimpleName();

    /**
     * Timing line: start, "-->", end, then the cue settings.
     */
    private static final Pattern CUE_HEADER_PATTERN = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$");
    private static final Pattern CUE_SETTING_PATTERN = Pattern.compile("(\\S+?):(\\S+)");
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");

    private final WebVttRegionParser mRegionParser = new WebVttRegionParser();

    public WebVttRegionParser getRegionParser() {
        return mRegionParser;
    }

    /**
     * Fills the builder with the next cue whose timing line parses. False at end of input.
     */
    public boolean parseNextValidCue(BufferedReader reader, WebVttCue.Builder builder) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }
            if (WebVttRegionParser.REGION_HEADER_PATTERN.matcher(line).matches()) {
                try {
                    mRegionParser.parseRegions(reader);
                } catch (NumberFormatException e) {
                    throw new ParserException("Invalid region setting: " + e.getMessage());
                }
                continue;
            }
            Matcher matcher = CUE_HEADER_PATTERN.matcher(line);
            if (!matcher.matches()) {
                // a cue identifier: the timing line follows it
                line = reader.readLine();
                if (line == null) {
                    return false;
                }
                matcher = CUE_HEADER_PATTERN.matcher(line);
            }
            if (matcher.matches() && parseCue(matcher, reader, builder)) {
                return true;
            }
            // not a cue: skip the rest of the block
            while (line != null && !line.isEmpty()) {
                line = reader.readLine();
            }
        }
        return false;
    }

    private boolean parseCue(Matcher timing, BufferedReader reader, WebVttCue.Builder builder) throws IOException {
        // starts from defaults, also after a cue that the caller dropped without reset
        builder.reset();
        try {
            builder.setStartTime(WebVttParserUtil.parseTimestampMs(timing.group(1)));
            builder.setEndTime(WebVttParserUtil.parseTimestampMs(timing.group(2)));
        } catch (NumberFormatException e) {
            Log.w(TAG, "Skipping cue with bad timing: " + timing.group());
            return false;
        }
        if (timing.group(3) != null) {
            parseCueSettings(timing.group(3), builder);
        }

        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line.trim());
        }
        // tags such as <b>, <i>, <c.x> and <v Name> are dropped, entities decoded
        String plain = TAG_PATTERN.matcher(text).replaceAll("");
        builder.setText(plain.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&"));
        return true;
    }

    /**
     * Settings that do not parse are skipped, as the WebVTT format asks.
     */
    private void parseCueSettings(String settings, WebVttCue.Builder builder) {
        Matcher matcher = CUE_SETTING_PATTERN.matcher(settings);
        while (matcher.find()) {
            String name = matcher.group(1);
            // "line:-1,end" and "position:10%,line-left": the part after the comma is not used
            String value = matcher.group(2).split(",")[0];
            try {
                if ("line".equals(name)) {
                    if (value.endsWith("%")) {
                        builder.setLine(WebVttParserUtil.parsePercentage(value), false);
                    } else {
                        builder.setLine(Integer.parseInt(value), true);
                    }
                } else if ("position".equals(name)) {
                    builder.setPosition(WebVttParserUtil.parsePercentage(value));
                } else if ("size".equals(name)) {
                    builder.setSize(WebVttParserUtil.parsePercentage(value));
                } else if ("align".equals(name)) {
                    builder.setTextAlignment(parseAlignment(value));
                } else if ("region".equals(name)) {
                    HashMap regions = mRegionParser.getRegions();
                    builder.setRegion(regions == null ? null : (WebVttRegion) regions.get(value));
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Skipping bad cue setting: " + matcher.group());
            }
        }
    }

    private static Layout.Alignment parseAlignment(String value) {
        if ("start".equals(value) || "left".equals(value)) {
            return Layout.Alignment.ALIGN_NORMAL;
        } else if ("end".equals(value) || "right".equals(value)) {
            return Layout.Alignment.ALIGN_OPPOSITE;
        } else if ("center".equals(value) || "middle".equals(value)) {
            return Layout.Alignment.ALIGN_CENTER;
        }
        Log.w(TAG, "Unknown alignment: " + value);
        return null;
    }
}
