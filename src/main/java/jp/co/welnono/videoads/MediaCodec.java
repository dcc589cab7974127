package jp.co.welnono.videoads;

/**
 * Codec named by a MediaFile codec attribute, e.g. "H.264" or "avc1.42E01E".
 */
public enum MediaCodec {
    H264,
    UNKNOWN;

    public static MediaCodec fromString(String s) {
        if (s == null) {
            return null;
        }
        String codec = s.trim().toLowerCase(java.util.Locale.US);
        return (codec.contains("264") || codec.startsWith("avc")) ? H264 : UNKNOWN;
    }
}
