/*
 * Builds the ad playlist the ad client starts from, choosing the source by the configured ad type.
 * For VMAP it fetches the document once, parses the ad breaks it lists and adds them in order. For
 * VAST it makes no request and wraps the URI in a single break at the start. Missing parameters,
 * an empty ad URI and an unknown type each return status 1 with no playlist.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.ads.AdClientInitParam;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.AdPlaylist;
import jp.co.welnono.videoads.AdTemplateType;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.VideoAdsException;

public class AdPlaylistLoader extends AdRequestLoaderBase<AdPlaylistLoader.Result> {

    protected final static String TAG = AdPlaylistLoader.class.getSimpleName();

    private final AdClientInitParam mParam;

    public static class Result {
        public int status = -1;
        public AdPlaylist playlist = null;

        public Result() {
        }

        public static Result initWithError(int status) {
            final Result ret = new Result();
            ret.status = status;
            return ret;
        }
    }

    public AdPlaylistLoader(Context context, IAdvertisingInfo advertisingInfo, AdClientInitParam param) {
        super(context, advertisingInfo);
        mParam = param;
    }

    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");
        if (mParam == null) {
            return Result.initWithError(1);
        } else if (TextUtils.isEmpty(mParam.getAdUri())) {
            return Result.initWithError(1);
        }

        int status;
        // Ad type 1: VMAP, 2: VAST
        if (mParam.getAdType() == AdClientInitParam.TYPE_VMAP) {
            // The 1 MiB buffer caps the VMAP size; acquireData fails on a larger response.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);

            final Result ret = new Result();

            status = acquireData(mParam.getAdUri(), buffer);
            if (status != 0) {
                switch (status) {
                    // A 10006 from the fetch becomes status 2004 with a no-ad playlist, so callers
                    // still get a playlist object; other codes return with a null playlist.
                    case 10006:
                        ret.status = 2004;
                        ret.playlist = AdPlaylist.createNoAdInstance();
                        break;
                    default:
                        ret.status = status;
                        break;
                }

                return ret;
            }

            String xml = new String(buffer.array(), 0, buffer.position(), Charset.defaultCharset());
            Log.d(TAG, "VMAP: " + xml);


            List<AdBreak> adBreakList = new ArrayList<AdBreak>();
            // Status 0 is set whatever the parse yields, so a document with no breaks gives an
            // empty playlist with status 0.
            AdParseUtil.parseAdsFromVmapContext(buffer.array(), adBreakList);
            ret.playlist = new AdPlaylist();
            ret.status = 0;
            for (AdBreak adBreak : adBreakList) {
                ret.playlist.addAdBreak(adBreak);
            }

            return ret;

        } else if (mParam.getAdType() == AdClientInitParam.TYPE_VAST) {
            return createAdPlaylistWithVastUri();
        } else {
            Log.d(TAG, "AdType is unknown: adType=" + mParam.getAdType());
            return Result.initWithError(1);
        }
    }

    /**
     * Builds one VAST break at the start offset, with break type 7 and the configured ad URI; if
     * the builder throws, status 2000 is returned with no playlist.
     */
    private Result createAdPlaylistWithVastUri() {

        Result result = new Result();
        AdBreak adBreak = null;
        try {
            adBreak = new AdBreak.Builder()
                    .setUri(mParam.getAdUri())
                    .setAdTemplateType(AdTemplateType.VAST)
                    .setTimeOffset(AdBreak.TIME_OFFSET_START)
                    .setBreakType(7)
                    .build();
        } catch (VideoAdsException e) {
            Log.d(TAG, "Failed to create static AdBreak", e);
            result.status = 2000;
            return result;
        }

        result.playlist = new AdPlaylist();

        result.playlist.addAdBreak(adBreak);
        result.status = 0;
        return result;
    }

}
