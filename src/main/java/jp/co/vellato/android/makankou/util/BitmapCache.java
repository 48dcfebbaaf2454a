/*
 * Holds one LruCache for all Volley image requests, created on the first getInstance call; Volley
 * reads it and fills it by URL through getBitmap and putBitmap.
 */
package jp.co.vellato.android.makankou.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's in-memory bitmap cache, one for the whole app, using up to an eighth of the heap.
 */
public class BitmapCache implements ImageLoader.ImageCache {
    private static BitmapCache sInstance;

    private final LruCache<String, Bitmap> mCache;

    private BitmapCache() {
        // maxMemory is in bytes, so a 256 MB heap gives 32768 KB.
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are counted in KB to match the limit; a 96x96 ARGB_8888 bitmap is 36864
                // bytes, which counts as 36.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
