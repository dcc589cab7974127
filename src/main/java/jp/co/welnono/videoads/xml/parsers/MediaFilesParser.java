/*
 * Collects the MediaFile children of a VAST MediaFiles element into MediaStream objects, reading
 * the XML context's shared parser from the MediaFiles start tag to its end tag. Each MediaFile's
 * attributes and URI text go through a MediaStream.Builder. A file is logged and skipped, without
 * stopping the rest, if a number attribute fails to parse, its URI is rejected or its build fails.
 * The parser is left on the MediaFiles end tag so the caller's loop can continue from there, and
 * an empty result is returned as null.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.MediaCodec;
import jp.co.welnono.videoads.MediaDelivery;
import jp.co.welnono.videoads.MediaFormat;
import jp.co.welnono.videoads.MediaStream;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFilesParser extends ParserBase implements IParser<MediaStream> {

	// DEBUG
	private static final String TAG = MediaFilesParser.class.getSimpleName();
	
	/**
	 * Default Constructor, which provides IXmlContext instance
	 * @throws VideoAdsException
	 */
	public MediaFilesParser(IXmlContext XmlContext) throws VideoAdsException {
		super(XmlContext);
	}

	@Override
	public MediaStream[] parse(Object... params) throws VideoAdsException {
		// If this flag set true, terminate "while" loop.
		Boolean finished = false;
		Set<MediaStream> results = null;
		try {
			if (null == mXmlContext || null == mXmlContext.getParser())
				throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
			XmlPullParser parser = mXmlContext.getParser();
			
			// Check it to make sure that the current element type is whether MediaFiles or not.
			if (TextUtils.isEmpty(parser.getName()) ||
					!parser.getNamespace().equals(mXmlContext.getRootElementNamespace()) ||
					!parser.getName().equals("MediaFiles") ||
					parser.getEventType() != XmlPullParser.START_TAG)
				throw new VideoAdsException("Any parameters are illegal");
			
			// The HashSet drops streams that MediaStream's equality treats as duplicates, and the
			// returned array need not follow document order.
			results = new HashSet<MediaStream>();
			int type = parser.getEventType();
			while (!finished) {
				if (type == XmlPullParser.START_TAG) {
					if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
						Log.d(TAG, "Not matched with the namespace of top element: " + parser.getName());
					} else if (parser.getName().equals("MediaFile")) {
						MediaStream ms = null;
						try {
							// A NumberFormatException from an attribute such as width="abc" skips
							// only this file. The parser is then still on the MediaFile start tag,
							// and the loop walks over its text and end tag.
							ms = parseMediaFileNode(parser);
						} catch (NumberFormatException e) {
							Log.w(TAG, "Media File was ignored: " + e.getMessage());
						}
						if (null != ms) {
							results.add(ms);
						}
					}
				} else if (type == XmlPullParser.END_TAG) {
					if (parser.getName().equals("MediaFiles")) {
						finished = true;	// finish loop
					}
				}
				
				if (!finished) {
					type = parser.next();
				}
			}
		} catch (XmlPullParserException e) {
			throw new VideoAdsException(e);
		} catch (IOException e) {
			throw new VideoAdsException(e);
		}
		
		// Callers receive null, never an empty array.
		return null == results || results.size() <= 0 ? null : results.toArray(new MediaStream[0]);
	}
	/**
	 * Attributes are read by index, so unknown ones are ignored and their order doesn't matter.
	 * nextText() then consumes the URI text and leaves the parser on the MediaFile end tag.
	 * Returns null when the URI check throws or build() fails.
	 */
	private MediaStream parseMediaFileNode(XmlPullParser parser) throws XmlPullParserException, IOException, VideoAdsException {
		MediaStream.Builder builder = new MediaStream.Builder();
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if (name.equals("delivery")) {
				builder.setDeliveryType(MediaDelivery.fromString(value));
			} else if (name.equals("type")) {
				builder.setMediaFormat(MediaFormat.fromString(value));
			} else if (name.equals("width")) {
				builder.setWidth(Integer.parseInt(value));
			} else if (name.equals("height")) {
				builder.setHeight(Integer.parseInt(value));
			} else if (name.equals("codec")) {
				builder.setCodec(MediaCodec.fromString(value));
			} else if (name.equals("id")) {
				builder.setIdentifier(value);
			} else if (name.equals("bitrate")) {
				builder.setBitrate(Integer.parseInt(value));
			} else if (name.equals("minBitrate")) {
				builder.setMinBitrate(Integer.parseInt(value));
			} else if (name.equals("maxBitrate")) {
				builder.setMaxBitrate(Integer.parseInt(value));
			} else if (name.equals("scalable")) {
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// value gives false.
				builder.setScalable(Boolean.parseBoolean(value));
			} else if (name.equals("maintainAspectRatio")) {
				builder.setMaintainAspectRatio(Boolean.parseBoolean(value));
			} else if (name.equals("apiFramework")) {
				builder.setApiFramework(value);
			}
		}
		
		MediaStream result = null;
		String content = parser.nextText();
		try {
			content = content.trim();
			Uri.parse(content);
			builder.setUri(content);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Media File was ignored: " + content);
			return null;
		}
		
		try {
			result = builder.build();
		} catch (VideoAdsException e) {
			// A build failure is logged and becomes a null result instead of aborting the
			// MediaFiles loop.
			Log.e(TAG, "Illegal parameter was included in MediaFile Object");
		}
		
		return result;
	}
}
