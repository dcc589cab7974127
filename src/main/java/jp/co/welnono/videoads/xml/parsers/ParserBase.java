package jp.co.welnono.videoads.xml.parsers;

/**
 * Base of the VAST/VMAP parsers: holds the context whose pull parser they read.
 */
public abstract class ParserBase {

    protected IXmlContext mXmlContext;

    public ParserBase(IXmlContext context) {
        mXmlContext = context;
    }
}
