package jp.co.welnono.videoads.tracking;

/**
 * VAST error codes reported through the [ERRORCODE] macro.
 */
public class AdsError {

    /** VAST "undefined error". */
    public static final int UNDEFINED_ERROR = 900;

    private AdsError() {
    }
}
