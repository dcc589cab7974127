package jp.co.welnono.ulizaplayer.ads.loader;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.xml.parsers.AdBreakParser;
import jp.co.welnono.videoads.xml.parsers.AdParser;
import jp.co.welnono.videoads.xml.parsers.IXmlContext;
import jp.co.welnono.videoads.xml.parsers.VastXmlContext;
import jp.co.welnono.videoads.xml.parsers.VmapXmlContext;

/**
 * Parses a fetched VAST or VMAP document (UTF-8) into ads or ad breaks. Status: 0 parsed, 2004
 * no ad (no Ad/AdBreak in the document), 2002 the document could not be read (malformed XML, wrong
 * root, missing required element or attribute, bad value).
 */
public class AdParseUtil {

    private static final String TAG = AdParseUtil.class.getSimpleName();

    private AdParseUtil() {
    }

    public static int parseAdsFromVastContext(byte[] data, List<Ad> out) {
        try {
            IXmlContext context = open(new VastXmlContext(), data);
            if (context.validate() != 0) {
                return 2004;
            }
            Ad[] ads = new AdParser(context).parse();
            if (ads == null) {
                return 2004;
            }
            Collections.addAll(out, ads);
            return 0;
        } catch (VideoAdsException e) {
            Log.w(TAG, "Failed to parse VAST: code=" + e.getCode(), e);
        } catch (RuntimeException e) {
            // e.g. a non-numeric sequence or size, which the parsers do not wrap
            Log.w(TAG, "Failed to parse VAST", e);
        }
        return 2002;
    }

    public static int parseAdsFromVmapContext(byte[] data, List<AdBreak> out) {
        try {
            IXmlContext context = open(new VmapXmlContext(), data);
            if (context.validate() != 0) {
                return 2004;
            }
            AdBreak[] adBreaks = new AdBreakParser(context).parse();
            if (adBreaks == null) {
                return 2004;
            }
            Collections.addAll(out, adBreaks);
            return 0;
        } catch (VideoAdsException e) {
            Log.w(TAG, "Failed to parse VMAP: code=" + e.getCode(), e);
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to parse VMAP", e);
        }
        return 2002;
    }

    /**
     * The loaders pass their whole receive buffer, so the zero bytes after the document are cut
     * off before reading.
     */
    private static IXmlContext open(IXmlContext context, byte[] data) throws VideoAdsException {
        int length = data.length;
        while (length > 0 && data[length - 1] == 0) {
            length--;
        }
        context.setStream(new ByteArrayInputStream(data, 0, length));
        return context;
    }
}
