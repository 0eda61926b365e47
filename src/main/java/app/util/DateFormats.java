package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A new formatter on each call, since SimpleDateFormat is not thread safe.
 */
public class DateFormats {

    /**
     * "yyyyMMddHHmmss" in the device time zone.
     */
    public static String formatCompact(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY).format(date);
    }

    /**
     * The day, e.g. "lunedì 3 marzo 2025", in the device time zone.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("EEEE d MMMM yyyy", Locale.ITALY).format(date);
    }

    /**
     * Date and time in the device time zone when local is set, otherwise in UTC with " UTC" after
     * it.
     */
    public static String formatDateTime(Date date, boolean local) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);
        if (local) {
            return format.format(date);
        }
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date) + " UTC";
    }
}
