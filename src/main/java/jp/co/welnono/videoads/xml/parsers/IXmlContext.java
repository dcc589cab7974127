package jp.co.welnono.videoads.xml.parsers;

import java.io.InputStream;

import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;

/**
 * A document being read: its stream, the pull parser all parsers share, and its root element.
 */
public interface IXmlContext {

    void setStream(InputStream stream) throws VideoAdsException;

    void setStream(InputStream stream, String charset) throws VideoAdsException;

    String getRootElementName();

    String getRootElementNamespace();

    XmlPullParser getParser();

    String getVersion();

    /**
     * Checks the root element; 0 when the document has content to parse, 1 when it has none.
     */
    int validate() throws VideoAdsException;
}
