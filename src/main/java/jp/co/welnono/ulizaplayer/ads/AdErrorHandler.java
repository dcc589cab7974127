package jp.co.welnono.ulizaplayer.ads;

/**
 * Receives ad failures, e.g. a companion resource that could not be downloaded (code 11111).
 */
public interface AdErrorHandler {

    void sendError(String url, int code);
}
