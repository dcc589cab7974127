package jp.co.welnono.ulizaplayer.ads;

import java.util.LinkedList;
import java.util.List;

import jp.co.welnono.videoads.AdBreak;

/**
 * Ad breaks waiting to be downloaded, first in first out. A break already waiting is not added
 * twice.
 */
public class AdBreakDownloadQueue {

    private final LinkedList<AdBreak> mQueue = new LinkedList<AdBreak>();

    public void addQueue(List<AdBreak> adBreaks) {
        for (AdBreak adBreak : adBreaks) {
            if (!mQueue.contains(adBreak)) {
                mQueue.add(adBreak);
            }
        }
    }

    /**
     * @return the head of the queue, or null when it is empty
     */
    public AdBreak popQueue() {
        return mQueue.poll();
    }

    public void clearQueue() {
        mQueue.clear();
    }

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    public int size() {
        return mQueue.size();
    }
}
