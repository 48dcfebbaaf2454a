package jp.co.vellato.android.parseutil;

import jp.co.vellato.android.extension.Logger;

class ParseOAuthProviderUtils$1$1$1 implements Runnable {
    final ParseOAuthProviderUtils$1$1 outer;
    private final String shortUrl;

    ParseOAuthProviderUtils$1$1$1(final ParseOAuthProviderUtils$1$1 _outer, final String _shortUrl) {
        this.outer = _outer;
        this.shortUrl = _shortUrl;
    }

    @Override
    public void run() {
        // Nothing in the app uses the short URL further; it is only logged.
        Logger.d("short url: " + this.shortUrl);
    }
}
