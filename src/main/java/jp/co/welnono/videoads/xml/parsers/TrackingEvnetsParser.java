/*
 * Turns the Tracking children of a VAST TrackingEvents element into Tracking objects, walking the
 * XML context's shared parser from the TrackingEvents start tag to its end tag and leaving it
 * there for the caller. Each Tracking element needs a known event and a non-empty, well-formed
 * URI, and a Progress event also needs a valid offset; failures are logged and skipped. Progress
 * and quartile events become ProgressTracking, and other events become plain Tracking. An empty
 * set is returned as null.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.ProgressTracking;
import jp.co.welnono.videoads.tracking.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackingEvnetsParser extends ParserBase implements IParser<Tracking> {
	
	// DEBUG
	private static final String TAG = TrackingEvnetsParser.class.getSimpleName();
	
	public TrackingEvnetsParser(IXmlContext XmlContext) throws VideoAdsException {
		super(XmlContext);
	}
	
	@Override
	public Tracking[] parse(Object... params) throws VideoAdsException {
		// If this flag set true, terminate "while" loop.
		Boolean finished = false;
		Set<Tracking> result = null;
		
		try {
			if (null == mXmlContext || null == mXmlContext.getParser())
				throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
			XmlPullParser parser = mXmlContext.getParser();
			
			// Check it to make sure that the current element type is whether TrackingEvents or not.
			if (TextUtils.isEmpty(parser.getName()) ||
					!parser.getNamespace().equals(mXmlContext.getRootElementNamespace()) ||
					!parser.getName().equals("TrackingEvents") ||
					parser.getEventType() != XmlPullParser.START_TAG)
				throw new VideoAdsException("Any parameters are illegal");

			// The HashSet drops entries that Tracking's equality treats as duplicates, and the
			// array order need not follow the document.
			result = new HashSet<Tracking>();
			int type = parser.getEventType();
			while (!finished) {
				if (type == XmlPullParser.START_TAG) {
					if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
						Log.d(TAG, "Not matched with the namespace of top element: " + parser.getName());
					} else if (parser.getName().equals("Tracking")) {
						// parse allsorts of Tracking Events
						Tracking t = parseTracking(parser);
						if (null != t) {
							result.add(t);
						}
					}
				} else if (type == XmlPullParser.END_TAG) {
					if (parser.getName().equals("TrackingEvents")) {
						finished = true;			// finish loop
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

		return null == result || result.size() <= 0 ? null : result.toArray(new Tracking[0]);
	}

	/**
	 * Attributes are copied into a map first because the event and offset lookups are still needed
	 * after nextText() has moved the parser off the start tag, where attribute access no longer
	 * applies.
	 */
	private Tracking parseTracking(XmlPullParser parser) throws XmlPullParserException, IOException  {
		Map<String, String> attr = new HashMap<String, String>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attr.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}

		Tracking.Event event = Tracking.Event.fromString(attr.get("event"));
		// Returning before nextText() leaves the parser on the Tracking start tag, and the
		// caller's loop then steps over its text and end tag.
		if (null == event || event == Tracking.Event.Unknown) {
			Log.w(TAG, "Event is null or Event=\"" + attr.get("event") + "\" was not supported");
			return null;
		}
		
		Tracking ret = null;
		String uri = parser.nextText().trim();
		if (TextUtils.isEmpty(uri)) {
			Log.w(TAG, "Empty uri was found for event=" + event.name());
			return null;
		}
		
		try {
			// URI.create serves only as a syntax check; the string itself is stored.
			URI.create(uri);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Tracking[" + event.name() + "] uri was ignored: " + uri);
			return null;
		}
		
		switch (event) {
		case Progress:
			// Only Progress reads an offset. The value goes through the ParserUtils millisecond
			// conversion, and any negative result rejects the event.
			String offset = attr.get("offset");
			if (TextUtils.isEmpty(offset)) {
				Log.w(TAG, "Empty or no offset for Progress: uri=" + uri);
				return null;
			}
			
			int msec = ParserUtils.getOffsetMilliSecondFromString(offset);
			if (msec < 0) {
				Log.w(TAG, "Invalid offset for Progress: offset=" + offset + ", uri=" + uri);
				return null;
			}
			
			ret = new ProgressTracking(event, uri, msec);
			break;
			
		case FirstQuartile:
		case Midpoint:
		case ThirdQuartile:
			// Quartile events are built as ProgressTracking from the event alone, with no offset
			// from the XML.
			ret = new ProgressTracking(event, uri);
			break;
		default:
			ret = new Tracking(event, uri);
			break;
		}
		
		return ret;
	}
}
