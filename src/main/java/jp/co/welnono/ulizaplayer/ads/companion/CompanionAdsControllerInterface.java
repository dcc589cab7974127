package jp.co.welnono.ulizaplayer.ads.companion;

import jp.co.welnono.videoads.Ad;

/**
 * Shows the companions of an ad in the registered slots.
 */
public interface CompanionAdsControllerInterface {

    void addCompanionAdSlot(CompanionAdSlotInterface slot);

    void showCompanionAds(Ad ad);
}
