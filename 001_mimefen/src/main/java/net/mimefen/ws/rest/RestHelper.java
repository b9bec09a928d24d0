/*
 * Builds values for HTTP response headers: a date in the RFC 1123 style, in GMT and English,
 * shifted by a millisecond offset, and Cache-Control settings for responses that either use a
 * modified date or must not be cached.
 */
package net.mimefen.ws.rest;

import jakarta.ws.rs.core.CacheControl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

public class RestHelper {

    private static final String RFC1123_DATE_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final TimeZone timeZoneGMT = TimeZone.getTimeZone("GMT");

    public static String getHttpHeaderDate(int offset) {
        return getHttpHeaderDate(null, offset);
    }

    /**
     * The offset is in milliseconds; for example, 3600000 gives the time one hour later. When a
     * Date is passed in, setTime changes that same object. A formatter is made per call because
     * SimpleDateFormat is not thread-safe.
     */
    public static String getHttpHeaderDate(@Nullable Date date, int offset) {
        Date currentDate = date == null ? new Date() : date;

        if (offset != 0) {
            currentDate.setTime(currentDate.getTime() + offset);
        }

        SimpleDateFormat httpHeaderDateFormat = new SimpleDateFormat(RFC1123_DATE_FORMAT_PATTERN, Locale.US);
        httpHeaderDateFormat.setTimeZone(timeZoneGMT);
        return httpHeaderDateFormat.format(currentDate);
    }

    /**
     * With a modified date, the response is private and must be revalidated. Otherwise nothing may
     * be stored or reused.
     */
    public static CacheControl getCacheControl(boolean useModifiedDate) {
        CacheControl cacheControl = new CacheControl();

        if (useModifiedDate) {
            cacheControl.setMustRevalidate(true);
            cacheControl.setPrivate(true);
        } else {
            cacheControl.setNoCache(true);
            cacheControl.setNoStore(true);
            cacheControl.setMaxAge(0);
            cacheControl.setProxyRevalidate(true);
        }
        return cacheControl;
    }
}
