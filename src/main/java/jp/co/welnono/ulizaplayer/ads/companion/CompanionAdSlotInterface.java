package jp.co.welnono.ulizaplayer.ads.companion;

import java.util.List;

import jp.co.welnono.videoads.Companion;

/**
 * A place that can show a companion ad.
 */
public interface CompanionAdSlotInterface {

    boolean canPlay();

    void clear();

    /**
     * @param data the downloaded resource
     * @return 0 when the companion is shown
     */
    int play(Companion companion, byte[] data);

    /**
     * @return the resource this slot can show, or null
     */
    Companion.Resource preferResource(List<Companion.Resource> resources);
}
