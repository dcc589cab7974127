package jp.co.welnono.ulizaplayer.utility;

import android.graphics.Bitmap;

/**
 * Cache of decoded bitmaps by key.
 */
public interface BitmapCache {
    Bitmap get(String key);

    void put(String key, Bitmap bitmap);
}
