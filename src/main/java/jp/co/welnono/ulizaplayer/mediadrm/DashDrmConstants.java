package jp.co.welnono.ulizaplayer.mediadrm;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;

import java.util.UUID;

public class DashDrmConstants {
    public static final UUID WIDEVINE_UUID = C.WIDEVINE_UUID;

    /**
     * Stands in for DrmInitData.get(UUID), which ExoPlayer 2.14 no longer has: the first scheme
     * data that matches uuid (scheme data with a nil UUID matches any), or null.
     */
    public static DrmInitData.SchemeData getSchemeData(DrmInitData drmInitData, UUID uuid) {
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.matches(uuid)) {
                return schemeData;
            }
        }
        return null;
    }
}
