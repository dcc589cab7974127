package jp.co.welnono.videoads;

/**
 * Failure while reading or building VAST/VMAP data. The code is 0 unless one is given (1002 marks
 * a syntax error in the document).
 */
public class VideoAdsException extends Exception {

    private final int mCode;

    public VideoAdsException(String message) {
        this(message, 0);
    }

    public VideoAdsException(String message, int code) {
        super(message);
        mCode = code;
    }

    public VideoAdsException(String message, Throwable cause, int code) {
        super(message, cause);
        mCode = code;
    }

    public VideoAdsException(Throwable cause) {
        super(cause);
        mCode = 0;
    }

    public int getCode() {
        return mCode;
    }
}
