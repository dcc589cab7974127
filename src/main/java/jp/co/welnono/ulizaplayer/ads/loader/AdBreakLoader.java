/*
 * Resolves one ad break into a list of playable ads. loadInBackground fetches the break's VAST
 * document, parses the ads and sorts them by sequence. Wrapper ads are followed through
 * mergeWithSecondary, which fetches each wrapper's secondary VAST recursively and collects the
 * resolved ads in the shared noValidAdList field. The collected ads are then renumbered, checked,
 * and given the break's trackings. Because noValidAdList is cleared and filled on each load, loads
 * on one instance must not overlap.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.Tracking;

public class AdBreakLoader extends AdRequestLoaderBase<AdBreakLoader.Result> {

    protected final static String TAG = AdBreakLoader.class.getSimpleName();

    private final AdBreak mAdBreak;
    /**
     * Upper bound on a wrapper ad's redirect count; wrappers above it are not followed any
     * further.
     */
    private final static int _MAX_REDIRECT_COUNT = 5;

    public static class Result {
        public final List<Ad> adList = new ArrayList<Ad>();
        public AdBreak adBreak = null;
        /**
         * A successful load leaves this at -1, since only the failure paths assign it; adBreak and
         * adList are filled only on success.
         */
        public int status = -1;

        public Result() {
        }
    }

    /**
     * Holds the non-wrapper ads, the wrappers beyond the redirect limit, and the parent clones
     * that mergeWithSecondary merges with resolved children.
     */
    private List<Ad> noValidAdList = new ArrayList<Ad>();

    public AdBreakLoader(Context context, IAdvertisingInfo advertisingInfo, AdBreak adBreak) {
        super(context, advertisingInfo);
        mAdBreak = adBreak;
    }

    public AdBreak getAdBreak() {
        return mAdBreak;
    }

    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");

        final Result ret = new Result();
        if (mAdBreak == null) {
            ret.status = 2004;
            return ret;
        }

        // Holds up to 1 MiB. acquireData returns an error instead of truncating a larger response,
        // and leaves the position at the end of the written bytes, which bounds the logged string.
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        int status = acquireData(mAdBreak.getUri(), buffer);
        String xml = new String(buffer.array(), 0, buffer.position());
        Log.v(TAG, "VAST: " + xml);

        if (status != 0) {
            switch (status) {
                // A 10006 from the fetch is reported as 2004; every other nonzero code is passed
                // through unchanged.
                case 10006:
                    ret.status = 2004;
                    break;
                default:
                    ret.status = status;
                    break;
            }

            return ret;
        }
        List<Ad> adList = new ArrayList<Ad>();
        List<Ad> acceptableAdList = new ArrayList<Ad>();

        status = AdParseUtil.parseAdsFromVastContext(buffer.array(), adList);
        if (status == 2004) {
            ret.status = 2004;
            return ret;
        } else if (status != 0) {
            ret.status = status;
            return ret;
        }

        // Sorts ascending by sequence; Collections.sort is stable, so ads with equal sequence keep
        // their parse order.
        Collections.sort(adList, new Comparator<Ad>() {
            @Override
            public int compare(Ad lhs, Ad rhs) {
                if (lhs.getSequence() == rhs.getSequence()) {
                    return 0;
                } else if (lhs.getSequence() > rhs.getSequence()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        noValidAdList.clear();

        // Starts nonzero so that the final check reports failure when the second loop finds no
        // non-wrapper ad; each merge overwrites it with that wrapper's result.
        status = 2000;
        for (Ad ad : adList) {
            // Cloning means the later renumbering and tracking changes touch copies, not the
            // parsed ads.
            ad = ad.clone();
            if (ad.isWrapper() && ad.getRedirectCount() <= _MAX_REDIRECT_COUNT) {
                // The merge adds the resolved ads to noValidAdList itself, so the wrapper is not
                // added here.
                status = mergeWithSecondary(ad);
                continue;
            }

            noValidAdList.add(ad);
        }

        // Renumbers the collected ads 1, 2, 3 and so on in collection order, replacing their
        // original sequence values.
        int displayNo = 1;
        for (Ad ad : noValidAdList) {
            ad.setSequence(displayNo++);
            if (!ad.isWrapper()) {
                status = 0;
                acceptableAdList.add(ad);
                continue;
            }

            if (status == 0 && (!ad.isWrapper() && ad.getRedirectCount() <= _MAX_REDIRECT_COUNT)) {
                acceptableAdList.add(ad);
                continue;
            }


            // Any wrapper still in the list stops the loop with a nonzero status, so the whole
            // break fails even if earlier ads were accepted. Example: a wrapper with redirect
            // count 6 exceeds the limit of 5 and sets 2005.
            if (ad.getRedirectCount() > _MAX_REDIRECT_COUNT) {
                Log.e(TAG, "Reach the max of redirect size(" + _MAX_REDIRECT_COUNT + "), disabled ad");
                status = 2005;
                break;
            } else if (status == 0) {
                Log.w(TAG, "Might be System Error occurs");
                status = 2000;
                break;
            }

            Log.w(TAG, "Failed to solve Wrapper Ad (reason=" + status + ": " + ad.toString());
            break;
        }

        // Both failures collapse into 2004; the specific status is only logged.
        if (acceptableAdList.size() == 0) {
            ret.status = 2004;
        } else if (status != 0) {
            ret.status = 2004;
        } else {
            // Break start/end trackings go to the first/last ad, any other tracking is added as an error tracking to every ad.
            for (Tracking tracking : mAdBreak.getTrackingList()) {
                if (tracking.getEventType() == Tracking.Event.AdBreakStart) {
                    acceptableAdList.get(0).addTracking(tracking.getUri(), Tracking.Event.AdBreakStart);
                    continue;
                }
                if (tracking.getEventType() == Tracking.Event.AdBreakEnd) {
                    acceptableAdList.get(acceptableAdList.size() - 1).addTracking(tracking.getUri(), Tracking.Event.AdBreakEnd);
                    continue;
                }
                for (Ad ad : acceptableAdList) {
                    ad.addTracking(tracking.getUri(), Tracking.Event.Error);
                }
            }
            ret.adBreak = mAdBreak;
            ret.adList.addAll(acceptableAdList);
        }

        return ret;
    }

    /**
     * Fetches and parses the wrapper's secondary VAST. Returns 0 once all children are handled,
     * the fetch or parse code on failure, or 2001 if merging throws. Each child gets the parent's
     * redirect count plus one. Wrapper children within the limit inherit the parent's trackings
     * and are followed recursively, and the recursive status is ignored. Any other child is merged
     * into a fresh clone of the parent and collected. Example: a parent at count 5 gives children
     * count 6, which are collected, not followed.
     */
    private int mergeWithSecondary(Ad parentAd) {
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        int status;
        List<Ad> adList = new ArrayList<Ad>();

        status = acquireData(parentAd.getSecondaryUri(), buffer);
        if (status != 0) {
            return status;
        }

        status = AdParseUtil.parseAdsFromVastContext(buffer.array(), adList);
        if (status != 0) {
            return status;
        }

        try {
            Collections.sort(adList, new Comparator<Ad>() {
                @Override
                public int compare(Ad lhs, Ad rhs) {
                    if (lhs.getSequence() == rhs.getSequence()) {
                        return 0;
                    } else if (lhs.getSequence() > rhs.getSequence()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });

            for (Ad ad : adList) {
                ad.setRedirectCount(parentAd.getRedirectCount() + 1);
                if (ad.isWrapper() && ad.getRedirectCount() <= _MAX_REDIRECT_COUNT) {
                    ad.mergeWithSecondaryTracking(parentAd);
                    mergeWithSecondary(ad);
                } else {
                    Ad ad2 = parentAd.clone();
                    ad2.mergeWithSecondary(ad);
                    noValidAdList.add(ad2);
                    continue;
                }
            }

            status = 0;
        } catch (VideoAdsException e) {
            Log.w(TAG, "Failed to merge the secondary ad", e);
            status = 2001;
        }

        return status;
    }
}
