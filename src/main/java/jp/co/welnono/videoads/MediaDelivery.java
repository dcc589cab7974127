package jp.co.welnono.videoads;

/**
 * Delivery method of a MediaFile.
 */
public enum MediaDelivery {
    PROGRESSIVE,
    STREAMING;

    /**
     * "progressive" or "streaming" in any case; anything else gives null.
     */
    public static MediaDelivery fromString(String s) {
        if (s == null) {
            return null;
        }
        String delivery = s.trim();
        if (delivery.equalsIgnoreCase("progressive")) {
            return PROGRESSIVE;
        } else if (delivery.equalsIgnoreCase("streaming")) {
            return STREAMING;
        }
        return null;
    }
}
