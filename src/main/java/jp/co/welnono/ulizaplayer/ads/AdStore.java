/*
 * Keeps an ordered list of ads that works as a queue. Every method synchronizes on the store
 * instance. Ads are added at the tail, at the head, or appended and then sorted by a comparator.
 * They are taken from the head by popAd, or by pullWithCondition only when the head matches.
 */
package jp.co.welnono.ulizaplayer.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welnono.videoads.Ad;

public class AdStore {

    private final List<Ad> mList = new ArrayList<>();

    /**
     * The base evaluate returns false, so a Condition that is not overridden removes or pulls
     * nothing.
     */
    public static abstract class Condition {
        public boolean evaluate(Ad ad) {
            return false;
        }
    }

    public synchronized Ad popAd() {
        if (mList.isEmpty()) {
            return null;
        }
        return mList.remove(0);
    }

    public synchronized void stackAdTop(Ad ad) {
        mList.add(0, ad);
    }

    public synchronized void stackAd(Ad ad) {
        mList.add(ad);
    }

    /**
     * Sorts the whole list after each append, so the order follows the comparator rather than the
     * order of insertion.
     */
    public synchronized void stackAd(Ad ad, Comparator<Ad> processor) {
        mList.add(ad);
        Collections.sort(mList, processor);
    }

    public synchronized boolean isEmpty() {
        return mList.isEmpty();
    }

    public synchronized int size() {
        return mList.size();
    }

    public synchronized void removeAds(final Condition condition) {
        if (condition == null) {
            return;
        }
        // Iterates over a copy so that removing from mList does not break the loop. remove(ad)
        // drops the first element equal to ad.
        final List<Ad> copyList = new ArrayList<>(mList);
        for (final Ad ad : copyList) {
            if (condition.evaluate(ad)) {
                mList.remove(ad);
            }
        }
    }

    public synchronized Ad pullWithCondition(final Condition condition) {
        if (condition == null) {
            return null;
        }
        if (mList.isEmpty()) {
            return null;
        }
        // Only the head is tested. If it fails, null is returned even when a later ad would match.
        final Ad ad = mList.get(0);
        if (condition.evaluate(ad)) {
            mList.remove(0);
            return ad;
        }
        return null;
    }

    public synchronized boolean isAdPods(final Ad ad) {
        if (mList.isEmpty()) {
            return false;
        }
        // Only the head entry is checked
        for (final Ad item : mList) {
            // True only when the head equals ad and at least one more ad follows it: with [A, B]
            // and A the result is true, while [A] or [B, A] gives false.
            return item.equals(ad) && mList.size() > 1;
        }
        return false;
    }
}
