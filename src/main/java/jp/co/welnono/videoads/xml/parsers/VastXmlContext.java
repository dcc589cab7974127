package jp.co.welnono.videoads.xml.parsers;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Validates a VAST root element and keeps its version attribute.
 */
public class VastXmlContext extends XmlContextBase {

    // DEBUG
    private static final String TAG = VastXmlContext.class.getSimpleName();

    // Properties
    private String mVersion = null;


    /**
     * Default constructor
     */
    public VastXmlContext() {
        super("VAST");
    }

    /**
     * Validate XML tree structure for VAST, and return the status of VAST file.
     * To initiate this method, the XmlPullParser instance inside of have been
     * to set before calling this method.
     */
    @Override
    public int validate() throws VideoAdsException {
        Log.enter(TAG, "validate", "");
        // 0: Ad found, 1: Error or no Ad, -1: invalid (parser input is released)
        int ret = -1;

        if (null == mParser)
            throw new VideoAdsException("Parser was not set, or released already");

        try {
            // Precondition: the parser must be on the root start tag (depth 1).
            if (mParser.getDepth() != 1 ||
                    mParser.getEventType() != XmlPullParser.START_TAG)
                throw new VideoAdsException("Current pointer is not root element");

            // parse VAST Tag
            parseVersion();		// Internally throws VideoAdsException if version attribute not found

            Boolean finished = false;
            int type = mParser.getEventType();
            // Between the root start tag and its first child only text or markup that next() skips
            // can occur. So an END_TAG reached first is the end of VAST itself.
            while (type != XmlPullParser.END_TAG && !finished) {
                if (type == XmlPullParser.START_TAG &&
                        mParser.getDepth() == 2) {
                    // The first child must be Ad or Error in the root namespace. Anything else
                    // throws with code 1002.
                    if (!mParser.getNamespace().equals(mRootElementNamespace) ||
                            (!mParser.getName().equals("Ad") &&
                                    !mParser.getName().equals("Error"))) {
                        throw new VideoAdsException("Syntax Error: Unknown Element found under VAST: " +
                                mParser.getName() + " (NS=" + mParser.getNamespace() + ")",
                                1002);
                    }
                    // Only the first child is checked. Later siblings are left for the caller.
                    finished = true;
                }
                if (!finished)
                    type = mParser.next();
            }
            if (mParser.getName().equals("Error")) {
                ret = 1;
            } else if (mParser.getName().equals("Ad")) {
                ret = 0;
            } else if (type == XmlPullParser.END_TAG &&
                    mParser.getName().equals(mRootName)) {
                ret = 1;
            }
        } catch (XmlPullParserException e) {
            throw new VideoAdsException(e);
        } catch (IOException e) {
            throw new VideoAdsException(e);
        } finally {
            // also reached with ret == -1 when an exception was thrown
            if (ret == -1) {
                try {
                    // Releases the input on every failure path. An exception from the reset is
                    // swallowed so the original VideoAdsException propagates.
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
        if (null == version) {
            throw new VideoAdsException("Syntax Error: Version is not specified",
                    1002);
        }

        // Any non-null value is kept, including an empty string.
        mVersion = version;
    }

    /**
     * returns VAST version with string format
     */
    @Override
    public final String getVersion() {
        Log.enter(TAG, "getVersion", "");
        // Null until validate has run parseVersion.
        if (null == mVersion)
            Log.w(TAG, "Version is null still, might be never parsed yet");

        return mVersion;
    }
}
