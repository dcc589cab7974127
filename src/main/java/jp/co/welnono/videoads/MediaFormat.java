package jp.co.welnono.videoads;

/**
 * Container of a MediaFile, from its MIME type attribute. Only MP4 can be played.
 */
public enum MediaFormat {
    MP4,
    UNKNOWN;

    /**
     * "video/mp4" gives MP4, any other type UNKNOWN, null null.
     */
    public static MediaFormat fromString(String s) {
        if (s == null) {
            return null;
        }
        return s.trim().equalsIgnoreCase("video/mp4") ? MP4 : UNKNOWN;
    }
}
