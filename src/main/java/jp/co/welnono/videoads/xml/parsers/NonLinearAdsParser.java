/*
 * The NonLinearAds parser: parse logs its entry and returns null for any arguments, without
 * reading the XML context or moving its parser.
 */
package jp.co.welnono.videoads.xml.parsers;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.NonLinearAds;
import jp.co.welnono.videoads.VideoAdsException;

public class NonLinearAdsParser extends ParserBase implements IParser<NonLinearAds> {
	
	// DEBUG
	private static final String TAG = NonLinearAdsParser.class.getSimpleName();
	
	public NonLinearAdsParser(IXmlContext XmlContext) throws VideoAdsException {
		super(XmlContext);
	}
	
	@Override
	public NonLinearAds[] parse(Object... params) throws VideoAdsException {
		// TODO: not implemented yet
		Log.enter(TAG, "parse", "");
		
		return null;
	}
}
