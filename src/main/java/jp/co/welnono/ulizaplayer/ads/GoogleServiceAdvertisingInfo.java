package jp.co.welnono.ulizaplayer.ads;

/**
 * Advertising ID and limit-ad-tracking flag read from Google Play services
 * (AdvertisingIdClient.Info). Both stay unset (null, false) when they could not be read.
 */
public class GoogleServiceAdvertisingInfo {

    private String mAdvertisingId = null;
    private boolean mIsLimitAdTrackingEnabled = false;

    private GoogleServiceAdvertisingInfo() {
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return mIsLimitAdTrackingEnabled;
    }

    public static class Builder {

        private final GoogleServiceAdvertisingInfo mInfo = new GoogleServiceAdvertisingInfo();

        public Builder setAdvertisingId(String advertisingId) {
            mInfo.mAdvertisingId = advertisingId;
            return this;
        }

        public Builder setIsLimitAdTrackingEnabled(boolean isLimitAdTrackingEnabled) {
            mInfo.mIsLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
            return this;
        }

        public GoogleServiceAdvertisingInfo build() {
            return mInfo;
        }
    }
}
