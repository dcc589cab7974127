/*
 * Reads and writes one session cookie in WebView's CookieManager, using the name, domain and path
 * from RemoteEnv. getCookiesFromWebkit syncs the cookie store, fetches the cookie string for
 * domain plus path, strips spaces and returns the value of the first pair that starts with the
 * session name, or null. restoreSessionIdInCookie writes that name=value pair back and syncs
 * again, and dumpHttpResponseHeaders logs a header map.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * WebkitのCookieに保存されたセッションを操作するヘルパー
 *
 */
public class WebApiHelper {
    private static final String TAG = WebApiHelper.class.getSimpleName();

    /**
     * Webkitクッキーよりセッションを取得する。
     *
     * @return セッション
     */
    public static String getCookiesFromWebkit(Context ctx) {
        String sessionId = null;

        // Syncing first makes the cookie read below see the latest stored values.
        CookieSyncManager.createInstance(ctx).sync();
        CookieManager cookieManager = CookieManager.getInstance();

        String cookie = cookieManager.getCookie(RemoteEnv.getSessionDomain() + RemoteEnv.getSessionPath());

        if (cookie != null && !cookie.isEmpty()) {
            // cookieのホワイトスペースを削除
            cookie = cookie.replaceAll(" ", "");

            // Spaces were removed above, so "a=1; name=xyz" becomes "a=1;name=xyz" and splits into
            // pairs that can start with the session name; a string with no ";" is a single pair.
            if (cookie.indexOf(";") != -1) {

                // Split token
                String[] cookieValues = cookie.split(";");

                for (String str : cookieValues) {
                    if (str.startsWith(RemoteEnv.getSessionName())) {
                        // Removes the "name=" text and keeps the rest, so "name=xyz" yields "xyz";
                        // replaceAll reads its pattern as a regular expression.
                        sessionId = str.replaceAll(RemoteEnv.getSessionName() + "=", "");
                        break;
                    }
                }
            }else if (cookie.startsWith(RemoteEnv.getSessionName())) {
                sessionId = cookie.replaceAll(RemoteEnv.getSessionName() + "=", "");
            }
        }

        return sessionId;
    }


    /**
     * Cookieにセッション設定。
     *
     * @param ctx
     * @param sessionId
     */
    public static void restoreSessionIdInCookie(Context ctx, String sessionId) {
        // A null or empty session id leaves the cookie store untouched.
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        CookieSyncManager.createInstance(ctx).sync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeExpiredCookie();

        String cookieKey = RemoteEnv.getSessionName();
        String url = RemoteEnv.getSessionDomain() + RemoteEnv.getSessionPath();

        // Only name=value is written, with no expiry or path attributes, for the same URL that
        // getCookiesFromWebkit reads.
        cookieManager.setCookie(url, cookieKey + "=" + sessionId);
        // Syncs again after writing so the new cookie is saved to storage.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * ヘッダーをダンプする
     *
     * @param field
     *            ログフィールド
     * @param headers
     *            ヘッダ
     */
    public static void dumpHttpResponseHeaders(String field,
                                               Map<String, List<String>> headers) {
        // A null or empty map logs nothing.
        if ((headers == null) || (headers.size() == 0)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[DUMP] ");
        for (String key : headers.keySet()) {
            // Each key gets one line, with its value list in List.toString form, for example
            // "Content-Type=[text/html]".
            sb.append(key + "=" + headers.get(key) + "\n");
        }
        Log.d(field, sb.toString());
    }
}
