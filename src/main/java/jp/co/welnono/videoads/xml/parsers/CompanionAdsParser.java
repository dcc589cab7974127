/*
 * Reads a VAST CompanionAds element from the shared pull parser held by the XML context and turns
 * it into a single CompanionAds object. parse checks that the parser sits on the CompanionAds
 * start tag, copies creative identifiers from an optional CreativeParams, then walks events until
 * the matching end tag. Each Companion child is handed to parserCompanionNode, which reads its
 * attributes through parseCompanionAttributes, consumes events up to that Companion's end tag and
 * adds the built Companion to the shared CompanionAds builder. Every method advances the same
 * parser and leaves it on the end tag of the element it handled, so the caller's next() moves past
 * that element.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.CompanionAds;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanionAdsParser extends ParserBase implements IParser<CompanionAds> {

	private static final String TAG = CompanionAdsParser.class.getSimpleName();

	public CompanionAdsParser(IXmlContext context) throws VideoAdsException {
		super(context);
	}

	/**
	 * @param params 0 is AdParser.CreativeParams
	 * @return the parsed {@code CompanionAds}
	 */
	@Override
	public CompanionAds[] parse(Object... params) throws VideoAdsException {

		Log.enter(TAG, "parse", "");

		try {
			if ((mXmlContext == null) || (mXmlContext.getParser() == null))
				throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");

			XmlPullParser parser = mXmlContext.getParser();
			// Precondition: the caller must have moved the parser to the CompanionAds start tag in
			// the root element's namespace; any other position is rejected before anything is
			// read.
			if (TextUtils.isEmpty(parser.getName())
					|| !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
					|| !parser.getName().equals("CompanionAds")
					|| (parser.getEventType() != XmlPullParser.START_TAG))
				throw new VideoAdsException("Any parameters are illegal");

			CompanionAds.Builder builder = new CompanionAds.Builder();
			// Only a CreativeParams in the first slot is used; null, empty or other argument types
			// leave the identifiers and sequence unset.
			if ((params != null) && params.length > 0) {
				if (params[0] instanceof AdParser.CreativeParams) {
					AdParser.CreativeParams creativeParams = (AdParser.CreativeParams) params[0];
					builder.setIdentifier(creativeParams.identifier);
					builder.setAdIdentifier(creativeParams.adIdentifier);
					builder.setSequence(creativeParams.sequence);
				}
			}

			CompanionAds ads = null;
			int eventType = parser.getEventType();
			boolean isFinished = false;
			// The loop starts on the CompanionAds start tag itself, so the first iteration reads
			// its required attribute before any child is seen.
			while (!isFinished) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Start tags outside the root namespace, and namespaced ones other than
					// CompanionAds and Companion, are passed over; later next() calls step through
					// their content.
					if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
						// CompanionAds
						if (parser.getName().equals("CompanionAds")) {
							String required = parser.getAttributeValue(null, "required");
							// The comparison is case-sensitive, and a missing or unrecognised
							// value falls back to NONE; for example required="ALL" is logged and
							// stored as NONE, just like an absent attribute.
							if (!TextUtils.isEmpty(required)) {
								if (required.equals("all"))
									builder.setRequired(CompanionAds.Required.ALL);
								else if (required.equals("any"))
									builder.setRequired(CompanionAds.Required.ANY);
								else if (required.equals("none"))
									builder.setRequired(CompanionAds.Required.NONE);
								else {
									// 必須の属性のため、仕様通りの解析ができない場合
									Log.v(TAG, "Unknown attribute was set in required: " + required);
									builder.setRequired(CompanionAds.Required.NONE);
								}
							} else {
								builder.setRequired(CompanionAds.Required.NONE);
							}
						}
						// CompanionAds.Companion
						else if (parser.getName().equals("Companion")) {
							// A failed Companion is logged and skipped, and the loop resumes from
							// wherever that parse stopped; because only CompanionAds and Companion
							// start tags are acted on, the rest of that Companion's children are
							// stepped over without effect.
							try {
								parserCompanionNode(parser, builder);
							} catch (VideoAdsException e) {
								// companionに失敗してもcontinueしておく。
								Log.w(TAG, "Failed to parse Companion, continue to parse");
							}
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// Nested end tags are ignored here; only the closing CompanionAds tag builds
					// the result and ends the loop.
					if (parser.getName().equals("CompanionAds")) {
						ads = builder.build();
						isFinished = true;
					}
					break;
				}
				// next() is skipped once finished, so the parser stays on the CompanionAds end tag
				// for the caller.
				if (!isFinished)
					eventType = parser.next();
			}

			// The result is a one-element array, or null when the builder returns null.
			if (ads != null)
				return new CompanionAds[] { ads };
			else
				return null;

		} catch (XmlPullParserException e) {
			// Pull-parser and I/O errors are rewrapped, so callers handle only VideoAdsException.
			throw new VideoAdsException(e);
		} catch (IOException e) {
			throw new VideoAdsException(e);
		}
	}

	/**
	 * Consumes one Companion element, starting on its start tag and stopping on its end tag;
	 * companionBuilder is non-null only between those two tags, and a namespaced child seen while
	 * it is null raises an exception.
	 */
	private void parserCompanionNode(XmlPullParser parser, CompanionAds.Builder builder)
			throws VideoAdsException, XmlPullParserException, IOException {

		Companion.Builder companionBuilder = null;

		int eventType = parser.getEventType();
		boolean isFinished = false;
		while (!isFinished) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
					// Companion
					if (parser.getName().equals("Companion")) {
						companionBuilder = new Companion.Builder();
						parseCompanionAttributes(parser, companionBuilder);
					}
					// Companion.Resource
					else if ((companionBuilder != null)) {
						// Resource
						if (parser.getName().equals("StaticResource") ||
								parser.getName().equals("IFrameResource") ||
								parser.getName().equals("HTMLResource")) {

							// type
							Companion.ResourceType type = null;
							// StaticResource takes its type from creativeType through
							// ResourceType.fromString, while the other two resource kinds have a
							// fixed type.
							if (parser.getName().equals("StaticResource")) {
								String creativeType = parser.getAttributeValue(null, "creativeType");
								type = Companion.ResourceType.fromString(creativeType);
								if (type == null) {
									// Unkonwn Resource Type
									Log.i(TAG, "Unkonwn Resource Type was specified: " + creativeType);
									// This break leaves only the switch, so the resource is
									// dropped; its text then arrives as a TEXT event, which this
									// loop ignores.
									break;
								}
							} else if (parser.getName().equals("IFrameResource")) {
								type = Companion.ResourceType.HTML_IFRAME;
							} else if (parser.getName().equals("HTMLResource")) {
								type = Companion.ResourceType.HTML_SNIPPET;
							}

							// uri
							String uri = parser.nextText().trim();
							if (TextUtils.isEmpty(uri)) {
								Log.i(TAG, "No URI of " + parser.getName() + " was specified: line=" + parser.getLineNumber());
							} else {
								companionBuilder.addResource(new Companion.Resource(uri, type));
							}
						}

						// ClickThrough
						else if (parser.getName().equals("CompanionClickThrough")) {
							String uri = parser.nextText().trim();
							if (TextUtils.isEmpty(uri))
								Log.i(TAG, "No URI of " + parser.getName() + " was specified: line=" + parser.getLineNumber());
							else
								companionBuilder.setClickThroughUrl(uri);
						}

						// Companion Tracking
						else if (parser.getName().equals("CompanionClickTracking")) {
							String uri = parser.nextText().trim();
							if (TextUtils.isEmpty(uri))
								Log.i(TAG, "No URI of " + parser.getName() + " was specified: line=" + parser.getLineNumber());
							else {
								companionBuilder.addTracking(new Tracking(Tracking.Event.CompanionClickTracking, uri));
							}
						}

						// AltText
						else if (parser.getName().equals("AltText")) {
							String altText = parser.nextText().trim();
							if (TextUtils.isEmpty(altText))
								Log.i(TAG, "No " + parser.getName() + " was specified: line=" + parser.getLineNumber());
							else
								companionBuilder.setAltText(altText);
						}

						// AdParameters
						else if (parser.getName().equals("AdParameters")) {
							String adParams = parser.nextText().trim();
							if (TextUtils.isEmpty(adParams))
								Log.i(TAG, "No " + parser.getName() + " was specified: line=" + parser.getLineNumber());
							else
								companionBuilder.setAdParameters(adParams);
						}

						// Companion.TrackingEvnets
						else if (parser.getName().equals("TrackingEvents")) {
							// The TrackingEvents subtree goes to a separate parser over the same
							// context; each Tracking it returns is added alongside click tracking,
							// and a null result adds nothing.
							TrackingEvnetsParser trackingEvnetsParser = new TrackingEvnetsParser(mXmlContext);
							Tracking[] trackings = trackingEvnetsParser.parse(parser);
							if (trackings != null) {
								for (Tracking tracking : trackings) {
									companionBuilder.addTracking(tracking);
								}
							}
						}
					}
					else {
						// 想定外
						throw new VideoAdsException("Could not parse companion, illegal state");
					}
				}
				break;

			// End tags of children such as StaticResource fall through without action; only the
			// Companion end tag builds the Companion, adds it if build() returns non-null, and
			// stops the loop.
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("Companion")) {
					Companion companion = companionBuilder.build();
					if (companion != null)
						builder.addCompanion(companion);
					companionBuilder = null;
					isFinished = true;
					break;
				}
			}
			if (!isFinished)
				eventType = parser.next();
		}
	}

	/**
	 * Precondition: the parser is on a Companion start tag; string attributes are copied only when
	 * non-empty and size attributes only when positive.
	 */
	private void parseCompanionAttributes(XmlPullParser parser, Companion.Builder builder)
			throws VideoAdsException, XmlPullParserException {

		if (TextUtils.isEmpty(parser.getName())
				|| !parser.getName().equals("Companion")
				|| (parser.getEventType() != XmlPullParser.START_TAG))
			throw new VideoAdsException("Any parameters are illegal");

		// Companionの属性を解析
		String val = parser.getAttributeValue(null, "id");
		if (!TextUtils.isEmpty(val))
			builder.setIdentifier(val);
		val = parser.getAttributeValue(null, "apiFramework");
		if (!TextUtils.isEmpty(val))
			builder.setApiFrameworks(val);
		val = parser.getAttributeValue(null, "adSlotId");
		if (!TextUtils.isEmpty(val))
			builder.setAdSlotId(val);
		// For example width="300" sets 300, while width="0", width="-5" or width="abc" all leave
		// the width unset.
		int ival = getAttributeValueAsInteger(parser, "width");
		if (ival > 0)
			builder.setWidth(ival);
		ival = getAttributeValueAsInteger(parser, "height");
		if (ival > 0)
			builder.setHeight(ival);
		ival = getAttributeValueAsInteger(parser, "assetWidth");
		if (ival > 0)
			builder.setAssetWidth(ival);
		ival = getAttributeValueAsInteger(parser, "assetHeight");
		if (ival > 0)
			builder.setAssetHeight(ival);
		ival = getAttributeValueAsInteger(parser, "expandedWidth");
		if (ival > 0)
			builder.setExpandedWidth(ival);
		ival = getAttributeValueAsInteger(parser, "expandedHeight");
		if (ival > 0)
			builder.setExpandedHeight(ival);
	}

	/**
	 * Returns the attribute as an int, or -1 when it is missing, empty or not a valid integer, so
	 * callers can treat any value below 1 as absent.
	 */
	private int getAttributeValueAsInteger(XmlPullParser parser, String attrName) {

		int ret = -1;
		String val = parser.getAttributeValue(null, attrName);
		if (TextUtils.isEmpty(val))
			return ret;

		try {
			ret = Integer.parseInt(val);
		} catch (NumberFormatException e) {
			Log.i(TAG, "Unexpected value was specified: attribute=" + attrName + ", line=" + parser.getLineNumber());
		}
		return ret;
	}
}
