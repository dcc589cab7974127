/*
 * Classifies a media URL by the extension that ends its path, ignoring the query string and letter
 * case; the method returns only WIDEVINE_WVM, HLS, MP4, DASH or UNKNOWN, never PLAYLIST or
 * SMOOTH_STREAMING.
 */
package jp.co.welnono.ulizaplayer.media;

import android.net.Uri;

public class MediaType {
    public enum MediaStreamType {
        UNKNOWN,
        VOD,
        LIVE,
        DVR
    }

    public enum MediaContentType {
        UNKNOWN,
        WIDEVINE_WVM,
        HLS,
        PLAYLIST,
        MP4,
        DASH,
        SMOOTH_STREAMING
    }

    public static MediaContentType judgeMediaContentTypeFromUri(String videoUrl) {

        if (videoUrl == null) {
            return MediaContentType.UNKNOWN;
        }

        Uri uri = Uri.parse(videoUrl);
        // Dropping the query means "video/index.M3U8?token=x" has path "video/index.M3U8" and is
        // judged HLS after lower-casing.
        uri = uri.buildUpon().clearQuery().build();

        if (uri.getPath() == null) {
            return MediaContentType.UNKNOWN;
        }

        return (uri.getPath().toLowerCase().endsWith(".wvm"))
                ? MediaContentType.WIDEVINE_WVM
                : (uri.getPath().toLowerCase().endsWith(".m3u8"))
                ? MediaContentType.HLS
                : (uri.getPath().toLowerCase().endsWith(".mp4"))
                ? MediaContentType.MP4
                : (uri.getPath().toLowerCase().endsWith(".mpd"))
                ? MediaContentType.DASH
                : MediaContentType.UNKNOWN;
    }
}
