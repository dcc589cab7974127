package jp.co.welnono.videoads;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad breaks of a VMAP document (or the single break of a VAST tag), in document order.
 */
public class AdPlaylist {

    private final List<AdBreak> mAdBreaks = new ArrayList<AdBreak>();

    public AdPlaylist() {
    }

    /**
     * A playlist without any break, for a request that returned no ads.
     */
    public static AdPlaylist createNoAdInstance() {
        return new AdPlaylist();
    }

    public void addAdBreak(AdBreak adBreak) {
        mAdBreaks.add(adBreak);
    }

    public List<AdBreak> allAdBreak() {
        return new ArrayList<AdBreak>(mAdBreaks);
    }
}
