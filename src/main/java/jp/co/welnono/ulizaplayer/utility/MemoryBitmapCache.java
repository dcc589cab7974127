/*
 * Keeps bitmaps in an LruCache counted in bytes, so a put that pushes the total past maxSize
 * evicts the least recently used bitmaps; clear empties it.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * BitmapCache in memory, holding at most maxSize bytes of bitmaps.
 */
public class MemoryBitmapCache implements BitmapCache {
    private final LruCache<String, Bitmap> mCache;

    public MemoryBitmapCache(int maxSize) {
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Byte count makes maxSize a byte budget rather than an entry count.
                return value.getByteCount();
            }
        };
    }

    @Override
    public Bitmap get(String key) {
        return mCache.get(key);
    }

    @Override
    public void put(String key, Bitmap bitmap) {
        mCache.put(key, bitmap);
    }

    public void clear() {
        mCache.evictAll();
    }
}
