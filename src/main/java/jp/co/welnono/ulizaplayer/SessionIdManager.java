/*
 * Holds a process-wide session id in a static map, with the WebKit cookie string from WebApiHelper
 * as a fallback. Every method synchronizes on the class. A stored id is returned only after
 * getInstance has created the singleton.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.welnono.ulizaplayer.net.WebApiHelper;

public class SessionIdManager {
    private static SessionIdManager instance = null;
    private static final Map<String, Object> map = new HashMap<>();

    private static final String KEY_SESSION_ID = "sid";

    private SessionIdManager() {

    }

    public static synchronized SessionIdManager getInstance() {
        if( instance == null ) {
            instance = new SessionIdManager();
        }
        return instance;
    }

    public static synchronized void setSessionId(String sid) {
        map.put(KEY_SESSION_ID, sid);
    }

    /**
     * Falls back to the cookies unless the instance exists and a String is stored under sid; a
     * stored null fails the instanceof check and also falls back.
     */
    public static synchronized String getSessionId(Context context) {
        if (instance == null || map == null) {
            return WebApiHelper.getCookiesFromWebkit(context);
        }
        if (!map.containsKey(KEY_SESSION_ID)) {
            return WebApiHelper.getCookiesFromWebkit(context);
        }
        Object oneObject = map.get(KEY_SESSION_ID);
        if (oneObject instanceof String) {
            return (String)oneObject;
        }
        return WebApiHelper.getCookiesFromWebkit(context);
    }

    public static synchronized void clear() {
        // Before getInstance has been called, a stored id is left in place.
        if (instance == null || map == null) {
            return;
        }
        map.clear();
    }
}
