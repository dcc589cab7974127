/*
 * Walks a VMAP document on the pull parser shared through the context and turns each AdBreak
 * element into an AdBreak built with AdBreak.Builder. The loop starts on the current start tag,
 * which must be VMAP or AdBreak. It fills one builder per AdBreak from that element's attributes
 * and from its AdSource, AdTagURI and TrackingEvents children, then builds it when the AdBreak end
 * tag arrives. TrackingEvents are handed to TrackingEvnetsParser, which reads from the same
 * parser, so this loop carries on from wherever that parser stops. The loop ends at the VMAP end
 * tag, and pull-parser and I/O errors come out as VideoAdsException.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.AdTemplateType;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdBreakParser extends ParserBase implements IParser<AdBreak> {

    private static final String TAG = AdBreakParser.class.getSimpleName();

    public AdBreakParser(IXmlContext context) throws VideoAdsException {
        super(context);
    }

    @Override
    public AdBreak[] parse(Object... args) throws VideoAdsException {
        Log.enter(TAG, "parse", "");

        try {
            if (mXmlContext == null || mXmlContext.getParser() == null) {
                throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
            }

            XmlPullParser parser = mXmlContext.getParser();

            // Precondition: the parser must sit on a START_TAG named VMAP or AdBreak in the root
            // element namespace. The empty-name check runs first, so the equals calls after it
            // never see an empty name.
            if (TextUtils.isEmpty(parser.getName())
                    || !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
                    || (!parser.getName().equals("VMAP") && !parser.getName().equals("AdBreak"))
                    || parser.getEventType() != XmlPullParser.START_TAG) {
                throw new VideoAdsException("Any parameters are illegal");
            }

            // Only breaks whose build succeeded are collected here. The builder is non-null only
            // between an AdBreak start tag and its end tag.
            List<AdBreak> breaks = new ArrayList<>();
            AdBreak.Builder builder = null;

            boolean finish = false;
            // The state is read before any next() call, so the first pass handles the starting tag
            // itself; when parsing starts on an AdBreak, that element's attributes are read.
            int state = parser.getEventType();
            while (!finish) {
                switch (state) {
                    case XmlPullParser.START_TAG:
                        // Elements outside the root namespace are not examined, but the loop still
                        // steps through their content one event at a time.
                        if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
                            if (parser.getName().equals("AdBreak")) {
                                // builder is cleared at every AdBreak end tag, so a builder still
                                // set here means the previous AdBreak never ended.
                                if (builder != null) {
                                    throw new VideoAdsException("AdBreak might be nested or previous builder was not completed");
                                }
                                // AdBreak Element は初めて
                                builder = new AdBreak.Builder();

                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (parser.getAttributeName(i).equals("timeOffset")) {
                                        // timeOffset 属性が見つかった場合
                                        parseTimeOffset(builder, parser.getAttributeValue(i));
                                    } else if (parser.getAttributeName(i).equals("breakType")) {
                                        // breakType 属性が見つかった場合
                                        parseBreakType(builder, parser.getAttributeValue(i));
                                    } else if (parser.getAttributeName(i).equals("breakId")) {
                                        // breakId 属性が見つかった場合
                                        builder.setBreakId(parser.getAttributeValue(i));
                                    }
                                }
                            } else if (parser.getName().equals("AdSource")) {
                                // AdSource Element 発見
                                // Allow系の属性だけパースする
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    // The id attribute is matched but not stored.
                                    // Boolean.parseBoolean gives true only for "true" in any
                                    // letter case, so "1" or "yes" becomes false.
                                    if (parser.getAttributeName(i).equals("id")) {
                                        // id 属性が見つかった場合には何もしない
                                    } else if (parser.getAttributeName(i).equals("allowMultipleAds")) {
                                        // allowMultipleAds 属性が見つかった場合
                                        builder.setAllowMultipleAds(Boolean.parseBoolean(parser.getAttributeValue(i)));
                                    } else if (parser.getAttributeName(i).equals("followRedirects")) {
                                        // followRedirects 属性が見つかった場合
                                        builder.setFollowRedirects(Boolean.parseBoolean(parser.getAttributeValue(i)));
                                    }
                                }
                            } else if (parser.getName().equals("AdTagURI")) {
                                // AdTagURI Element 発見
                                String template = parser.getAttributeValue(null, "templateType");
                                // getAttributeValue returns null when templateType is absent, and
                                // that null goes to fromString. A null or UNKNOWN result aborts
                                // the whole parse with code 1002, while a failed build at the end
                                // tag only drops one break.
                                AdTemplateType type = AdTemplateType.fromString(template);
                                if (type == null || type == AdTemplateType.UNKNOWN) {
                                    throw new VideoAdsException("Syntax Error: templateType was not specified or unknown (" + template + ")", 1002);
                                }
                                // nextText leaves the parser on the AdTagURI end tag, and the
                                // END_TAG branch does nothing with that tag.
                                builder.setAdTemplateType(type);
                                // 残りをテキストとみなす
                                builder.setUri(parser.nextText().trim());
                            } else if (parser.getName().equals("TrackingEvents")) {
                                // The nested parser reads the tracking elements from the same
                                // XmlPullParser. A null result adds no tracking.
                                Tracking[] trackings = new TrackingEvnetsParser(mXmlContext).parse();
                                if (trackings != null) {
                                    for (Tracking tracking : trackings) {
                                        builder.addTracking(tracking);
                                    }
                                }
                            } else if (parser.getName().equals("Extensions")) {
                                if (parser.getDepth() != 2) {
                                    // Extensions は Vmap 直下にしか存在しないはずなのでその他のものは無視
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The builder is built only here. A build failure is logged and drops just
                        // this break, and the finally block clears the builder so the next AdBreak
                        // start does not throw the nesting error.
                        if (parser.getName().equals("AdBreak")) {
                            // AdBreak 終了タグ
                            try {
                                AdBreak ab = builder.build();
                                if (ab != null) {
                                    breaks.add(ab);
                                }
                            } catch (VideoAdsException e) {
                                Log.e(TAG, "Unable to solve AdBreak with error", e);
                            } finally {
                                builder = null;
                            }
                        } else if (parser.getName().equals("Extensions")) {
                            // 何もしない
                        } else if (parser.getName().equals("VMAP")) {
                            // 全体終了タグ
                            finish = true;
                        }
                        break;
                }
                // next() is skipped once finished, so parse returns with the parser still on the
                // VMAP end tag.
                if (!finish) state = parser.next();
            }

            // When no break was built, the method returns null rather than an empty array.
            if (breaks.size() > 0) {
                return breaks.toArray(new AdBreak[]{});
            } else {
                return null;
            }
        } catch (XmlPullParserException e) {
            throw new VideoAdsException(e);
        } catch (IOException e) {
            throw new VideoAdsException(e);
        }
    }

    /**
     * Turns a comma-separated list into bit flags: linear 1, nonlinear 2, display 4. Each entry is
     * trimmed and compared case-sensitively, and unknown entries are ignored. For example,
     * "linear, display" gives 1|4 = 5, and "Linear" alone gives 0.
     */
    private void parseBreakType(AdBreak.Builder builder, String s) {
        String[] types = s.split(",");
        int ret = 0;
        for (String type : types) {
            if (type.trim().equals("linear")) {
                ret |= 1;
            } else if (type.trim().equals("nonlinear")) {
                ret |= 2;
            } else if (type.trim().equals("display")) {
                ret |= 4;
            }
        }
        builder.setBreakType(ret);
    }

    /**
     * Picks the offset form in this order: the literals "start" and "end", a "%" suffix, an "m"
     * suffix, and then a clock-style string passed to ParserUtils. Each invalid value throws a
     * VideoAdsException with code 1002. For example, "25%" stores 25 as PERCENTAGE and "150%"
     * throws.
     */
    private void parseTimeOffset(AdBreak.Builder builder, String s) throws VideoAdsException {
        if (s.equals("start")) {
            // 開始時点で再生
            builder.setTimeOffset(AdBreak.TIME_OFFSET_START);
        } else if (s.equals("end")) {
            // 終了時点で再生, Post-roll として解釈
            builder.setTimeOffset(AdBreak.TIME_OFFSET_END);
        } else if (s.endsWith("%")) {
            // 割合(0-100%)で指定されている。パーセント表記で位置を指定
            int offset = 0;
            try {
                // The substring drops the one-character suffix before parsing. "abc%" raises
                // NumberFormatException, which becomes the 1002 error, while "-5%" parses to -5
                // and then fails the range check.
                offset = Integer.parseInt(s.substring(0, s.length() - 1));
            } catch (NumberFormatException e) {
                throw new VideoAdsException("Syntax Error: including Invalid Value in offset: " + s, 1002);
            }

            if (offset >= 0 && offset <= 100) {
                builder.setTimeOffset(offset, AdBreak.TimeOffset.Type.PERCENTAGE);
            } else {
                throw new VideoAdsException("Syntax Error: including Invalid Value in offset: " + s, 1002);
            }
        } else if (s.endsWith("m")) {
            // メディアファイルの途中を指定。
            int offset = 0;
            try {
                offset = Integer.parseInt(s.substring(0, s.length() - 1));
            } catch (NumberFormatException e) {
                throw new VideoAdsException("Syntax Error: including Invalid Value in offset: " + s, 1002);
            }
            // The accepted range is 1 to 100, so "0m" and "101m" both throw.
            if (offset >0 && offset <= 100) {
                builder.setTimeOffset(offset, AdBreak.TimeOffset.Type.POSITION);
            } else {
                throw new VideoAdsException("Syntax Error: including Invalid Value in offset: " + s, 1002);
            }
        } else {
            // 時刻形式での時間指定。
            int offset = ParserUtils.getOffsetMilliSecondFromString(s);
            // A negative result from ParserUtils is treated as an unreadable format. Other values
            // are stored as Type.SECOND.
            if (offset >= 0) {
                builder.setTimeOffset(offset, AdBreak.TimeOffset.Type.SECOND);
            } else {
                throw new VideoAdsException("Syntax Error: format for offset is unknown: " + s, 1002);
            }
        }
    }
}
