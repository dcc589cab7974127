/*
 * Builds a player asset from a parsed linear ad so the movie player can play it like ordinary
 * content. Builder.fromAd checks the ad, then picks one MP4 media stream with findPreferStream. It
 * copies the title, stream URI, click-through URI and skip offset into the inherited fields. The
 * overridden getters then report MP4 content, forbid seeking in both directions, and decide
 * skippability from that skip offset.
 */
package jp.co.welnono.ulizaplayer.ads.linear;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.MediaFormat;
import jp.co.welnono.videoads.MediaStream;

public class LinearAdAsset extends MoviePlayerAsset {
    protected final static String TAG = LinearAdAsset.class.getSimpleName();

    public static class Builder {
        public static LinearAdAsset fromAd(Ad ad) {
            // An ad without a linear part has no media streams to choose from, so it is rejected
            // before findPreferStream walks them.
            if (ad == null || ad.getLinearAd() == null) {
                throw new IllegalArgumentException("invalid arguments");
            }

            final MediaStream ms = findPreferStream(ad);
            if (ms == null) {
                throw new IllegalArgumentException("Could not find prefer stream");
            }

            LinearAdAsset asset = new LinearAdAsset();
            asset.mAd = ad;
            asset.mTitle = ad .getAdTitle();
            asset.mPath = ms.getUri();
            asset.mWebPageUrl = ad.getLinearAd().getClickThroughUri();
            // Stored as given; isAllowSkip treats a negative value as not skippable and zero or
            // more as skippable.
            asset.mSkippablePosition = ad.getLinearAd().getSkipOffset();

            asset.mAllowPause = false;
            asset.mAllowSeekForward = false;
            asset.mAllowSeekRewind = false;
            return asset;
        }
    }

    protected LinearAdAsset() {
        super();

    }

    private Ad mAd;

    @Override
    public MediaType.MediaContentType getContentType() {
        return MediaType.MediaContentType.MP4;
    }

    // Picks the MP4 stream with the lowest positive bitrate.
    private static MediaStream findPreferStream(Ad ad) {
        // The first MP4 stream is accepted before any bitrate check. Later ones replace it only
        // when their bitrate is positive and strictly lower, so on a tie the earlier stream is
        // kept. Example: MP4 bitrates 800, 0, 500 keep 800, skip 0, then take 500.
        MediaStream ret_ms = null;
        for (MediaStream ms : ad.getLinearAd().getMediaStreamList()) {
            if (ms.getMediaFormat().equals(MediaFormat.valueOf("MP4")) == false) {
                continue;
            }

            if (ret_ms == null) {
                ret_ms = ms;
            } else {
                if (ms.getBitrate() <= 0) {
                    continue;
                }

                if (ret_ms.getBitrate() <= ms.getBitrate()) {
                    continue;
                }

                ret_ms = ms;
            }
        }

        return ret_ms;
    }

    @Override
    public boolean isAllowSeekRewind() {
        Log.enter(TAG, "isAllowSeekRewind", "");
        return false;
    }

    @Override
    public boolean isAllowPause() {
        Log.enter(TAG, "isAllowPause", "");
        return true;
    }

    @Override
    public boolean isAllowSkip() {
        Log.enter(TAG, "isAllowSkip", "");
        // Example: an offset of -1 gives false, and an offset of 0 gives true.
        return 0 <= mSkippablePosition;
    }

    @Override
    public boolean isAllowSeekForward() {
        return false;
    }
}
