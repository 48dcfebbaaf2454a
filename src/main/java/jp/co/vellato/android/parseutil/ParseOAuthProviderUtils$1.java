/*
 * Runnable that asks GoogleServiceEx to shorten the stored URL, with ParseOAuthProviderUtils$1$1
 * receiving the result.
 */
package jp.co.vellato.android.parseutil;

import jp.co.vellato.android.makankou.util.GoogleServiceEx;

class ParseOAuthProviderUtils$1 implements Runnable {

    /**
     * URL fixed at construction and sent for shortening on each call to run.
     */
    private final String url;

    ParseOAuthProviderUtils$1(final String _url) {
        this.url = _url;
    }

    @Override
    public void run() {
        new GoogleServiceEx(null).createShortUrl(this.url,
                new ParseOAuthProviderUtils$1$1(this));
    }
}
