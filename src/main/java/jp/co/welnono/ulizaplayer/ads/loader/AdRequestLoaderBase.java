/*
 * Adds macro substitution to the HTTP loader for ad requests. Before each two-argument acquireData
 * call, convertUri scans the URI for bracketed tokens. The token that matches the advertising-id
 * macro read from resources becomes the URL-encoded id from the supplied IAdvertisingInfo, and
 * every other token is deleted. The constructor sets both timeouts to 5 seconds.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.videoads.IAdvertisingInfo;

public abstract class AdRequestLoaderBase<T> extends HttpGetAsyncTaskLoader<T> {
    private static final String TAG = "AdRequestLoader";
    /**
     * Matches a bracketed run of letters, digits and underscores, such as [ABC_1].
     */
    private static final String MACRO_STRING_REGEX = "\\[[A-Za-z0-9\\_]+\\]";
    private final String mMacroStringAdvertisingId;
    private final IAdvertisingInfo mAdvertisingInfo;
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    protected String convertUri(String uri) {
        if (mAdvertisingInfo == null) {
            Log.d(TAG, "Advertising Info was not set, skipping convert macro");
            return uri;
        }

        String ret = new String(uri);

        // The matcher scans the original string while ret is rewritten; String.replace removes
        // every occurrence, so later matches of a repeated token change nothing. Example: with the
        // advertising-id macro [X], "a=[X]&b=[Y]" becomes "a=" plus the encoded id plus "&b=".
        Matcher m = Pattern.compile(MACRO_STRING_REGEX).matcher(ret);
        while (m.find()) {
            String macroString = m.group();
            try {
                String replacer = convertMacroString(macroString, mAdvertisingInfo);
                if (!TextUtils.isEmpty(replacer)) {
                    ret = ret.replace(macroString, URLEncoder.encode(replacer, "UTF-8"));
                } else {
                    ret = ret.replace(macroString, "");
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this is not expected to run; if it
                // did, the token would stay in place.
                Log.w(TAG, "Unexpected Problem happened", e);
            }
        }


        return ret;
    }

    /**
     * Returns the id only when the token equals the configured macro exactly; any other token
     * gives null, which convertUri turns into removal.
     */
    protected String convertMacroString(String macroString, IAdvertisingInfo advertisingInfo) {
        if (TextUtils.isEmpty(macroString)) {
            return null;
        }

        if (!macroString.equals(mMacroStringAdvertisingId)) {
            return null;
        }

        if (advertisingInfo == null) {
            return null;
        }

        return advertisingInfo.getAdvertisingId();
    }

    public AdRequestLoaderBase(Context context, IAdvertisingInfo advertisingInfo) {
        super(context, CONNECTION_TIMEOUT_MS, READ_TIMEOUT_MS);
        mAdvertisingInfo = advertisingInfo;
        mMacroStringAdvertisingId = ResourceUtils.getString(getContext(), "vast.macro.advertisingid");
    }

    @Override
    public int acquireData(String uri, ByteBuffer buffer) {
        // Only this two-argument form converts macros; the parent's three-argument overload sends
        // the URI as given.
        String convertedUri = convertUri(uri);
        Log.enter(TAG, "acquireData", "" + convertedUri);
        return super.acquireData(convertedUri, buffer);
    }
}
