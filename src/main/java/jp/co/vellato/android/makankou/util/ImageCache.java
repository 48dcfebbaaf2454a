package jp.co.vellato.android.makankou.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers where a downloaded image was saved, keyed by a string (callers use the image's server
 * id, and name the file after it inside getCacheDir()). At most maxCount entries are kept; adding
 * one more drops the eldest entry and deletes its file. accessOrder true makes "eldest" the least
 * recently used entry (reads count as use), false the least recently added. The index lives in
 * memory only. Safe to use from several threads.
 */
public class ImageCache {
    private final String mCacheDir;
    private final LinkedHashMap<String, String> mPaths;

    public ImageCache(String cacheDir, final int maxCount, boolean accessOrder) {
        mCacheDir = cacheDir;
        mPaths = new LinkedHashMap<String, String>(16, 0.75f, accessOrder) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                if (size() > maxCount) {
                    new File(eldest.getValue()).delete();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Whether key has an entry whose file still exists. An entry whose file is gone is dropped.
     */
    public synchronized boolean hasImage(String key) {
        final String path = mPaths.get(key);
        if (path == null) {
            return false;
        }
        if (!new File(path).exists()) {
            mPaths.remove(key);
            return false;
        }
        return true;
    }

    /**
     * The file path stored for key, or null.
     */
    public synchronized String getImagePath(String key) {
        return mPaths.get(key);
    }

    public synchronized void putImagePath(String key, String path) {
        mPaths.put(key, path);
    }

    /**
     * The folder where callers save the cached files.
     */
    public String getCacheDir() {
        return mCacheDir;
    }
}
