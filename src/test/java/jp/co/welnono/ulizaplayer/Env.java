package jp.co.welnono.ulizaplayer;

import java.lang.reflect.Field;
import java.util.Map;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 * Sets a raw/application value where RemoteEnv's getters read it (its map), as the Application
 * loaded it; the next Application (the next test) loads raw/application over it again.
 */
public final class Env {
    private Env() {
    }

    @SuppressWarnings("unchecked")
    public static void set(String key, Object value) throws Exception {
        Field map = RemoteEnv.class.getDeclaredField("mMap");
        map.setAccessible(true);
        ((Map<String, Object>) map.get(RemoteEnv.getInstance())).put(key, value);
    }
}
