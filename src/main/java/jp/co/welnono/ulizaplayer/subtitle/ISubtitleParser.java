package jp.co.welnono.ulizaplayer.subtitle;

import java.io.InputStream;

/**
 * Reads a subtitle file into an {@link ISubtitle}.
 */
public interface ISubtitleParser {

    ISubtitle parse(InputStream in) throws ParserException;
}
