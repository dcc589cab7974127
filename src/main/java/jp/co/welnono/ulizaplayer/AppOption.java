/*
 * Holds fixed player limits, error codes and device lists, and answers whether the running device
 * supports DASH playback, HLS download, background playback and cardboard mode. Each check reads
 * Build values, and the background and cardboard checks also consult AppSettings.allowDebugMode,
 * which can force them to true.
 */
package jp.co.welnono.ulizaplayer;

import android.graphics.Point;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;

public class AppOption {
    public static final String CAST_RECEIVER_NAMESPACE = "urn:x-cast:jp.uliza.cast.mediaplayer";
    public static final int DEFAULT_MIDROLL_MAX_VALUE = 1;
    public static final int DEFAULT_SEEK_OFFSET_IF_SEEK_END = 16000;
    public static final int DEFAULT_TIMEOUT_MEDIA_CONTROLLER = 4000;
    public static final String LINEAR_AD_MEDIA_FORMAT = "MP4";
    public static final List<String> MANUFACTURER_BACKGROUND_PLAYBACK_UNSUPPORT = Arrays
            .asList("FUJITSU", "Lenovo", "KYOCERA");
    public static final int MIDROLL_LOAD_OFFSET_MSEC = 5000;
    /**
     * This is 2^32 - 1, the largest value an unsigned 32-bit integer holds.
     */
    public static final long UNSIGNED_INT_MAX = 4294967295L;
    public static final int VERSION_BACKGROUND_PLAYBACK_SUPPORT = 16;
    public static final int VERSION_DASH_SUPPORT = 19;
    public static final int VERSION_HLS_DOWNLOAD_SUPPORT = 16;
    public static final int WIDEVINE_PLAYBACK_SHORTEN_DURATION = 3000;
    public static final String WV_MIMETYPE = "video/wvm";
    public static final boolean ALLOW_STREAMING_FALLBACK_WITH_NON_SSL = true;
    public static final boolean ALLOW_PLAYLIST_DOWNLOAD_FALLBACK_WITH_NON_SSL = true;
    /**
     * Each entry is the manufacturer, an underscore, then width x height in pixels, and
     * isSupportCardBoardDevices matches it exactly and case-sensitively.
     */
    public static final List<String> CARDBOARD_MODE_UNSUPPORT = Arrays
            .asList("samsung_1480x720", "samsung_2220x1080", "samsung_2960x1440", "LGE_2880x1440", "Google_1920x1080",
                    "Google_2160x1080", "Google_2960x1440");
    public static final int playlistError = 12006;
    public static final int externalDisplayError = 12007;
    public static final int internalError = 12000;
    public static final int connectionError = 12001;
    public static final int wvPlaybackError = 12002;
    public static final int playbackError = 12003;
    public static final int beaconError = 12004;
    public static final int audioError = 12005;
    private static final String TAG = AppOption.class.getSimpleName();

    public static boolean isDashPlaybackSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isHlsDownloadSupported() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /**
     * On API 23 and up, a manufacturer in the unsupported list gets false unless debug mode is on,
     * so KYOCERA on API 24 gives false. Any other device needs API 16 or higher, the same value as
     * VERSION_BACKGROUND_PLAYBACK_SUPPORT.
     */
    public static boolean isBackgroundPlaybackSupported() {
        if (Build.VERSION.SDK_INT >= 23 && (MANUFACTURER_BACKGROUND_PLAYBACK_UNSUPPORT.contains(Build.MANUFACTURER))) {
            if (AppSettings.allowDebugMode()) {
                return true;
            }
            return false;
        }
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isSupportCardBoardDevices(Point displayPoint) {
        Log.enter(TAG, "isSupportCardBoardDevices" + " manufacturer=" + Build.MANUFACTURER + " display[" +
                displayPoint.x + "," + displayPoint.y + "]");
        StringBuilder sb = new StringBuilder();
        // Builds the lookup key: manufacturer samsung with a 2220 by 1080 display gives
        // samsung_2220x1080, which is in the list and so yields false unless debug mode is on.
        sb.append(Build.MANUFACTURER + "_" + displayPoint.x + "x" + displayPoint.y);
        if (AppSettings.allowDebugMode()) {
            return true;
        }
        return !CARDBOARD_MODE_UNSUPPORT.contains(sb.toString());
    }
}
