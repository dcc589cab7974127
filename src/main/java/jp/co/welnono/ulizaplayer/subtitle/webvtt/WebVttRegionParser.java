/*
 * Reads the setting lines that follow a WebVTT REGION header and turns them into a WebVttRegion
 * through its Builder. Each line must be a single key:value token, and the block ends at a blank
 * line, at the end of the stream or at the first line that does not match. Each finished region is
 * stored in a map keyed by id, and the map keeps growing across calls. getRegions exposes that
 * map, which is null until parseRegions has run once.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CSSライクな字幕のレイアウト情報をもつ領域の解析クラス
 */
public class WebVttRegionParser {

    /**
     * width(文字列の最大幅)
     */
    private static final String KEY_WIDTH = "width";

    /**
     * lines(最大行数)
     */
    private static final String KEY_LINES = "lines";

    /**
     * Compared with the whole key, so the value is expected as an "x,y" pair such as "0%,100%".
     */
    private static final String KEY_REGION = "regionanchor";
    private static final String KEY_PORTANCHOR = "viewportanchor";
    private static final String KEY_SCROOL = "scroll";
    private static final String KEY_SCROOL_VALUE_UP = "up";

    /**
     * ユニークなID
     */
    private static final String KEY_ID = "id";

    /**
     * matches() needs the whole line to be one token: "width:40%" gives "width" and "40%", and
     * "a:b:c" gives key "a:b", because the first group is greedy.
     */
    private static final Pattern REGION_SETTING_PATTERN = Pattern.compile("(\\S+):(\\S+)");

    public static final Pattern REGION_HEADER_PATTERN = Pattern.compile("^REGION(( |\t).*)?$");

    /**
     * "10%,90%" splits into "10%" and "90%", and each half goes through parsePercentage.
     */
    private static final Pattern ANCHOR_PATTERN = Pattern.compile("(\\S+),(\\S+)");

    /**
     * Created on first use; a second region with the same id replaces the first one.
     */
    private HashMap<String, WebVttRegion> mRegion;

    /**
     * WebVTTファイルのREGIONヘッダ領域を解析し、対応する{@link WebVttRegion}を
     * 登録する
     *
     * @param webVttReader    WebVTTファイルを{@link BufferedReader}で読み取り
     */
    public void parseRegions(BufferedReader webVttReader) throws IOException {
        // A new builder for each call, so settings never leak from one region block into the next.
        WebVttRegion.Builder builder = new WebVttRegion.Builder();

        if(mRegion == null) {
            mRegion = new HashMap<>();
        }
        String line;

        // The blank line that ends the block is read and used up here.
        while (!((line =webVttReader.readLine())==null) && !line.isEmpty()) {

            Matcher matcher = REGION_SETTING_PATTERN.matcher(line);
            // 設定行として解析できない行で領域の終わりとみなす
            if (!matcher.matches()) {
                // The line that ended the block has already been read, so the caller does not get
                // it back.
                break;
            }

            String key = matcher.group(1);
            String value = matcher.group(2);

            if (KEY_ID.equals(key)) {
                builder.setId(value);
            } else if (KEY_WIDTH.equals(key)) {
                builder.setWidth(WebVttParserUtil.parsePercentage(value));
            } else if (KEY_LINES.equals(key)) {
                // A non-integer value throws NumberFormatException, which is not caught here and
                // leaves parseRegions.
                builder.setLine(Integer.parseInt(value));
            } else if (KEY_REGION.equals(key)) {
                Matcher alignmentMatcher = ANCHOR_PATTERN.matcher(value);
                // A value that is not an x,y pair is ignored, so the anchor keeps its earlier or
                // default value.
                if (alignmentMatcher.matches()) {
                    builder.setRegionanchorX(WebVttParserUtil.parsePercentage(alignmentMatcher.group(1)));
                    builder.setRegionanchorY(WebVttParserUtil.parsePercentage(alignmentMatcher.group(2)));
                }
            } else if (KEY_PORTANCHOR.equals(key)) {
                Matcher alignmentMatcher = ANCHOR_PATTERN.matcher(value);
                if (alignmentMatcher.matches()) {
                    builder.setViewportanchorX(WebVttParserUtil.parsePercentage(alignmentMatcher.group(1)));
                    builder.setViewportanchorY(WebVttParserUtil.parsePercentage(alignmentMatcher.group(2)));
                }
            } else if (KEY_SCROOL.equals(key)) {
                if (KEY_SCROOL_VALUE_UP.equals(value)) {
                    builder.setScroll(WebVttRegion.Scroll.UP);
                }
            }
        }
        // A region is built even when no setting line matched; it then has a null id and all
        // defaults.
        WebVttRegion region = builder.build();
        mRegion.put(region.id, region);
    }

    /**
     * Raw map type; callers cast it to HashMap<String, WebVttRegion>, as WebVttSubtitle.setRegions
     * expects.
     */
    public HashMap getRegions() {
        return mRegion;
    }

}
