/*
 * Formats dates in three HTTP date styles, RFC 1123, asctime and RFC 850, with English names and
 * GMT. The static initializer builds one formatter per style once. Each public method only formats
 * a given Date and is static synchronized.
 */
package com.belbelio.libs.webdav.server;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WebDavUtils {

    /**
     * SimpleDateFormat is not thread-safe, so the methods that use these shared instances are
     * synchronized.
     */
    private static final DateFormat rfc1123Formatter;
    private static final DateFormat asctimeFormatter;
    private static final DateFormat rfc850Formatter;

    static {
        // US symbols keep day and month names in English whatever the default locale is, as HTTP
        // dates need.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.US);
        TimeZone gmt = TimeZone.getTimeZone("GMT");

        // With the zone set to GMT, the zz pattern makes the output end in GMT.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zz");
        f.setDateFormatSymbols(symbols);
        f.setTimeZone(gmt);
        rfc1123Formatter = f;

        f = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
        f.setDateFormatSymbols(symbols);
        f.setTimeZone(gmt);
        asctimeFormatter = f;

        // RFC 850 style uses the full weekday name (EEEE) and a two-digit year (yy).
        f = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss z");
        f.setDateFormatSymbols(symbols);
        f.setTimeZone(gmt);
        rfc850Formatter = f;
    }

    /**
     * Static synchronized methods all lock the class object, so a call to one format method also
     * waits on the other two.
     */
    public static synchronized String rfc1123Format(Date date) {
        return rfc1123Formatter.format(date);
    }

    public static synchronized String asctimeFormat(Date date) {
        return asctimeFormatter.format(date);
    }

    public static synchronized String rfc850Format(Date date) {
        return rfc850Formatter.format(date);
    }

}
