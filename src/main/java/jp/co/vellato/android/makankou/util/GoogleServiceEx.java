package jp.co.vellato.android.makankou.util;

import android.content.Context;

/**
 * URL shortening. The Google URL shortener this was written for is shut down, so createShortUrl
 * does no network work and hands the URL back unchanged.
 */
public class GoogleServiceEx {

    public interface ShortUrlServiceCallBack {
        void postExcute(String shotUrl, Exception e);
    }

    public GoogleServiceEx(Context context) {
    }

    /**
     * Calls back at once, on the calling thread, with url itself as the "short" URL.
     */
    public void createShortUrl(String url, ShortUrlServiceCallBack callback) {
        callback.postExcute(url, null);
    }
}
