package com.galvedor;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates as in HTTP headers (<code>Last-Modified</code>, <code>Expires</code>...).
 */
public class RFCDate {

  /** RFC 1123 date format with a two-digit day in UTC (the HTTP "IMF-fixdate" of RFC 9110). */
  private static final DateTimeFormatter FORMATTER =
      DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

  protected RFCDate() {
  }

  /**
   * Formats a date in UTC as an RFC 1123 date, e.g. <code>Sun, 06 Nov 1994 08:49:37 GMT</code>.
   * @param date the date
   * @return the date text
   */
  public static String getCurrentUTC(Date date) {
    return FORMATTER.format(date.toInstant());
  }
}
