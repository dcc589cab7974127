package jp.co.welnono.ulizaplayer.subtitle;

/**
 * One subtitle track of the subtitle parameter: its language label and the URL of its file.
 */
public class SubItem {

    private final String mLanguage;
    private final String mUrl;

    public SubItem(String language, String url) {
        mLanguage = language;
        mUrl = url;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getURL() {
        return mUrl;
    }
}
