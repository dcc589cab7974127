package jp.co.welnono.ulizaplayer.ads.admanager;

/**
 * Gives the ad manager the current playback state.
 */
public interface AdProgressInterface {

    AdProgress getAdProgress();
}
