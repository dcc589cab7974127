package jp.co.welnono.ulizaplayer.subtitle;

import java.io.IOException;

/**
 * Thrown when a subtitle file cannot be parsed.
 */
public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }
}
