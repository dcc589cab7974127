/*
 * Walks a VAST document on the shared pull parser and builds an Ad for each Ad element. Ad.Builder
 * collects the InLine or Wrapper fields, Linear goes to LinearAdParser, CompanionAds to
 * CompanionAdsParser and Extensions to ExtensionsParser, and all of these read from the same
 * parser. Per-Ad state (builder, isWrapper, currentCreatives) lives in locals that are set at an
 * Ad start and cleared at its end, where the collected creatives move into the builder and the Ad
 * is built. Which Ads are kept depends on whether any Ad had a sequence attribute and on each Ad's
 * isAdPods(). Parsing runs until the VAST end tag.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.CompanionAds;
import jp.co.welnono.videoads.LinearAd;
import jp.co.welnono.videoads.NonLinearAds;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdParser extends ParserBase implements IParser<Ad> {

    private static final String TAG = AdParser.class.getSimpleName();

    /**
     * Attributes of the most recent Creative element, passed to LinearAdParser and
     * CompanionAdsParser. A new instance replaces it at each Creative start, and sequence stays 0
     * when the attribute is absent.
     */
    class CreativeParams {
        String identifier = null;
        int sequence = 0;
        String adIdentifier = null;
        String apiFramework = null;
    }

    /**
     * Collects at most one creative of each kind for the current Ad. Its fields are copied into
     * the Ad builder at the Ad end tag.
     */
    class CreativesType {
        LinearAd linearAd = null;
        NonLinearAds nonLinearAds = null;
        CompanionAds companionAds = null;
    }

    public AdParser(IXmlContext context) throws VideoAdsException {
        super(context);
    }

    @Override
    public Ad[] parse(Object... args) throws VideoAdsException {
        Log.enter(TAG, "parse", "");

        try {
            if (mXmlContext == null || mXmlContext.getParser() == null) {
                throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
            }

            XmlPullParser parser = mXmlContext.getParser();

            // Precondition: the parser must be on a START_TAG named VAST or Ad in the root element
            // namespace. Otherwise the method throws before any state is created.
            if (TextUtils.isEmpty(parser.getName())
                    || !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
                    || (!parser.getName().equals("VAST") && !parser.getName().equals("Ad"))
                    || parser.getEventType() != XmlPullParser.START_TAG) {
                throw new VideoAdsException("Any parameters are illegal");
            }

            List<Ad> ads = new ArrayList<>();
            Ad.Builder builder = null;
            // isWrapper is reset at each Ad start and set by a Wrapper child. It decides whether
            // an Ad without Creatives is accepted, whether Extensions are read, and it is also
            // passed to LinearAdParser.
            boolean isWrapper = false;

            // Creatives は Ad ごとに1つのみ対応
            CreativesType currentCreatives = null;
            // Not cleared at the Ad end tag, so it keeps the last Creative's attributes until the
            // next Creative start.
            CreativeParams currentCreative = null;

            boolean finished = false;
            // Set by the first Ad carrying a sequence attribute and never cleared, so the pod rule
            // at the Ad end tag applies to every later Ad in this call.
            boolean hasSequence = false;

            int state = parser.getEventType();
            while (!finished) {
                switch (state) {
                    case XmlPullParser.START_TAG:
                        if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
                            if (parser.getName().equals("Ad")) {
                                // Ad 要素の開始
                                if (builder != null) {
                                    // The builder is cleared at each successful Ad end, so a
                                    // builder still set here means the previous Ad element has not
                                    // ended.
                                    throw new VideoAdsException("Syntax Error: InLine/Wrapper might be nested", 1002);
                                }
                                builder = new Ad.Builder();
                                isWrapper = false;
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (parser.getAttributeName(i).equals("id")) {
                                        // id 属性が見つかった場合
                                        builder.setIdentifier(parser.getAttributeValue(i));
                                    } else if (parser.getAttributeName(i).equals("sequence")) {
                                        // sequence 属性が見つかった場合
                                        builder.setSequence(Integer.valueOf(parser.getAttributeValue(i)));
                                        // Integer.valueOf throws NumberFormatException for a
                                        // non-numeric value. This is an unchecked exception, so it
                                        // is not wrapped by the catch blocks at the end of the
                                        // method.
                                        hasSequence = true;
                                    }
                                }
                            } else if (parser.getName().equals("InLine")) {
                                // inLine
                                // 何もしない
                            } else if (parser.getName().equals("Wrapper")) {
                                // Wrapper
                                isWrapper = true;
                            } else if (parser.getName().equals("AdSystem")) {
                                // AdSystem 発見
                                builder.setAdSystem(parser.nextText());
                            } else if (parser.getName().equals("AdTitle")) {
                                // AdTitle 発見
                                builder.setAdTitle(parser.nextText());
                            } else if (parser.getName().equals("Description")) {
                                // Description 発見
                                builder.setDescription(parser.nextText());
                            } else if (parser.getName().equals("Advertiser")) {
                                // Advertiser 発見
                                builder.setAdvertiser(parser.nextText());
                            } else if (parser.getName().equals("Pricing")) {
                                // Pricing 発見
                                // 何もしない
                            } else if (parser.getName().equals("Survey")) {
                                // Survey 発見
                                String survey = parser.nextText().trim();
                                try {
                                    URI.create(survey);
                                    builder.setSurvey(survey);
                                } catch (IllegalArgumentException e) {
                                    Log.w(TAG, "Survey was ignored: " + survey);
                                }
                            } else if (parser.getName().equals("Error")) {
                                // Error 発見
                                String error = parser.nextText().trim();
                                try {
                                    URI.create(error);
                                    builder.addErrorTracking(error);
                                } catch (IllegalArgumentException e) {
                                    // エラーに関しては不正なものは無視する
                                    Log.w(TAG, "Error was ignored: " + error);
                                }
                            } else if (parser.getName().equals("Impression")) {
                                // Impression 発見
                                String impression = parser.nextText().trim();
                                try {
                                    URI.create(impression);
                                    builder.addImpressionTracking(impression);
                                } catch (IllegalArgumentException e) {
                                    Log.w(TAG, "Impression was ignored: " + impression);
                                }
                            } else if (parser.getName().equals("VASTAdTagURI")) {
                                // VASTAdTagURI 発見
                                String vastAdTagUri = parser.nextText().trim();
                                try {
                                    // Unlike Survey, Error and Impression, an invalid VASTAdTagURI
                                    // aborts the whole parse with code 1002 instead of being
                                    // skipped.
                                    URI.create(vastAdTagUri);
                                    builder.setSecondaryUri(vastAdTagUri);
                                } catch (IllegalArgumentException e) {
                                    throw new VideoAdsException("VASTAdTagURI URI (" + vastAdTagUri + ") is not valid", e, 1002);
                                }
                            } else if (parser.getName().equals("Creatives")) {
                                // Creatives 発見
                                // Ad 要素一つにつき、Creatives要素は1つだけ許す
                                if (currentCreatives != null) {
                                    // currentCreatives is cleared at the Ad end tag, so this fires
                                    // only for a second Creatives inside the same Ad.
                                    throw new VideoAdsException("Syntax Error: Multiple Creatives in single Ad were found", 1002);
                                }
                                currentCreatives = new CreativesType();
                            } else if (parser.getName().equals("Creative")) {
                                // Creative 要素の開始
                                currentCreative = new CreativeParams();
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (parser.getAttributeName(i).equals("id")) {
                                        // id 属性が見つかった場合
                                        currentCreative.identifier = parser.getAttributeValue(i);
                                    } else if (parser.getAttributeName(i).equals("sequence")) {
                                        // sequence 属性が見つかった場合
                                        currentCreative.sequence = Integer.valueOf(parser.getAttributeValue(i));
                                    } else if (parser.getAttributeName(i).equalsIgnoreCase("AdID")) {
                                        // AdID属性
                                        currentCreative.adIdentifier = parser.getAttributeValue(i);
                                    } else if (parser.getAttributeName(i).equals("apiFramework")) {
                                        // apiFramework attribute
                                        currentCreative.apiFramework = parser.getAttributeValue(i);
                                    }
                                }
                            } else if (parser.getName().equals("Linear")) {
                                // A Linear is accepted only after a Creatives start and a Creative
                                // start have been seen.
                                if (currentCreatives == null || currentCreative == null) {
                                    throw new VideoAdsException("Syntax Error: Linear Element was found from out of Creative", 1002);
                                }
                                // LinearAdParser advances the same parser, and this loop calls
                                // next() from wherever it leaves off.
                                LinearAd[] linearAds = new LinearAdParser(mXmlContext).parse(parser, currentCreative, isWrapper);
                                if (linearAds != null) {
                                    // Each case other than exactly one LinearAd for a Creatives
                                    // still holding none throws: more than one result, a null
                                    // result, or a second Linear. So each Ad carries at most one
                                    // linear creative.
                                    if (linearAds.length > 1) {
                                        throw new VideoAdsException("Syntax Error: Multiple Linear Element were found", 1002);
                                    } else {
                                        // 一つしかパースされない場合
                                        if (currentCreatives.linearAd == null) {
                                            currentCreatives.linearAd = linearAds[0];
                                        } else {
                                            throw new VideoAdsException("Already LinearAd was set");
                                        }
                                    }
                                } else {
                                    // Linear解析失敗
                                    throw new VideoAdsException("Failed to parse Ad Element with unknown error");
                                }
                            } else if (parser.getName().equals("NonLinearAds")) {
                                // NonLinearAds は解析しない
                            } else if (parser.getName().equals("CompanionAds")) {
                                if (currentCreatives == null || currentCreative == null) {
                                    throw new VideoAdsException("Syntax Error: CompanionAds Element was found from out of Creative", 1002);
                                }
                                // Same contract as the Linear branch: one CompanionAds per
                                // Creatives, and a null or multiple result aborts the parse.
                                CompanionAds[] companionAds = new CompanionAdsParser(mXmlContext).parse(parser, currentCreative);
                                if (companionAds != null) {
                                    if (companionAds.length > 1) {
                                        throw new VideoAdsException("Syntax Error: Multiple CompanionAds Element were found", 1002);
                                    } else {
                                        // 一つしかパースされない場合
                                        if (currentCreatives.companionAds == null) {
                                            currentCreatives.companionAds = companionAds[0];
                                        } else {
                                            throw new VideoAdsException("Already CompanionAds was set");
                                        }
                                    }
                                } else {
                                    // Ad解析失敗
                                    throw new VideoAdsException("Failed to parse Ad Element with unknown error");
                                }
                            } else if (parser.getName().equals("Extensions")) {
                                // Extensions are read only when no Wrapper start has been seen in
                                // this Ad. Inside a wrapper, the loop instead steps through the
                                // extension content event by event.
                                if (!isWrapper) {
                                    String[] extensions = new ExtensionsParser(mXmlContext).parse();
                                    if (extensions != null && extensions.length != 0) {
                                        for (String extension : extensions) {
                                            builder.addExtension(extension);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("VAST")) {
                            // VAST 要素の終了
                            finished = true;
                        } else if (parser.getName().equals("Ad")) {
                            // Ad 要素の終了
                            if (isWrapper || currentCreatives != null) {
                                // Creatives が正常に見つかった or Wrapper連鎖
                                if (currentCreatives != null) {
                                    // Copies whatever creatives were collected, null fields
                                    // included. An Ad without Creatives reaches the build only
                                    // when it is a Wrapper.
                                    builder.setLinearAd(currentCreatives.linearAd);
                                    builder.setNonLinearAds(currentCreatives.nonLinearAds);
                                    builder.setCompanionAds(currentCreatives.companionAds);
                                    // 初期化
                                    currentCreatives = null;
                                }
                                Ad ad = builder.build();
                                // Example: Ads A (no sequence), then B (sequence=1), then C
                                // (sequence=2). A is added because the list is empty. If
                                // B.isAdPods() is true, A is removed and B is added, and C is
                                // added the same way. An Ad whose isAdPods() is false is not added
                                // once any sequence has been seen.
                                if (hasSequence) {
                                    if (!ad.isAdPods()) {
                                        // sequence 属性なしの ad は追加しない
                                        Log.d(TAG, "ad is Ad Buffet");
                                    } else {
                                        // sequence 属性なしの ad を取り除く
                                        for (Iterator<Ad> iterator = ads.iterator(); iterator.hasNext(); ) {
                                            if (!iterator.next().isAdPods()) {
                                                iterator.remove();
                                            }
                                        }
                                        ads.add(ad);
                                    }
                                } else {
                                    // Before any sequence attribute has appeared, only the first
                                    // Ad is kept. Later ones are built and then discarded.
                                    if (ads.isEmpty()) {
                                        ads.add(ad);
                                    }
                                }

                                // Clearing the builder lets the next Ad start pass the nesting
                                // check.
                                builder = null;
                            } else {
                                // Wrapper との連鎖でもなく、Creatives も見つからない場合
                                throw new VideoAdsException("Syntax Error: No Creatives was found", 1002);
                            }
                        }
                        break;
                }
                // next() is skipped once finished, leaving the parser on the VAST end tag when
                // parse returns.
                if (!finished) state = parser.next();
            }

            // When no Ad was kept, the method returns null rather than an empty array.
            if (ads.size() > 0) {
                return ads.toArray(new Ad[] {});
            } else {
                return null;
            }
        } catch (XmlPullParserException e) {
            // Pull-parser errors and I/O errors are both rethrown as VideoAdsException wrapping
            // the cause.
            throw new VideoAdsException(e);
        } catch (IOException e) {
            throw new VideoAdsException(e);
        }
    }
}
