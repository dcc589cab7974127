/*
 * Gives access to the advertising info, the ad client, the companion ad view and the companion ads
 * controller from one owner.
 */
package jp.co.welnono.ulizaplayer.ads;

import android.view.ViewGroup;

import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.videoads.IAdvertisingInfo;

public interface AdControllerManagerInterface {

    IAdvertisingInfo getAdvertisingInfo();
    AdClientInterface getAdClient();
    ViewGroup getCompanionAdView();
    CompanionAdsControllerInterface getCompanionAdsController();
}
