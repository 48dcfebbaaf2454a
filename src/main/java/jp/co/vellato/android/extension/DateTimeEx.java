package jp.co.vellato.android.extension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeEx {
    /**
     * The present local date and time in the given SimpleDateFormat pattern, e.g.
     * "yyyyMMddHHmmss" gives "20240131235959".
     */
    public static String getPresentDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
