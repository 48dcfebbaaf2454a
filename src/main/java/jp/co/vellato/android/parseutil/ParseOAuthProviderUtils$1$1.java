/*
 * Handles the result of a short-URL request: if an exception is returned, its message and the
 * exception are logged; otherwise the short URL is logged and passed to
 * ParseOAuthProviderUtils$1$1$1, which runs on a new thread.
 */
package jp.co.vellato.android.parseutil;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.makankou.util.GoogleServiceEx;

class ParseOAuthProviderUtils$1$1 implements GoogleServiceEx.ShortUrlServiceCallBack {
    final ParseOAuthProviderUtils$1 outer;

    ParseOAuthProviderUtils$1$1(final ParseOAuthProviderUtils$1 _outer) {
        this.outer = _outer;
    }

    @Override
    public void postExcute(final String shotUrl, final Exception e) {
        if (e != null) {
            Logger.e(e.getMessage(), e);
        } else {
            Logger.d(shotUrl);
            final Runnable r = new ParseOAuthProviderUtils$1$1$1(this, shotUrl);
            // A separate thread keeps that runnable's work out of this callback's thread.
            new Thread(r).start();
        }
    }
}
