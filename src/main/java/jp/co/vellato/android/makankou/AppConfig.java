package jp.co.vellato.android.makankou;

/**
 * Build-wide settings.
 */
public class AppConfig {
    /**
     * true: debug logs are written (Logger.logDebug) and unpublished notices are listed too.
     */
    public static final boolean DEBUG = false;

    /**
     * The Parse server that MakankouApplication initializes Parse with. The system property
     * "makankou.parse.server" overrides the default, which points at this machine.
     */
    public static String getParseServerUrl() {
        return System.getProperty("makankou.parse.server", "http://127.0.0.1:1337/parse/");
    }
}
