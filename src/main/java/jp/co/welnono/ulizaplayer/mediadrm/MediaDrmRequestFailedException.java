package jp.co.welnono.ulizaplayer.mediadrm;

/**
 * A provisioning, ticket or license request of a LicenseRequestExecutor failed.
 */
public class MediaDrmRequestFailedException extends Exception {
    public MediaDrmRequestFailedException(String message) {
        super(message);
    }

    public MediaDrmRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
