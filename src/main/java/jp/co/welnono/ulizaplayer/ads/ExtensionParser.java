/*
 * Reads an XML string and keeps the text of a DetailButtonText element that sits directly inside a
 * root Extension element; getDetailButtonTextFromAd returns it. parse walks pull-parser events and
 * keeps a stack of open tag names to track depth. It stops as soon as the text is read, when the
 * first tag is not Extension, at the Extension end tag, or at the end of the document. XML and IO
 * errors are logged, and the earlier value is kept.
 */
package jp.co.welnono.ulizaplayer.ads;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExtensionParser {

    private static final String TAG = ExtensionParser.class.getSimpleName();

    private static final String TAG_NAME_EXTENSION = "Extension";
    private static final String TAG_NAME_DETAIL_BUTTON_TEXT = "DetailButtonText";


    /**
     * Null until a parse finds non-empty text. A later parse that finds nothing does not reset it,
     * so the last value found remains.
     */
    private String detailButtonText = null;

    public void parse(final String extensionString) {
        Log.d(TAG, "parse");
        if (extensionString != null) {
            try {
                boolean isExtensionFound = false;
                boolean isResultFound = false;
                XmlPullParserFactory xmlp = XmlPullParserFactory.newInstance();
                xmlp.setNamespaceAware(true);
                XmlPullParser xpp = xmlp.newPullParser();
                xpp.setInput(new StringReader(extensionString));
                int eventType = xpp.getEventType();
                // Stack of open start tags. When it has size 1 with Extension on top, the parser
                // is directly inside the root Extension.
                List<String> parseTagList = new ArrayList<>();
                // The loop stops once the text is read, once the first tag turns out not to be
                // Extension, at the Extension end tag, or at the end of the document.
                while (!isResultFound && eventType != XmlPullParser.END_DOCUMENT) {
                    // 開始タグを認識
                    if (eventType == XmlPullParser.START_TAG) {
                        final String tagName = xpp.getName();
                        if (tagName.equals(TAG_NAME_EXTENSION)) {
                            isExtensionFound = true;
                        } else if (parseTagList.size() == 1 &&
                                parseTagList.get(parseTagList.size() - 1).equals(TAG_NAME_EXTENSION) &&
                                tagName.equals(TAG_NAME_DETAIL_BUTTON_TEXT)) {
                            // 階層[Extension/DetailButtonText]を認識
                            final String detailButtonText = xpp.nextText();
                            if (detailButtonText != null && !detailButtonText.isEmpty()) {
                                this.detailButtonText = detailButtonText;
                            }
                            isResultFound = true;
                        }
                        // When the first start tag is not Extension, parsing stops at once:
                        // <Foo><Extension>… yields nothing.
                        if (!isExtensionFound) {
                            // 対象外の階層なので不要なアクセスを行わないためループを抜ける
                            isResultFound = true;
                        }
                        parseTagList.add(tagName);
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Pops the closing tag before checking its name, so the stack depth stays
                        // matched to the open elements.
                        parseTagList.remove(parseTagList.size() - 1);
                        if (xpp.getName().equals(TAG_NAME_EXTENSION)) {
                            isResultFound = true;
                        }
                    }
                    // The parser is advanced only while the search continues, so the loop
                    // condition sees isResultFound and exits without reading further.
                    if (!isResultFound) {
                        eventType = xpp.next();
                    }
                }
            } catch (XmlPullParserException e) {
                Log.e(TAG, "XmlPullParserException ", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException ", e);
            }
        }
    }

    public String getDetailButtonTextFromAd() {
        return detailButtonText;
    }

}
