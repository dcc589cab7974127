package jp.co.welnono.ulizaplayer.net;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * URI関連のユーティリティクラス
 *
 */
public class UriUtils {

    /**
     * URLの文字列について、https(SSL)通信を使っているか判定する。
     * 
     * @param urlStr URLの文字列
     * @return uriからプロトコルが取得した結果、"https"と同じであれば"true"を返却する。
     */
    public static boolean isUrlOverSsl(String urlStr) {
        return isUrlOverSsl(Uri.parse(urlStr));
    }
    
    /**
     * uriからプロトコルが取得した結果、"https"と同じか判定する。
     * 
     * @param uri 解析対象のUri
     * @return uriからプロトコルが取得した結果、"https"と同じであれば"true"を返却する。
     */
    public static boolean isUrlOverSsl(Uri uri) {
        boolean result = false;

        if (uri == null) {
            // uriがnullだと処理できないので例外をあげておく。
            throw new IllegalArgumentException();
        }

        // プロトコルを取得する。
        String scheme = uri.getScheme();

        if (TextUtils.isEmpty(scheme)) {
            // schemeが空文字もしくはnullは想定外だが、
            // こちらの都合で例外を上げる必要もないのでfalseを返す。
            result = false;

        } else if ("https".equals(scheme)) {
            // プロトコルがhttpsだったときだけtrue
            result = true;
        } else {
            // その他のプロトコルの場合はfalse
            result = false;
        }

        return result;
    }
    
    /**
     * URLの文字列について、https(SSL)通信だった場合は http に読み替える。
     * 
     * @param originalUrl 変換元になるURLの文字列
     * @return URLの文字列を補正したものを返却する。
     */
    public static String fallbackURL(String originalUrl) {
        String result;

        if (!isUrlOverSsl(originalUrl)) {
            // SSL通信を使っていないURLならば、そのまま返す。
            result = originalUrl;
        } else {
            // SSL通信を使っていれば、httpに置き換えを行う。
            Uri originalUri = Uri.parse(originalUrl);
            result = fallbackURL(originalUri).toString();
        }
        return result;
    }

    /**
     * Uriについて、https(SSL)通信だった場合は http に読み替える。
     * 
     * @param originalUri 変換元になるUriのインスタンス
     * @return Uriを補正したものを返却する。
     */
    public static Uri fallbackURL(Uri originalUri) {
        Uri result;
        String scheme = originalUri.getScheme();

        // 処理対象のURIがSSL通信を使うものか
        if ("https".equals(scheme)) {
            // httpsで始まるURLはhttpに変換して再指定する。
            result = originalUri.buildUpon().scheme("http").build();
        } else {
            // httpsじゃなければ変換の必要なし。
            result = originalUri;
        }

        return result;
    }
    
    /**
     * 指定されたURLの文字列に、クエリを追加してURLの文字列で返却する。
     * 
     * @param urlString クエリを追加されるもとのURLの文字列。
     * @param queryName 追加するクエリ名(key)
     * @param queryValue 追加するクエリ値(value)
     * @return クエリを追加されたURLの文字列。
     */
    public static String appendQueryString(String urlString, String queryName, String queryValue) {
        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
        uriBuilder.appendQueryParameter(queryName, queryValue);

        return uriBuilder.toString();
    }
    
    /**
     * ローカルパスにアクセスするものかどうかの判定を行う。
     * @param savePlace 判定対象の保存先(確認)
     * @return localだと"true"を返却する。
     */
    public static boolean isLocalPath(String savePlace) {

        // URL判定のメソッドを利用し、http,https以外の場合にtrue
        // つまり、ローカルパスにアクセスするモノなのでtrue
        return !(URLUtil.isHttpsUrl(savePlace) || URLUtil.isHttpUrl(savePlace));
    }

}
