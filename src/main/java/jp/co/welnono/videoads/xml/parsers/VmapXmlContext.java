/*
 * Checks the root of a VMAP document held by the inherited parser and reports whether an AdBreak
 * comes first. validate must be called with the parser on the root start tag at depth 1. It
 * records the version attribute, then scans forward until it meets either an AdBreak at depth 2 or
 * the first end tag. On success, the parser is left on that AdBreak start tag or that end tag for
 * later parsers; on any exception thrown inside the try block, the parser input is released before
 * the exception propagates.
 */
package jp.co.welnono.videoads.xml.parsers;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VmapXmlContext extends XmlContextBase {

	// DEBUG
	private static final String TAG = VmapXmlContext.class.getSimpleName();
	
	// Properties
	private String mVersion = null;

	
	/**
	 * Default constructor
	 */
	public VmapXmlContext() {
		super("VMAP");
	}
	
	@Override
	public int validate() throws VideoAdsException {
		Log.enter(TAG, "validate", "");
		// 0: AdBreak found, 1: no AdBreak, -1: invalid (parser input is released)
		int ret = -1;
		
		if (null == mParser)
			throw new VideoAdsException("Parser was not set, or released already");
		
		try {
			if (mParser.getDepth() != 1 ||
					mParser.getEventType() != XmlPullParser.START_TAG)
				throw new VideoAdsException("Current pointer is not root element");

			parseVersion();
			
			Boolean finished = false;
			int type = mParser.getEventType();
			// The scan ends at the first end tag seen at any depth, or at a depth-2 AdBreak.
			while (type != XmlPullParser.END_TAG && !finished) {
				if (type == XmlPullParser.START_TAG &&
						mParser.getDepth() == 2) {
					// Any depth-2 element outside the root namespace fails with code 1002, the
					// same code used for a missing version.
					if (!mParser.getNamespace().equals(mRootElementNamespace))
						throw new VideoAdsException("Syntax Error: Unknown Element found under VMAP: " +
								mParser.getName() + " (NS=" + mParser.getNamespace() + ")",
								1002);
					
					if (mParser.getName().equals("AdBreak")) {
						finished = true;
					} else if (mParser.getName().equals("Extensions")) {
						// Extensions is allowed at depth 2, and scanning continues past its start
						// tag.
						finished = false;
					} else {
						throw new VideoAdsException("Syntax Error: Unknown Element found under VMAP: " +
								mParser.getName(), 1002);
					}
				}
				
				if (!finished)
					type = mParser.next();
			}
			
			// 0 means the parser now sits on an AdBreak start tag; 1 means an end tag came first.
			ret = finished ? 0 : 1;
		} catch (XmlPullParserException e) {
			throw new VideoAdsException(e);
		} catch (IOException e) {
			throw new VideoAdsException(e);
		} finally {
			// also reached with ret == -1 when an exception was thrown
			if (ret == -1) {
				try {
					// Clearing the input leaves the context unusable after a failure; an error
					// from setInput itself is ignored so the original exception still propagates.
					mParser.setInput(null);
				} catch (XmlPullParserException e) {
					// intentionally empty
				}
			}
		}
		
		return ret;
	}
	
	private void parseVersion() throws VideoAdsException {
		String version = mParser.getAttributeValue(null, "version");
		if (null == version)
			throw new VideoAdsException("Syntax Error: Version is not specified",
					1002);
		mVersion = version;
	}
	
	/**
	 * returns VMAP version with string format
	 */
	@Override
	public final String getVersion() {
		// mVersion stays null until validate() has run parseVersion(); callers then get null, and
		// only a warning is logged.
		if (null == mVersion)
			Log.w(TAG, "Version is null still, might be never parsed yet");
		
		return mVersion;
	}
}
