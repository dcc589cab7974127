/*
 * Base for XML readers built on the Android pull parser: setStream wraps a byte stream in a reader
 * with the given charset, or UTF-8 by default, then advances the parser to the root start tag and
 * checks its name and namespace. Subclasses then read on from mParser, which stays on that start
 * tag after setStream returns.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 全てのXMLパーサーのベースとなるクラスです。
 */
public abstract class XmlContextBase implements IXmlContext {

	private final static String TAG = XmlContextBase.class.getSimpleName();

	/** ルート要素名を格納 */
	protected final String mRootName;
	/** ルート要素が保持するnamespaceを格納 */
	protected String mRootElementNamespace = null;

	/**
	 * Both stay null until setStream runs, and each call replaces them.
	 */
	protected XmlPullParser mParser = null;
	protected Reader mReader = null;

	/**
	 * コンストラクタ<br>
	 * 
	 * @param name ルート要素タグの名前
	 * @param namespace ルート要素の名前空間
	 */
	public XmlContextBase(final String name, final String namespace) {
		mRootName = name;
		mRootElementNamespace = namespace;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param name ルート要素タグの名前
	 */
	public XmlContextBase(final String name) {
		this(name, null);
	}

	/**
	 * XMLストリームをUTF-8とみなし、パーサーにセットする。
	 * 
	 * @param stream ストリーム
	 * @exception VideoAdsException セットに失敗した場合
	 */
	@Override
	public final void setStream(final InputStream stream) throws VideoAdsException {
		this.setStream(stream, "UTF-8");
	}

	/**
	 * XMLストリームをセットする。<br>
	 * パラメータで指定された文字エンコーディングを使う。
	 * 
	 * @param stream ストリーム
	 * @param charset 文字エンコーディング
	 * @exception VideoAdsException セットに失敗した場合
	 */
	@Override
	public void
	setStream(final InputStream stream, final String charset) throws VideoAdsException {
		Log.enter(TAG, "setStream", "");

		if(stream == null) throw new IllegalArgumentException("InputStream is necessary");

		try {
			// An unknown charset name throws UnsupportedEncodingException, an IOException, which
			// is wrapped below.
			mReader = new InputStreamReader(stream, charset);
			mParser = Xml.newPullParser();
			mParser.setInput(mReader);

			// ドキュメントの開始からルート要素の開始タグまで読み飛ばす
			int eventType;
			for(eventType = mParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = mParser
					.next()) {
				// Depth 1 marks the root element, so the prolog, comments and doctype are skipped;
				// with no root tag the loop ends at END_DOCUMENT without an exception.
				if(! (eventType == XmlPullParser.START_TAG && mParser.getDepth() == 1)) continue;

				// ルート要素のチェック
				if(! mParser.getName().equals(mRootName)) throw new VideoAdsException(
						"The root element is not matched with " + mRootName);
				// With no namespace given, the document's own is adopted, so a later setStream on
				// this object must match it.
				if(mRootElementNamespace == null) {
					mRootElementNamespace = mParser.getNamespace();
				} else if(! mParser.getNamespace().equals(mRootElementNamespace)) {
					throw new VideoAdsException("The Namespace of root element is not matched with "
							+ mRootElementNamespace);
				}

				// Stopping here leaves the parser on the root start tag.
				break;
			}
		} catch(XmlPullParserException e) {
			// Parse and read errors reach callers only as VideoAdsException.
			throw new VideoAdsException(e);
		} catch(IOException e) {
			throw new VideoAdsException(e);
		}
	}

	/**
	 * ルート要素の名前を返す。
	 */
	@Override
	public String getRootElementName() {
		return mRootName;
	}

	@Override
	public String getRootElementNamespace() {
		return mRootElementNamespace;
	}

	/**
	 * 現在のxmlpull_parser
	 * 
	 * @return Xml Pull API のインスタンス
	 */
	@Override
	public XmlPullParser getParser() {
		return mParser;
	}
}
