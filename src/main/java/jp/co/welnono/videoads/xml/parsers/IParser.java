package jp.co.welnono.videoads.xml.parsers;

import jp.co.welnono.videoads.VideoAdsException;

/**
 * Parses elements from the current position of a context's pull parser.
 */
public interface IParser<T> {

    /**
     * @return the parsed objects, or null when there were none
     */
    T[] parse(Object... args) throws VideoAdsException;
}
