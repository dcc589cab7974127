/*
 * Defines an ad client that is initialized, reports its progress to a listener, queues pre-roll,
 * mid-roll and post-roll ad break downloads, and hands out downloaded ads that match a position
 * Condition. Time offsets use 0 for preroll, -1 for postroll and Integer.MIN_VALUE for unknown.
 */
package jp.co.welnono.ulizaplayer.ads;

import jp.co.welnono.videoads.Ad;

public interface AdClientInterface {

    /**
     * The base evaluateWithPosition returns false, so a subclass that does not override it matches
     * no position.
     */
    public static abstract class Condition {
        public boolean evaluateWithPosition(int pos) {
            return false;
        }
    }

    static final int TIMEOFFSET_UNKNOWN = Integer.MIN_VALUE;
    static final int TIMEOFFSET_PREROLL = 0;
    static final int TIMEOFFSET_POSTROLL = -1;

    interface AdClientListener {
        void onInitDone();

        void onDownloadAd();

        void onDownloadQueueEmpty();

        boolean isPanorama();
    }

    void setListener(AdClientListener listener);

    void init();

    boolean isInitializing();

    boolean isInitDone();

    void cancel();

    void addLiveAdBreak(AdClientInitParam param);

    void scheduleMidRollDownloadWithPlayingPosition(int position);

    void scheduleMidRollDownloadWithSeekPosition(int position);

    void schedulePreRollDownload();

    void schedulePostRollDownload();

    void startDownloadAdBreak();

    int downloadQueueCount();

    void clearDownloadQueue();

    void clearDownloadAd(Condition condition);

    Ad pullAd(Condition condition);

    void resetAdBreakConsumeStatus(Condition condition);

    int getAdCount();

    int downloadedAdCount();

    String getAdUri();
}
