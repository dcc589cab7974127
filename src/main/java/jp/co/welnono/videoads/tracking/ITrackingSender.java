package jp.co.welnono.videoads.tracking;

import java.util.Map;

/**
 * Sends one tracking request. Headers and body may be null.
 */
public interface ITrackingSender {

    void send(String uri, Map<String, String> headers, byte[] body);
}
