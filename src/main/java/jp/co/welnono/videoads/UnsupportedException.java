package jp.co.welnono.videoads;

/**
 * Thrown for a value the ad library has no handling for, e.g. a tracking event without a consume
 * policy.
 */
public class UnsupportedException extends Exception {

    public UnsupportedException(String message) {
        super(message);
    }
}
