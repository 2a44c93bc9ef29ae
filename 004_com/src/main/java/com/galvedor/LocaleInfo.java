/*
 * Bundles the formatting objects for one locale (collator, decimal symbols, number, integer,
 * percent and currency formats, a word-based period formatter) with per-instance time-zone state
 * that feeds localized date-time formatters. The static factories build one instance per key in a
 * shared cache under a lock and hand out clones. The clones share the format objects, which the
 * create methods clone before returning, but each clone gets its own zone fields and formatter
 * slots. getCurrent looks for the locale of the client session, then of the app session, then
 * falls back to a static instance that only designer run mode may replace. initializeTimeZone sets
 * the zone and drops stale formatters; without it the zone getters fall back lazily to system
 * defaults.
 */
package com.galvedor;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;

import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

public class LocaleInfo implements Cloneable {

  /**
   * Compared with each locale's language in the constructor to decide defaultEnglish.
   */
  final private static String ENGLISH_LANGUAGE = Locale.ENGLISH.getLanguage(); 

  /**
   * Holds the master instances, which are never handed out directly by the factories that use it.
   * Its keys come in three forms: a language tag, Locale.toString(), or language, country and
   * variant joined by tabs. Every access synchronizes on the map itself.
   */
  private static final HashMap<String, LocaleInfo> localeCache = new HashMap<String, LocaleInfo>();

  public static final LocaleInfo ENGLISH_LOCALEINFO;  
  public static final LocaleInfo DEFAULT_LOCALEINFO;  
  static {
    // Runs after localeCache is initialized, which the factory needs. Both constants hold clones
    // of cached masters.
    ENGLISH_LOCALEINFO = getLocaleInfo(Locale.ENGLISH);  
    DEFAULT_LOCALEINFO = getLocaleInfo(Locale.getDefault());  
  }
  /**
   * Must stay below the static block, or it would copy DEFAULT_LOCALEINFO while that is still
   * null.
   */
  private static LocaleInfo currentLocaleInfo = DEFAULT_LOCALEINFO;

  public static LocaleInfo getLocaleInfo(String languageTag) {
    LocaleInfo localeInfo;
    synchronized (localeCache) {
      localeInfo = localeCache.get(languageTag);
      if (localeInfo == null) {
        localeInfo = new LocaleInfo(Locale.forLanguageTag(languageTag), false);
        localeCache.put(languageTag, localeInfo);
      }
    }
    // Cloning keeps a caller's later initializeTimeZone call from changing the cached master or
    // other callers' copies.
    return localeInfo.clone();
  }

  public static LocaleInfo getLocaleInfo(Locale locale) {
    final String identifier = locale.toString();
    LocaleInfo localeInfo;
    synchronized (localeCache) {
      localeInfo = localeCache.get(identifier);
      if (localeInfo == null) {
        localeInfo = new LocaleInfo(locale, false);
        localeCache.put(identifier, localeInfo);
      }
    }
    return localeInfo.clone();
  }

  /**
   * A null country takes the default locale's country, and any country that is not two characters
   * becomes "__". For example, ("X", null, null) yields the key "\t__\t".
   */
  public static LocaleInfo getLocaleInfo(String country, String language, String variant) {
    if (language == null)
      language = "";
    if (country == null)
      country = DEFAULT_LOCALEINFO.locale.getCountry();
    if (country == null || country.length() != 2)
      country = "__";
    if (variant == null)
      variant = "";
    final String identifier = language + '\t' + country + '\t' + variant;
    // That all-empty key returns the shared currentLocaleInfo itself, not a clone, so zone changes
    // on it are seen by every holder.
    if (identifier.equals("\t__\t"))
      return currentLocaleInfo;
    LocaleInfo localeInfo;
    synchronized (localeCache) {
      localeInfo = localeCache.get(identifier);
      if (localeInfo == null) {
        localeInfo = new LocaleInfo(language, country, variant);
        localeCache.put(identifier, localeInfo);
      }
    }
    return localeInfo.clone();
  }

  /**
   * Throws NullPointerException for null and IllegalStateException outside designer run mode.
   */
  public static void setCurrent(LocaleInfo localeInfo) {
    if (localeInfo == null)
      throw new NullPointerException("localeInfo is null");
    if (!RunMode.isDesignerRunMode())
      throw new IllegalStateException("Not Designer");
    currentLocaleInfo = localeInfo;
  }

  public static LocaleInfo getNonNull(LocaleInfo localeInfo, boolean logFailure) {
    return localeInfo != null ? localeInfo : getCurrent(logFailure);
  }

  /**
   * A client session wins over an app session. Only when neither exists is the static fallback
   * returned, and then a warning with a stack trace is logged if asked for.
   */
  public static LocaleInfo getCurrent(boolean logFailure) {
    final IClientSessionGyro clientSession = IClientSessionGyro.getSessionInstance();
    if (clientSession != null)
      return clientSession.getEnvironment().getLocale();
    final IAppSessionGyro currentSession = IAppSessionGyro.getSessionInstance();
    if (currentSession != null)
      return currentSession.getEnvironment().getLocale();
    else if (logFailure)
      ILog.WARNING(LocaleInfo.class, "Default locale information used, failed locating client session information", new Exception("Stack-Trace"));
    return currentLocaleInfo;
  }
  
  // - - - - -

  private LocaleInfo(String language, String country, String variant) {
    this(Locale.of(language, country, variant), false);
  }

  /**
   * The shown callers always pass false for forceEnglishLanguage.
   */
  private LocaleInfo(Locale initialLocale, boolean forceEnglishLanguage) {
    locale = initialLocale;
    collator = Collator.getInstance(locale);
    String languageCode = locale.getLanguage();
    if (forceEnglishLanguage || ENGLISH_LANGUAGE.equals(languageCode))
      defaultEnglish = true;
    else
      defaultEnglish = false;
    // Country and variant are appended only for a real two-letter country. For example,
    // de/AT/POSIX gives "de-AT-POSIX", while a locale with only a language or with country "__"
    // gives just "de".
    String country = locale.getCountry();
    if (!country.isEmpty() && country.length() == 2 && !country.equals("__")) {
      languageCode += '-' + country;
      String variant = locale.getVariant();
      if (!variant.isEmpty())
        languageCode += '-' + variant;
    }
    this.languageCode = languageCode;
    decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
    final Currency cur;
    // Currency.getInstance throws for a locale without a supported country, such as plain English.
    // The catch then builds the same formats around EUR.
    try {
      cur = Currency.getInstance(locale);
    } catch (Exception e) {
      currency = Currency.getInstance("EUR");
      // The no-argument DecimalFormat takes its pattern from the default locale. Only its symbols
      // are switched to this locale's.
      decimalFormat = new DecimalFormat();
      decimalFormat.setCurrency(currency);
      decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
      integerFormat = NumberFormat.getIntegerInstance(locale);
      integerFormat.setCurrency(currency);
      percentFormat = NumberFormat.getPercentInstance(locale);
      currencyFormat = NumberFormat.getCurrencyInstance(locale);
      // getCurrency() already sees the field assigned a few lines above.
      currencyFormat.setCurrency(getCurrency());
      periodFormatter = PeriodFormat.wordBased(locale);
      return;
    }
    currency = cur;
    decimalFormat = new DecimalFormat();
    decimalFormat.setCurrency(cur);
    decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
    integerFormat = NumberFormat.getIntegerInstance(locale);
    integerFormat.setCurrency(cur);
    percentFormat = NumberFormat.getPercentInstance(locale);
    currencyFormat = NumberFormat.getCurrencyInstance(locale);
    currencyFormat.setCurrency(getCurrency());
    periodFormatter = PeriodFormat.wordBased(locale);
  }
  
  /**
   * super.clone() is shallow. Without the fresh array, all clones would share one formatter cache,
   * and a formatter built for one clone's zone would leak into the others. The nulled zone fields
   * make each clone start from the system defaults.
   */
  @Override
  public LocaleInfo clone() {
    try {
      final LocaleInfo localeInfo = (LocaleInfo)super.clone();
      localeInfo.zoneOffset = null;
      localeInfo.zoneId = null;
      localeInfo.timeZone = null;
      localeInfo.dateTimeFormatters = new DateTimeFormatter[FormatStyle.values().length];
      return localeInfo;
    } catch (CloneNotSupportedException e) {
      throw new InternalError("Shouldn't be", e);
    }
  }
  
  // - - - - -

  private final DecimalFormat decimalFormat;
  
  private final NumberFormat integerFormat;
  
  private final NumberFormat percentFormat;

  private final NumberFormat currencyFormat;

  private final DecimalFormatSymbols decimalFormatSymbols;

  private final Locale locale;

  private final Currency currency;
  
  private final PeriodFormatter periodFormatter;
  
  /**
   * Holds one slot per FormatStyle ordinal, filled on first use. Each formatter carries the zone
   * that was current when it was built.
   */
  private DateTimeFormatter[] dateTimeFormatters = new DateTimeFormatter[FormatStyle.values().length];

  private final Collator collator;
  
  public Locale getLocale() {
    return locale;
  }
  
  public Collator getCollator() {
    return collator;
  }

  private final boolean defaultEnglish;

  public boolean isDefaultEnglish() {
    return defaultEnglish;
  }

  private final String languageCode;
  
  public String getLanguageCode() {
    return languageCode;
  }

  public Currency getCurrency() {
    return currency;
  }

  public NumberFormat createNumberFormat() {
    return NumberFormat.getNumberInstance(locale);
  }

  public DecimalFormatSymbols getDecimalFormatSymbols() {
    return decimalFormatSymbols;
  }

  /**
   * These return clones because the format objects are mutable and held by every clone of this
   * instance. A caller may then change its copy, as formatTemperature does.
   */
  public DecimalFormat createDecimalFormat() {
    return (DecimalFormat)decimalFormat.clone();
  }

  public NumberFormat createIntegerFormat() {
    return (NumberFormat)integerFormat.clone();
  }

  public NumberFormat createPercentFormat() {
    return (NumberFormat)percentFormat.clone();
  }

  public NumberFormat createCurrencyFormat() {
    return (NumberFormat)currencyFormat.clone();
  }

  /**
   * Reads getZoneId(), which may lazily fix the zone to the system default for this instance.
   */
  public DateTimeFormatter getDateTimeFormatter(FormatStyle style) {
    final int i = style.ordinal();
    DateTimeFormatter formatter = dateTimeFormatters[i];
    if (formatter == null)
      formatter = dateTimeFormatters[i] = DateTimeFormatter.ofLocalizedDateTime(style).withLocale(locale).withZone(getZoneId());
    return formatter;
  }
  
  /**
   * Builds a new formatter on each call with no zone attached, so it is not cached.
   */
  public DateTimeFormatter getDateTimeFormatter(String pattern) {
    return DateTimeFormatter.ofPattern(pattern, locale);
  }

  public PeriodFormatter getPeriodFormatter() {
    return periodFormatter;
  }

  // - - - - - Times

  public int initializeTimeZone(int minutesOffset, String zoneTableName) {
    // Returns -1 and keeps the old state when the offset is outside ±1080 minutes (±18 h). It
    // returns 0 when zoneTableName is a known zone ID, and 1 when it falls back to a fixed offset.
    // For example, (60, "Europe/Paris") gives 0, while (60, "") gives GMT+01:00 and 1.
    final ZoneOffset newOffset;
    try {
      newOffset = ZoneOffset.ofTotalSeconds(minutesOffset * 60);
    } catch (DateTimeException e) {
      ILog.WARNING(getClass(), "Zone offset "+minutesOffset+" minutes is out of range");
      return -1;
    }
    ZoneId newId;
    int rc;
    if (zoneTableName != null && !zoneTableName.isEmpty()) {
      try {
        newId = ZoneId.of(zoneTableName);
        rc = 0;
      } catch (DateTimeException e) {
        // These two names still fall back to the offset, only without a warning.
        if (!zoneTableName.equals("GMT+0100 (Romance Standard Time)") && !zoneTableName.equals("GMT+0200 (Romance Daylight Time)")) {
          ILog.WARNING(getClass(), "Failed fetching Zone ID \"" + zoneTableName + "\" from the Time Zone Database (TZDB): " + e.getMessage());
        }
        // For example, an offset of 60 minutes gives the ID "GMT+01:00".
        newId = ZoneId.ofOffset("GMT", newOffset);
        rc = 1;
      }
    } else {
      newId = ZoneId.ofOffset("GMT", newOffset);
      rc = 1;
    }
    final TimeZone timeZone = TimeZone.getTimeZone(newId);
    // cached formatters carry the old zone, drop them when the zone changed
    if (!newOffset.equals(zoneOffset) || !newId.equals(zoneId)) {
      int i = dateTimeFormatters.length;
      while(--i >= 0) {
        dateTimeFormatters[i] = null;
      }
    }
    // The offset is stored as passed even when a named zone was resolved, so getZoneOffset then
    // reports the caller's offset rather than one derived from the zone.
    zoneOffset = newOffset;
    zoneId = newId;
    this.timeZone = timeZone;
    return rc;
  }

  private ZoneId zoneId;

  private TimeZone timeZone;

  public TimeZone getTimeZone() {
    // This is set lazily and separately from zoneId, so before initializeTimeZone the two come
    // from independent system defaults.
    return timeZone != null ? timeZone : (timeZone = TimeZone.getDefault());
  }

  public ZoneId getZoneId() {
    return zoneId != null ? zoneId : (zoneId = ZoneId.systemDefault());
  }

  private ZoneOffset zoneOffset;

  /**
   * The fallback is built from the system default zone, not from this instance's zoneId. A
   * fixed-offset default is used directly. Otherwise the raw offset, which leaves out daylight
   * saving, is converted from milliseconds: 3600000 becomes 3600 seconds, i.e. +01:00.
   */
  public ZoneOffset getZoneOffset() {
    if (zoneOffset == null) {
      final ZoneId x = ZoneId.systemDefault().normalized();
      zoneOffset = x instanceof ZoneOffset ? (ZoneOffset)x : ZoneOffset.ofTotalSeconds(getTimeZone().getRawOffset() / 1000);
    }
    return zoneOffset;
  }

  // - - - - - Temperature

  public String formatTemperature(double temperature, int fractionDigits, TemperatureUnit unit) {
    // With no fraction digits the value is rounded half up first, so 21.5 becomes 22 before
    // formatting.
    if (fractionDigits <= 0)
      return createDecimalFormat().format(Math.round(temperature)) + unit.suffix;
    final DecimalFormat format = createDecimalFormat();
    // Setting the same minimum and maximum fixes the number of digits: 21.5 with 2 digits gives
    // "21.50" in this locale's symbols, and 0.25 with 1 digit gives "0.2" (HALF_EVEN) rather than
    // ".2".
    format.setMinimumIntegerDigits(1);
    format.setMaximumFractionDigits(fractionDigits);
    format.setMinimumFractionDigits(fractionDigits);
    return format.format(temperature) + unit.suffix;
  }

  public String formatTemperature(float temperature, int fractionDigits, TemperatureUnit unit) {
    if (fractionDigits <= 0)
      return createDecimalFormat().format(Math.round(temperature)) + unit.suffix;
    final DecimalFormat format = createDecimalFormat();
    format.setMinimumIntegerDigits(1);
    format.setMaximumFractionDigits(fractionDigits);
    format.setMinimumFractionDigits(fractionDigits);
    return format.format(temperature) + unit.suffix;
  }

}
