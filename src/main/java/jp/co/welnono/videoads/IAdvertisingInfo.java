package jp.co.welnono.videoads;

/**
 * Playback state and identifiers the ad requests and tracking macros are filled from.
 */
public interface IAdvertisingInfo {

    /** URL of the ad media being played, or null. */
    String getAdvertiseAssetUrl();

    /** Position of the playing ad in milliseconds. */
    int getAdvertiseVideoPosition();

    String getAdvertisingId();

    /** Last playback error, 0 when there was none. */
    int getLastError();
}
