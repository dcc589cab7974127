/*
 * Builds one LinearAd from a VAST Linear element by walking the shared XmlPullParser held in the
 * XML context, from the Linear start tag to its matching end tag. Simple values, such as Duration,
 * AdParameters and the skipoffset attribute, go straight into a LinearAd.Builder. MediaFiles and
 * TrackingEvents are handed to MediaFilesParser and TrackingEvnetsParser, which read the same
 * parser and leave it on their own end tag, so this loop resumes after them. VideoClicks is read
 * by a local loop in the same way. The caller must place the parser on the Linear start tag before
 * calling parse.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.LinearAd;
import jp.co.welnono.videoads.MediaStream;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinearAdParser extends ParserBase implements IParser<LinearAd> {
	
	// Debug
	private static final String TAG = LinearAdParser.class.getSimpleName();
	
	/**
	 * Default Constructor, which provides IXmlContext instance
	 * @throws VideoAdsException
	 */
	public LinearAdParser(IXmlContext XmlContext) throws VideoAdsException {
		super(XmlContext);
	}
	
	/**
	 * parse XML for LinearAd instance.
	 * Under the Linear node, there should be following nodes too.
	 * <ul>
	 * <li>Duration</li>
	 * <li>TrackingEvents</li>
	 * <li>MediaFiles</li>
	 * <li>AdParameters</li>
	 * <li>VideoClicks</li>
	 * <li>Icons</li>
	 * </ul>
	 */
	@Override
	public LinearAd[] parse(Object... params) throws VideoAdsException {
		LinearAd.Builder builder = null;
		LinearAd ad = null;
		// Set only when the Linear end tag is reached; it stops the loop and also stops the final
		// next() from moving the parser past that end tag, so the caller resumes from it.
		Boolean finished = false;

		try {
			// The sub-parsers read the context's parser, not an argument, so the context must
			// already hold an initialized parser.
			if (null == mXmlContext || null == mXmlContext.getParser())
				throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
			XmlPullParser parser = mXmlContext.getParser();
			
			// Check it to make sure that the current element type is whether Linear or not.
			if (TextUtils.isEmpty(parser.getName()) ||
					!parser.getNamespace().equals(mXmlContext.getRootElementNamespace()) ||
					!parser.getName().equals("Linear") ||
					parser.getEventType() != XmlPullParser.START_TAG)
				throw new VideoAdsException("Any parameters are illegal");
			
			builder = new LinearAd.Builder();
			
			// parse params if it was provided
			if (null != params && params.length > 0 &&
					params[0] instanceof AdParser.CreativeParams) {
				// When params[0] is a CreativeParams, it carries the enclosing creative's
				// identifier, ad identifier and sequence; any other or missing value leaves those
				// builder fields unset.
				AdParser.CreativeParams cParam = (AdParser.CreativeParams) params[0];
				builder.setIdentifier(cParam.identifier);
				builder.setAdIdentifier(cParam.adIdentifier);
				builder.setSequence(cParam.sequence);
			}
			
			Boolean wrapperAdFound = false;
			// params[2], when it is a Boolean, is forwarded to build(); without one, false is
			// used.
			if (null != params && params.length > 2 && params[2] instanceof Boolean) {
				wrapperAdFound = (Boolean) params[2];
			}
			
			// The first pass sees the Linear start tag itself, which is how its skipoffset
			// attribute is read before any child.
			int type = parser.getEventType();
			while (!finished) {
				if (type == XmlPullParser.START_TAG) {
					// Only elements in the root namespace are dispatched; others are stepped over.
					if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
						// common attribute(s)
						if (parser.getName().equals("Linear")) {
							String skipOffset = parser.getAttributeValue(null, "skipoffset");
							if (!TextUtils.isEmpty(skipOffset))
								builder.setSkipOffset(ParserUtils.getOffsetMilliSecondFromString(skipOffset));
						} else if (parser.getName().equals("AdParameters")) {
							// nextText() consumes the text and leaves the parser on this element's
							// end tag, which the loop treats as a non-Linear END_TAG and steps
							// past.
							String adParameters = parser.nextText().trim();
							builder.setAdParameters(adParameters);
						} else if (parser.getName().equals("Duration")) {
							// Converted to milliseconds by the same ParserUtils call used for
							// skipoffset.
							String duration = parser.nextText().trim();	// ex. 00:00:55[.XXX]
							builder.setDuration(ParserUtils.getOffsetMilliSecondFromString(duration));
						} else if (parser.getName().equals("MediaFiles")) {
							parseMediaFilesNode(parser, builder);
						} else if (parser.getName().equals("TrackingEvents")) {
							parseTrackingEventsNode(parser, builder);
						} else if (parser.getName().equals("VideoClicks")) {
							parserVideoClicksNode(parser, builder);
						} else if (parser.getName().equals("Icons")) {
							// Not supported
						}
					}
				} else if (type == XmlPullParser.END_TAG) {
					// Only the name is compared, so any Linear end tag closes the ad and triggers
					// build().
					if (parser.getName().equals("Linear")) {
						ad = builder.build(wrapperAdFound);
						finished = true;
					}
				}

				if (!finished)
					type = parser.next();
			}
		} catch (XmlPullParserException e) {
			// XML and I/O errors are wrapped so that callers handle only VideoAdsException.
			throw new VideoAdsException(e);
		} catch (IOException e) {
			throw new VideoAdsException(e);
		}
		
		// The loop can only end after build(), so null here means build() returned null; otherwise
		// a one-element array is returned.
		return null == ad ? null : new LinearAd[]{ad};
	}

	/**
	 * MediaFilesParser reads the context's shared parser; the parser argument is passed through as
	 * its params. Each returned stream is added to the builder, and a null or empty result adds
	 * nothing.
	 */
	private void parseMediaFilesNode(XmlPullParser parser, LinearAd.Builder builder) throws VideoAdsException {
		MediaFilesParser mediaFilesParser = new MediaFilesParser(mXmlContext);
		MediaStream[] stream = mediaFilesParser.parse(parser);
		if (null != stream && stream.length > 0) {
			for (MediaStream s : stream) {
				builder.addMediaStream(s);
			}
		}
	}
	
	/**
	 * Same pattern as the MediaFiles case: TrackingEvnetsParser advances the shared parser to the
	 * TrackingEvents end tag and every Tracking it returns is added.
	 */
	private void parseTrackingEventsNode(XmlPullParser parser, LinearAd.Builder builder) throws VideoAdsException {
		TrackingEvnetsParser trackingEventsParser = new TrackingEvnetsParser(mXmlContext);
		Tracking[] trackingEvent = trackingEventsParser.parse(parser);
		if (null != trackingEvent && trackingEvent.length > 0) {
			for (Tracking t : trackingEvent) {
				builder.addTracking(t);
			}
		}
	}
	
	private void parserVideoClicksNode(XmlPullParser parser, LinearAd.Builder builder) throws VideoAdsException {
		Boolean finished = false;
		try {
			int type = parser.getEventType();
			while (!finished) {
				if (type == XmlPullParser.START_TAG &&
						parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
					if (parser.getName().equals("ClickThrough")) {
						String uri = parser.nextText().trim();
						try {
							URI.create(uri);
							builder.setClickThroughUri(uri);
						} catch (IllegalArgumentException e) {
							Log.w(TAG, "ClickThrough was ignored: " + uri);
						}
					} else if (parser.getName().equals("ClickTracking")) {
						String uri = parser.nextText().trim();
						try {
							URI.create(uri);
							builder.addTracking(new Tracking(Tracking.Event.LinearVideoClickTracking, uri));
						} catch (IllegalArgumentException e) {
							Log.w(TAG, "ClickTracking was ignored: " + uri);
						}
					} else if (parser.getName().equals("CustomClick")) {
						String uri = parser.nextText().trim();
						try {
							URI.create(uri);
							builder.addTracking(new Tracking(Tracking.Event.LinearVideoCustomClick, uri));
						} catch (IllegalArgumentException e) {
							Log.w(TAG, "CustomClick was ignored: " + uri);
						}
					} 
				} else if (type == XmlPullParser.END_TAG) {
					// Stopping on the VideoClicks end tag without calling next() hands that tag
					// back to parse(), which then steps past it.
					if (parser.getName().equals("VideoClicks")) {
						finished = true;
					}
				}
				if (!finished)
					type = parser.next();
			}
		} catch (XmlPullParserException e) {
			throw new VideoAdsException(e);
		} catch (IOException e) {
			throw new VideoAdsException(e);
		}
	}
}
