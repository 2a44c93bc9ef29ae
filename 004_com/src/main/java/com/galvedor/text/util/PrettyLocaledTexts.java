package com.galvedor.text.util;

import com.galvedor.LocaleInfo;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.LocaleString;

import java.util.HashMap;

/**
 * This class generates pretty locale dependent texts for distances and times.
 */
public class PrettyLocaledTexts
{
/**
 * The default {@link PrettyLocaledTexts} instance for the {@link LocaleInfo#DEFAULT_LOCALEINFO}.
 */
private static PrettyLocaledTexts defaultInstance;

/**
 * Unit dependent strings: TIME/DISTANCE, format, unit string index.
 */
private static final LocaleString [] [] [] unitStrings =
  {
  { // TIME:
    { // Short:
    // now  Second  Seconds  Second_1  <1minute  Minute  Minutes  Minute_1  <1hour  Hour  Hours  Hour_1  <1day
    // Day  Days  Day_1  <1week  Week  Weeks  Week_1  <1year  Year  Years
    LocaleString.Time_short_now, LocaleString.Time_short_Second, LocaleString.Time_short_Seconds, null, LocaleString.Time_short_less_than_1_minute, LocaleString.Time_short_Minute, LocaleString.Time_short_Minutes, null,
    LocaleString.Time_short_less_than_1_hour, LocaleString.Time_short_Hour, LocaleString.Time_short_Hours, null, LocaleString.Time_short_less_than_1_day, LocaleString.Time_short_Day, LocaleString.Time_short_Days, null,
    LocaleString.Time_short_less_than_1_week, LocaleString.Time_short_Week, LocaleString.Time_short_Weeks, null, LocaleString.Time_short_less_than_1_year, LocaleString.Time_short_Year, LocaleString.Time_short_Years},
    { // Medium:
    // now  Second  Seconds  Second_1  <1minute  Minute  Minutes  Minute_1  <1hour  Hour  Hours  Hour_1  <1day
    // Day  Days  Day_1  <1week  Week  Weeks  Week_1  <1year  Year  Years
    LocaleString.Time_medium_now, LocaleString.Time_medium_Second, LocaleString.Time_medium_Seconds, null, LocaleString.Time_medium_less_than_1_minute, LocaleString.Time_medium_Minute, LocaleString.Time_medium_Minutes, null,
    LocaleString.Time_medium_less_than_1_hour, LocaleString.Time_medium_Hour, LocaleString.Time_medium_Hours, null, LocaleString.Time_medium_less_than_1_day, LocaleString.Time_medium_Day, LocaleString.Time_medium_Days, null,
    LocaleString.Time_medium_less_than_1_week, LocaleString.Time_medium_Week, LocaleString.Time_medium_Weeks, null, LocaleString.Time_medium_less_than_1_year, LocaleString.Time_medium_Year, LocaleString.Time_medium_Years},
    { // Long:
    // now  Second  Seconds  Second_1  <1minute  Minute  Minutes  Minute_1  <1hour  Hour  Hours  Hour_1  <1day
    // Day  Days  Day_1  <1week  Week  Weeks  Week_1  <1year  Year  Years  Year_1
    LocaleString.Time_long_now, LocaleString.Time_long_Second, LocaleString.Time_long_Seconds, LocaleString.Time_long_Second_1, LocaleString.Time_long_less_than_1_minute, LocaleString.Time_long_Minute, LocaleString.Time_long_Minutes, LocaleString.Time_long_Minute_1,
    LocaleString.Time_long_less_than_1_hour, LocaleString.Time_long_Hour, LocaleString.Time_long_Hours, LocaleString.Time_long_Hour_1, LocaleString.Time_long_less_than_1_day, LocaleString.Time_long_Day, LocaleString.Time_long_Days, LocaleString.Time_long_Day_1,
    LocaleString.Time_long_less_than_1_week, LocaleString.Time_long_Week, LocaleString.Time_long_Weeks, LocaleString.Time_long_Week_1, LocaleString.Time_long_less_than_1_year, LocaleString.Time_long_Year, LocaleString.Time_long_Years, LocaleString.Time_long_Year_1}
  },
  { // DISTANCE:
    { // Short:
    // near  Meter  Meters  Meter_1  <1kilometer  Kilometer  Kilometers  Kilometer_1
    LocaleString.Distance_short_near, LocaleString.Distance_short_meter, LocaleString.Distance_short_meters, null, LocaleString.Distance_short_less_than_1_kilometer, LocaleString.Distance_short_kilometer, LocaleString.Distance_short_kilometers, null},
    { // Long:
    // near  Meter  Meters  Meter_1  <1kilometer  Kilometer  Kilometers  Kilometer_1
    LocaleString.Distance_long_near, LocaleString.Distance_long_meter, LocaleString.Distance_long_meters, LocaleString.Distance_long_meter_1, LocaleString.Distance_long_less_than_1_kilometer, LocaleString.Distance_long_kilometer, LocaleString.Distance_long_kilometers, LocaleString.Distance_long_kilometer_1}
  },
  };

/**
 * The locale dependent source of the translations.
 */
private final ILocaleString localeSource;

/**
 * The locale dependent decimal separator.
 */
private final char decimalSeparator;

/**
 * The cache with unit strings: Cache key --> string []
 */
private final HashMap<String, String []>cache=new HashMap<>();


// CONSTRUCTORS ---------------------------------------------------------------------------------------------------------------


/**
 * Returns the default {@link PrettyLocaledTexts} instance for the {@link LocaleInfo#DEFAULT_LOCALEINFO}.
 *
 * @return The default {@link PrettyLocaledTexts} instance for the {@link LocaleInfo#DEFAULT_LOCALEINFO}.
 */
public static PrettyLocaledTexts getDefault()
  {
  // The default instance has no source, so it always uses fallback strings.
  if ( defaultInstance==null )
    defaultInstance=new PrettyLocaledTexts(null);

  return defaultInstance;
  }

/**
 * Constructor.
 *
 * @param localeString  Locale dependent translation source, null if fallback strings must be used.
 */
public PrettyLocaledTexts(ILocaleString localeString)
  {
  this.localeSource=localeString;
  // The separator follows the source's locale, or the default locale when no source is given.
  this.decimalSeparator=(localeString!=null? localeString.getLocale(): LocaleInfo.DEFAULT_LOCALEINFO).getDecimalFormatSymbols().getDecimalSeparator();
  }


// HELPERS --------------------------------------------------------------------------------------------------------------------


/**
 * Loads and caches the locale dependent unit strings of a time/distance.
 *
 * @param portion    0/1: TIME/DISTANCE portion.
 * @param precision  Index of the format table within the portion.
 *
 * @return  The corresponding unit strings.
 */
private String [] loadStrings(int portion, int precision)
  {
  // The key joins the portion and the table index, e.g. "0-2" for the long time table.
  String key=portion+"-"+precision;
  String [] units=cache.get(key);

  if ( units==null )
    {
    LocaleString [] list=unitStrings[portion][precision];

    units=new String[list.length];

    // Null slots in the table stay null in the result.
    for ( int ii=units.length; --ii>=0; )
      if ( list[ii]!=null )
        {
        if ( localeSource==null )
          units[ii]=list[ii].fallback;
        else
          {
          KString ks=localeSource.getLocaleKString(list[ii].id,true);

          // A missing translation falls back for that entry only, so one result can mix translated
          // and fallback strings.
          units[ii]=ks!=null? ks.getPLAINString(null): list[ii].fallback;
          }
        }

    synchronized ( cache )
      {
      cache.put(key,units);
      }
    }

  return units;
  }


/**
 * Decrorates a duration/time in seconds with localized texts, having a scaled count followed by unit texts.
 *
 * @param duration  The duration/time in seconds. The sign is ignored.
 * @param peak      Threshold for near duration/time (incl.).<br>e.g. 5 means that durations of
 *                  5 or less seconds are instead pretty texts.
 * @param precision Precision (0-5) of pretty unit of duration/time (10 secs, 10 mins, 3 hours, 9 days, 3 weeks or 2 years);
 *                  0=secs, 1=mins, 2=hours, 3=days, 4=weeks, 5=years).
 * @param format    0/1/2/3: SHORT/MEDIUM/LONG/LONG2 format.
 *
 * @return The decorated duration/time in seconds, e.g. "10 secs" or "3 hours".
 */
public String decorateDuration(long duration, long peak, int precision, int format)
  {
  if ( precision<0 || precision>5 )
    throw new IllegalArgumentException("Illegal precision (0-5): "+precision);

  if ( format<0 || format>3 )
    throw new IllegalArgumentException("Illegal form (0-3): "+format);

  // Get the units.
  String [] units=loadStrings(0,Math.min(format,2));

  // Scale time/duration.
  duration=Math.abs(duration);

  // Peak is inclusive: a duration equal to peak still gives units[0].
  if ( duration<=peak )
    return units[0];

  // A year is taken as 365 days (31536000 s) and a week as 604800 s.
  int iUnit = duration>=31536000? 5: (duration>=604800? 4: (duration>=86400? 3: (duration>=3600? 2: (duration>=60? 1: 0))));

  // Precision caps the unit, so large durations are shown in a smaller unit rather than a larger
  // one.
  iUnit=Math.min(precision,iUnit);

  long iScaler = iUnit==0? 1: (iUnit==1? 60: (iUnit==2? 3600: (iUnit==3? 86400: (iUnit==4? 604800: (iUnit==5? 31536000: -1)))));
  long iScaledDuration = duration/iScaler;

  // Each unit owns four entries at 4*iUnit: +0 "less than one" (now for seconds), +1 singular, +2
  // plural and +3 the LONG2 singular. For example, 7500 s at precision 5 is unit 2, and 7500/3600
  // = 2 gives "2 " + Hours; at precision 1 it gives "125 " + Minutes. A count of 0 occurs only for
  // duration 0 with a negative peak.
  return iScaledDuration==0? units[4*iUnit+0]: (iScaledDuration!=1? iScaledDuration+" "+units[4*iUnit+2]: format==3? units[4*iUnit+3]: iScaledDuration+" "+units[4*iUnit+1]);
  }

/**
 * Decrorates a distance in meters with localized texts, having a scaled count followed by unit texts.
 *
 * @param distance  The distance in meters. The sign is ignored.
 * @param peak      Peak for near distance (incl.).<br>e.g. 5 means that distance of
 *                  5 or less meters are instead pretty text.
 * @param precision Precision (0-1) of pretty unit of distance (53m, or 2.5 kilometers).
 * @param format    0/1/2: SHORT/LONG/LONG2 format.
 *
 * @return The decorated distance in meters, e.g. "26 meters" or "2.5 kilometers".
 */
public String decorateDistance(long distance, long peak, int precision, int format)
  {
  if ( precision<0 || precision>1 )
    throw new IllegalArgumentException("Illegal precision (0-1): "+precision);

  if ( format<0 || format>2 )
    throw new IllegalArgumentException("Illegal form (0-2): "+format);

  // Get the units.
  String [] units=loadStrings(1,Math.min(format,1));

  // Scale distance.
  distance=Math.abs(distance);

  if ( distance<=peak )
    return units[0];

  // Precision 0 gives meters below 1 km; 1 m uses the singular, or the "_1" entry in LONG2.
  if ( distance<1000 && precision==0 )
    return distance==1? (format==2? units[3]: "1 "+units[1]): distance+" "+units[2];

  long iKilometers=distance/1000;

  // With precision 1, every distance above peak and below 1 km gives the single "less than 1
  // kilometer" text.
  if ( iKilometers==0 && precision==1 )
    return units[4];

  // Hundreds of meters become one decimal digit, truncated: 2567 m is 2 km and 5, shown as "2" +
  // separator + "5". A remainder under 100 m shows only whole kilometers, so 1050 m is the
  // singular "1 kilometer".
  long iMeters=(distance-(iKilometers*1000))/100;

  return iMeters==0 && iKilometers==1? (format==2? units[7]: "1 "+units[5]):  // Exactly 1 kilometer.
    new StringBuilder().append(iKilometers).
                        append(iMeters>0? decimalSeparator: "").
                        append(iMeters>0? iMeters: "").
                        append(' ').
                        append(units[6]).toString();
  }


}
