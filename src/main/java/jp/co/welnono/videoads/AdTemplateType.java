package jp.co.welnono.videoads;

/**
 * Template of the document an AdTagURI points at (VMAP templateType attribute).
 */
public enum AdTemplateType {
    VAST,
    UNKNOWN;

    /**
     * "vast", "vast1", "vast2", "vast3"... (any case) give VAST, other text UNKNOWN, null null.
     */
    public static AdTemplateType fromString(String s) {
        if (s == null) {
            return null;
        }
        return s.trim().toLowerCase(java.util.Locale.US).startsWith("vast") ? VAST : UNKNOWN;
    }
}
