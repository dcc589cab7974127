/*
 * Captures each Extension element inside a VAST Extensions element from the shared pull parser and
 * returns it as a serialized XML string. parse rebuilds each Extension as its own DOM Document,
 * using extensionList as a stack of open elements: a start tag pushes a new element, a nested end
 * tag pops it into its parent, and the Extension end tag attaches the stack's bottom element to
 * the document and starts a fresh one. parseNodeToString then turns the collected documents into
 * strings.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.welnono.videoads.VideoAdsException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExtensionsParser extends ParserBase implements IParser<String> {

	private static final String TAG_NAME_EXTENSIONS = "Extensions";
	private static final String TAG_NAME_EXTENSION = "Extension";

	public ExtensionsParser(IXmlContext context) throws VideoAdsException {
		super(context);
	}

	@Override
	public String[] parse(Object... params) throws VideoAdsException {

		ArrayList<Node> nodeList = new ArrayList<Node>();

		try {
			if ((mXmlContext == null) || (mXmlContext.getParser() == null))
				throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");

			XmlPullParser parser = mXmlContext.getParser();
			// Precondition: the parser must sit on the Extensions start tag in the root namespace.
			if (TextUtils.isEmpty(parser.getName())
					|| !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
					|| !parser.getName().equals(TAG_NAME_EXTENSIONS)
					|| (parser.getEventType() != XmlPullParser.START_TAG))
				throw new VideoAdsException("Any parameters are illegal");

			Document node = null;
			List<Node> extensionList = new ArrayList<Node>();
			int eventType = parser.getEventType();
			boolean isFinished = false;
			boolean isInTag = false;

			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			node = documentBuilder.newDocument();

			while (!isFinished) {
				switch (eventType) {

					case XmlPullParser.START_TAG:
						// Elements outside the root namespace and the Extensions tag itself are
						// not copied, though root-namespace elements nested inside them still are.
						if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
							|| parser.getName().equals(TAG_NAME_EXTENSIONS)) {
							break;
						}

						Element element = null;
						// Only the Extension element gets the root namespace; its descendants are
						// created without one, and attributes are copied by name alone.
						if ((mXmlContext.getRootElementNamespace() != null)
							&& parser.getName().equals(TAG_NAME_EXTENSION)) {
							element = node.createElementNS(mXmlContext.getRootElementNamespace(),
								parser.getName());
						} else {
							element = node.createElement(parser.getName());
						}
						for (int i=0; i<parser.getAttributeCount(); i++) {
							element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
						extensionList.add(element);
						isInTag = true;

					break;

					case XmlPullParser.TEXT:
						// isInTag lets through only the first text event after a start tag; that
						// text is trimmed and appended to the element on top of the stack, and
						// text after a child's end tag is not kept.
						if (!isInTag) {
							break;
						}
						try {
							Node text = node.createTextNode(parser.getText().trim());
							Element parent = (Element) extensionList.get(extensionList.size() - 1);
							parent.appendChild(text);
						} catch (Exception e) {
							throw new VideoAdsException(e);
						}
						isInTag = false;
					break;

					case XmlPullParser.END_TAG:
						if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
							isInTag = false;
							break;
						}
						if (parser.getName().equals(TAG_NAME_EXTENSION)) {
							Element top = (Element) extensionList.get(0);
							node.appendChild(top);
							nodeList.add(node);

							documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
							node = documentBuilder.newDocument();
							extensionList.clear();
						}
						else if (parser.getName().equals(TAG_NAME_EXTENSIONS)) {
							isFinished = true;
							// continue skips the final next(), leaving the parser on the
							// Extensions end tag for the caller.
							continue;
						}
						else if (!extensionList.isEmpty()) {
							Element child = (Element) extensionList.get(extensionList.size() - 1);
							Element parent = (Element) extensionList.get(extensionList.size() - 2);
							parent.appendChild(child);
							extensionList.remove(extensionList.size() - 1);
						}
						isInTag = false;

					break;
				}
				if (!isFinished)
					eventType = parser.next();
			}

			return parseNodeToString(nodeList);

		} catch (XmlPullParserException e) {
			throw new VideoAdsException(e);
		} catch (IOException e) {
			throw new VideoAdsException(e);
		} catch (ParserConfigurationException e) {
			throw new VideoAdsException(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new VideoAdsException(e);
		} catch (RuntimeException e) {
			throw new VideoAdsException(e);
		}
	}

	/**
	 * Returns null when no Extension was collected or when any document fails to serialize;
	 * otherwise one string per Extension, in document order.
	 */
	private String[] parseNodeToString(List<Node> nodeList) {
		if (nodeList == null) {
			return null;
		}
		if (nodeList.isEmpty()) {
			return null;
		}
		try {
			String[] extensions = new String[nodeList.size()];
			for (int i=0; i < nodeList.size(); i++) {
				StringWriter stringWriter = new StringWriter();
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(new DOMSource(nodeList.get(i)), new StreamResult(stringWriter));
				extensions[i] = stringWriter.toString();
			}
			return extensions;
		} catch (TransformerException ex) {
			return null;
		}
	}
}
