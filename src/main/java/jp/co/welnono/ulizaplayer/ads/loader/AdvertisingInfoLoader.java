/*
 * Loads the device advertising id and limit-ad-tracking flag from Google Play services on a
 * background thread. Every start forces a fresh load. Any failure, including a null info, still
 * delivers a built result holding whatever the builder defaults to.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.welnono.ulizaplayer.ads.GoogleServiceAdvertisingInfo;
import jp.co.welnono.ulizaplayer.utility.Log;

public class AdvertisingInfoLoader extends AsyncTaskLoader<GoogleServiceAdvertisingInfo> {
    private final static String TAG = AdvertisingInfoLoader.class.getSimpleName();

    public AdvertisingInfoLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        Log.enter(TAG, "onStartLoading", "");
        super.onStartLoading();
        // AsyncTaskLoader does not begin loading on its own, so forceLoad is needed here.
        forceLoad();
    }

    @Override
    public GoogleServiceAdvertisingInfo loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");
        final GoogleServiceAdvertisingInfo.Builder builder = new GoogleServiceAdvertisingInfo.Builder();

        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
            if (info != null) {
                Log.d(TAG, "Acquired AdvertisingIdClient.Info: id=" + info.getId() + ", isLAT=" + info.isLimitAdTrackingEnabled());
                builder.setAdvertisingId(info.getId());
                builder.setIsLimitAdTrackingEnabled(info.isLimitAdTrackingEnabled());
            }
        } catch (Throwable e) {
            Log.d(TAG, "Failed to acquire AdvertisingIdInfo", e);
        }
        return builder.build();
    }
}
