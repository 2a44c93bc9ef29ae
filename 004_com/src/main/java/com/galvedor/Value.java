/*
 * Wraps a Java value object together with a Type tag, so that strings, numbers, java.time
 * temporals, XML calendars and durations, and byte arrays can be created, converted, compared,
 * formatted, parsed and written to or read from DOM element attributes. Each Type constant owns a
 * handler (its IValueObject) that does the real parse, convert, format and save work, a Category
 * with display patterns and help text, and the SQL type codes that map to it; most Value methods
 * pick the handler through the type field and delegate to it. Class initialization builds shared
 * lookup tables: the SQL name map from a flat array, the SQL-code-to-Type map and valid class
 * names filled by the Type constructors, and the convertibility lists set in Type's static block.
 * Both fields of a Value are final, equality compares type and value, and the toXxx accessors
 * return null on a null value or a failed conversion instead of throwing.
 */
package com.galvedor;

import com.galvedor.text.KString;
import com.galvedor.value.BigDecimalValue;
import com.galvedor.value.BigIntegerValue;
import com.galvedor.value.BinaryValue;
import com.galvedor.value.BooleanValue;
import com.galvedor.value.ByteValue;
import com.galvedor.value.DoubleValue;
import com.galvedor.value.DurationValue;
import com.galvedor.value.FloatValue;
import com.galvedor.value.IValueObject;
import com.galvedor.value.ImmutableXMLGregorianCalendar;
import com.galvedor.value.IntegerValue;
import com.galvedor.value.KStringValue;
import com.galvedor.value.LocalDateTimeValue;
import com.galvedor.value.LocalDateValue;
import com.galvedor.value.LocalTimeValue;
import com.galvedor.value.LongValue;
import com.galvedor.value.MonthDayValue;
import com.galvedor.value.OffsetDateTimeValue;
import com.galvedor.value.OffsetTimeValue;
import com.galvedor.value.PeriodValue;
import com.galvedor.value.ShortValue;
import com.galvedor.value.StringValue;
import com.galvedor.value.XMLDurationValue;
import com.galvedor.value.XMLGregorianCalendarValue;
import com.galvedor.value.YearMonthValue;
import com.galvedor.value.YearValue;
import com.galvedor.value.ZonedDateTimeValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;

/** Represents a value object together with its value type.
 */
public final class Value implements Cloneable {
    /**
     * Help entries shared by the Time, Date, DateTime, Year, YearMonth and MonthDay categories as
     * their prompts. The first entry starts with a NUL character and holds HTML help text; each
     * later entry pairs a pattern token with a description after a tab, and entries that are a
     * lone "-" sit between groups of tokens.
     */
    private static final String  dateTimePattern[] = {
        "\0<p style='width:700;'><b>Text</b>: The text style is determined based on the number of pattern letters used. Less than 4 pattern letters will use the short form. Exactly 4 pattern letters will use the full form. Exactly 5 pattern letters will use the narrow form. Pattern letters 'L', 'c', and 'q' specify the stand-alone form of the text styles.<p><b>Number</b>: If the count of letters is one, then the value is output using the minimum number of digits and without padding. Otherwise, the count of digits is used as the width of the output field, with the value zero-padded as necessary. The following pattern letters have constraints on the count of letters. Only one letter of 'c' and 'F' can be specified. Up to two letters of 'd', 'H', 'h', 'K', 'k', 'm', and 's' can be specified. Up to three letters of 'D' can be specified.<p><b>Number/Text</b>: If the count of pattern letters is 3 or greater, use the Text rules above. Otherwise use the Number rules above.<p><b>Fraction</b>: Outputs the nano-of-second field as a fraction-of-second. The nano-of-second value has nine digits, thus the count of pattern letters is from 1 to 9. If it is less than 9, then the nano-of-second value is truncated, with only the most significant digits being output.<p><b>Year</b>: The count of letters determines the minimum field width below which padding is used. If the count of letters is two, then a reduced two digit form is used. For printing, this outputs the rightmost two digits. For parsing, this will parse using the base value of 2000, resulting in a year within the range 2000 to 2099 inclusive. If the count of letters is less than four (but not two), then the sign is only output for negative years as per SignStyle.NORMAL. Otherwise, the sign is output if the pad width is exceeded, as per SignStyle.EXCEEDS_PAD.<p><b>ZoneId</b>: This outputs the time-zone ID, such as 'Europe/Paris'. If the count of letters is two, then the time-zone ID is output. Any other count of letters throws IllegalArgumentException.<p><b>Zone names</b>: This outputs the display name of the time-zone ID. If the count of letters is one, two or three, then the short name is output. If the count of letters is four, then the full name is output. Five or more letters throws IllegalArgumentException.<p><b>Offset X and x</b>: This formats the offset based on the number of pattern letters. One letter outputs just the hour, such as '+01', unless the minute is non-zero in which case the minute is also output, such as '+0130'. Two letters outputs the hour and minute, without a colon, such as '+0130'. Three letters outputs the hour and minute, with a colon, such as '+01:30'. Four letters outputs the hour and minute and optional second, without a colon, such as '+013015'. Five letters outputs the hour and minute and optional second, with a colon, such as '+01:30:15'. Six or more letters throws IllegalArgumentException. Pattern letter 'X' (upper case) will output 'Z' when the offset to be output would be zero, whereas pattern letter 'x' (lower case) will output '+00', '+0000', or '+00:00'.<p><b>Offset O</b>: This formats the localized offset based on the number of pattern letters. One letter outputs the short form of the localized offset, which is localized offset text, such as 'GMT', with hour without leading zero, optional 2-digit minute and second if non-zero, and colon, for example 'GMT+8'. Four letters outputs the full form, which is localized offset text, such as 'GMT, with 2-digit hour and minute field, optional second field if non-zero, and colon, for example 'GMT+08:00'. Any other count of letters throws IllegalArgumentException.<p><b>Offset Z</b>: This formats the offset based on the number of pattern letters. One, two or three letters outputs the hour and minute, without a colon, such as '+0130'. The output will be '+0000' when the offset is zero. Four letters outputs the full form of localized offset, equivalent to four letters of Offset-O. The output will be the corresponding localized offset text if the offset is zero. Five letters outputs the hour, minute, with optional second if non-zero, with colon. It outputs 'Z' if the offset is zero. Six or more letters throws IllegalArgumentException.<p><b>Pad modifier</b>: Modifies the pattern that immediately follows to be padded with spaces. The pad width is determined by the number of pattern letters. This is the same as calling DateTimeFormatterBuilder.padNext(int).<p>For example, 'ppH' outputs the hour-of-day padded on the left with spaces to a width of 2.<p>Aunrecognized letter is an error. Any non-letter character, other than '[', ']', '{', '}', '#' and the single quote will be output directly. Despite this, it is recommended to use single quotes around all characters that you want to output directly to ensure that future changes do not break your application.<p><b><i>Resolving</i></b><p>Parsing is implemented as a two-phase operation. First, the text is parsed using the layout defined by the formatter, producing a Map of field to value, a ZoneId and a Chronology. Second, the parsed data is resolved, by validating, combining and simplifying the various fields into more useful ones.<p>The ResolverStyle is an enum that offers three different approaches, strict, smart and lenient. The smart option is the default.<p>Resolving separate fields to form a complete date and time is a complex process with behaviour distributed across a number of classes. It follows these steps:<ol><li>The chronology is determined. The chronology of the result is either the chronology that was parsed, or if no chronology was parsed, it is the chronology set on this class, or if that is null, it is IsoChronology.<li>The ChronoField date fields are resolved. This is achieved using Chronology.resolveDate(Map, ResolverStyle). Documentation about field resolution is located in the implementation of Chronology.<li>The ChronoField time fields are resolved. This is documented on ChronoField and is the same for all chronologies.<li>Any fields that are not ChronoField are processed. This is achieved using TemporalField.resolve(Map, TemporalAccessor, ResolverStyle). Documentation about field resolution is located in the implementation of TemporalField.<li>The ChronoField date and time fields are re-resolved. This allows fields in step four to produce ChronoField values and have them be processed into dates and times.<li>A LocalTime is formed if there is at least an hour-of-day available. This involves providing default values for minute, second and fraction of second.<li>Any remaining unresolved fields are cross-checked against any date and/or time that was resolved. Thus, an earlier stage would resolve (year + month + day-of-month) to a date, and this stage would check that day-of-week was valid for the date.<li>If an excess number of days was parsed then it is added to the date if a date is available.</ol>","G\tEra, text: AD; Anno Domini; A","u\tYear, number: 2004; 04","y\tYear-of-era, number: 2004; 04","D\tDay-of-year, number: 189","M\tMonth-of-year, number: 7; 07","L\tMonth-of-year, text: Jul; July; J","d\tday-of-month, number: 10","-","Q\tQuarter-of-year, number: 3; 03;","q\tQuarter-of-year, text: Q3; 3rd quarter","Y\tWeek-based-year, year: 1996; 96","w\tWeek-of-week-based-year, number: 27","W\tWeek-of-month, number: 4","E\tDay-of-week, text: Tue; Tuesday; T","e\tLocalized day-of-week, number: 2; 02","c\tLocalized day-of-week, text: Tue; Tuesday; T","F\tWeek-of-month, number: 3","-","a\tAM-PM-of-day, text: PM","h\tClock-hour-of-AM-PM (1-12), number: 12","K\tHour-of-AM-PM (0-11), number: 0","k\tClock-hour-of-AM-PM (1-24), number: 24","-","H\tHour-of-day (0-23), number: 0","m\tMinute-of-hour, number: 30","s\tSecond-of-minute, number: 55","S\tFraction-of-second, fraction: 978","A\tMilli-of-day, number: 1234","n\tNano-of-second, number: 987654321","N\tNano-of-day, number: 1234000000","-","V\tTime-zone ID, zone-id: America/Los_Angeles; Z; -08:30","z\tTime-zone name, zone-name: Pacific Standard Time; PST","O\tLocalized zone-offset, offset-O: GMT+8; GMT+08:00; UTC-08:00;","X\tZone-offset 'Z' for zero, offset-X: Z; -08; -0830; -08:30; -083015; -08:30:15;","x\tZone-offset, offset-x: +0000; -08; -0830; -08:30; -083015; -08:30:15;","Z\tZone-offset, offset-Z: +0000; -0800; -08:00;","-","p\tPad next, pad modifier: 1","-","'\tEscape for text","''\tsingle quote, literal: '","-","[strict]\tStyle to resolve dates and times strictly (must be first in pattern)","[smart]\tStyle to resolve dates and times in a smart, or intelligent, manner (must be first in pattern)","[lenient]\tStyle to resolve dates and times leniently (must be first in pattern)"
    };
    /**
     * Help entries for the Integer and Real categories, with the same layout as the date-time
     * help: a leading NUL-prefixed HTML text, then token and tab-separated description pairs with
     * lone "-" entries between groups.
     */
    private static final String  numberPattern[] = {
          "\0<p style='width:700;'>The number patterns have the following syntax:<blockquote><pre>\n<i>Pattern:</i>\n        <i>PositivePattern</i>\n        <i>PositivePattern</i> ; <i>NegativePattern</i>\n<i>PositivePattern:</i>\n        <i>Prefix<sub>opt</sub></i> <i>Number</i> <i>Suffix<sub>opt</sub></i>\n<i>NegativePattern:</i>\n        <i>Prefix<sub>opt</sub></i> <i>Number</i> <i>Suffix<sub>opt</sub></i>\n<i>Prefix:</i>\n        any Unicode characters except &#92;uFFFE, &#92;uFFFF, and special characters\n<i>Suffix:</i>\n        any Unicode characters except &#92;uFFFE, &#92;uFFFF, and special characters\n<i>Number:</i>\n        <i>Integer</i> <i>Exponent<sub>opt</sub></i>\n        <i>Integer</i> . <i>Fraction</i> <i>Exponent<sub>opt</sub></i>\n<i>Integer:</i>\n        <i>MinimumInteger</i>\n        #\n        # <i>Integer</i>\n        # , <i>Integer</i>\n<i>MinimumInteger:</i>\n        0\n        0 <i>MinimumInteger</i>\n        0 , <i>MinimumInteger</i>\n<i>Fraction:</i>\n        <i>MinimumFraction<sub>opt</sub></i> <i>OptionalFraction<sub>opt</sub></i>\n<i>MinimumFraction:</i>\n        0 <i>MinimumFraction<sub>opt</sub></i>\n<i>OptionalFraction:</i>\n        # <i>OptionalFraction<sub>opt</sub></i>\n<i>Exponent:</i>\n        E <i>MinimumExponent</i>\n<i>MinimumExponent:</i>\n        0 <i>MinimumExponent<sub>opt</sub></i>\n</pre></blockquote><p>A <code>DecimalFormat</code> pattern contains a positive and negative subpattern, for example, <code>\"#,##0.00;(#,##0.00)\"</code>. Each subpattern has a prefix, numeric part, and suffix. The negative subpattern is optional; if absent, then the positive subpattern prefixed with the localized minus sign (<code>'-'</code> in most locales) is used as the negative subpattern. That is, <code>\"0.00\"</code> alone is equivalent to <code>\"0.00;-0.00\"</code>. If there is an explicit negative subpattern, it serves only to specify the negative prefix and suffix; the number of digits, minimal digits, and other characteristics are all the same as the positive pattern. That means that <code>\"#,##0.0#;(#)\"</code> produces precisely the same behavior as <code>\"#,##0.0#;(#,##0.0#)\"</code>.<p>The prefixes, suffixes, and various symbols used for infinity, digits, thousands separators, decimal separators, etc. may be set to arbitrary values, and they will appear properly during formatting. However, care must be taken that the symbols and strings do not conflict, or parsing will be unreliable. For example, either the positive and negative prefixes or the  suffixes must be distinct for the parsing to be able to distinguish positive from negative values. (If they are identical, then parsing will behave as if no negative subpattern was specified.) Another example is that the decimal separator and thousands separator should be distinct characters, or parsing will be impossible.<p>The grouping separator is commonly used for thousands, but in some countries it separates ten-thousands. The grouping size is a constant number of digits between the grouping characters, such as 3 for 100,000,000 or 4 for 1,0000,0000. If you supply a pattern with multiple grouping characters, the interval between the last one and the end of the integer is the one that is used. So <code>\"#,##,###,####\"</code> == <code>\"######,####\"</code> == <code>\"##,####,####\"</code>.<p><b><i>Special Pattern Characters</i></b><p>Many characters in a pattern are taken literally; they are matched during parsing and output unchanged during formatting. Special characters, on the other hand, stand for other characters, strings, or classes of characters. They must be quoted, unless noted otherwise, if they are to appear in the prefix or suffix as literals.<p>The characters listed here are used in non-localized patterns. Localized patterns use the corresponding characters taken from the locale information  (normally from the client session).<blockquote><table border=0 cellspacing=3 cellpadding=0><tr style='background-color:rgb(204,204,255);'><th align=left>Symbol<th align=left>Location<th align=left>Meaning<tr valign=top><td><code>0</code><td>Number<td>Digit<tr style='vertical-align:top;background-color:rgb(238,238,255);'><td><code>#</code><td>Number<td>Digit, zero shows as absent<tr valign=top><td><code>.</code><td>Number<td>Decimal separator or monetary decimal separator<tr style='vertical-align:top;background-color:rgb(238,238,255);'><td><code>-</code><td>Number<td>Minus sign<tr valign=top><td><code>,</code><td>Number<td>Grouping separator<tr style='vertical-align:top;background-color:rgb(238,238,255);'><td><code>E</code><td>Number<td>Separates mantissa and exponent in scientific notation. <em>Need not be quoted in prefix or suffix.</em><tr valign=top><td><code>;</code><td>Subpattern boundary<td>Separates positive and negative subpatterns<tr style='vertical-align:top;background-color:rgb(238,238,255);'><td><code>%</code><td>Prefix or suffix<td>Multiply by 100 and show as percentage<tr valign=top><td><code>&#92;u2030</code><td>Prefix or suffix<td>Multiply by 1000 and show as per mille value<tr style='vertical-align:top;background-color:rgb(238,238,255);'><td><code>&#164;</code> (<code>&#92;u00A4</code>)<td>Prefix or suffix<td>Currency sign, replaced by currency symbol. If doubled, replaced by international currency symbol.If present in a pattern, the monetary decimal separator is used instead of the decimal separator.<tr valign=top><td><code>'</code><td>Prefix or suffix<td>Used to quote special characters in a prefix or suffix, for example, <code>\"'#'#\"</code> formats 123 to<code>\"#123\"</code>. To create a single quote itself, use two in a row: <code>\"# o''clock\"</code>.</table></blockquote><b><i>Rounding</i></b><p>The DecimalFormat provides rounding modes defined in RoundingMode for formatting. By default, it uses RoundingMode.HALF_EVEN.",
          "0\tDigit","#\tDigit, zero shows as absent",".\tDecimal separator or monetary decimal separator","-\tMinus sign",",\tGrouping separator","-","E\tSeparates mantissa and exponent in scientific notation. Need not be quoted in prefix or suffix.",";\tSubpattern boundary Yes Separates positive and negative subpatterns","-","%\tPrefix or suffix: multiply by 100 and show as percentage","\u2030\tPrefix or suffix: multiply by 1000 and show as per mille value","\u00a4\tPrefix or suffix: currency sign, replaced by currency symbol. If doubled, replaced by international currency symbol.","'\tUsed to quote special characters in a prefix or suffix"
    };
    /**
     * Help entries for the Boolean category; the trailing comma after the last element is allowed
     * by Java array initializers and adds no element.
     */
    private static final String booleanPattern[] = {
        "\0The boolean formatter pattern consists of at least a pair of values separated by '|'. Several pairs can be specified separated by commas.<p>When several pairs are specified, only the first one is used for output.<p>An option '[strict]' can prefix the pattern MUST match either false or true. Default behavior<p>is to return FALSE when not matching any of the pair values. When not in strict mode, the strings<p>are all trimmed before comparing with case insensitive string compare.",
        
        "true|false,1|0,Yes|No\tSeveral boolean pairs",
        "1|0\tEither 1 or 0",
        "Yes|No\tEither Yes or No",
        "[strict]\tRequires the parsed input to match exactly one item in the pattern (must be first in pattern)",
    };
    /**
     * Groups the value types by how they are presented: each constant carries a description, a
     * flag saying whether user-written patterns are accepted, an optional array of help prompts,
     * and a list of ready-made patterns with a description for each. Several Type constants share
     * one Category, for example Byte, Short, Integer, Long and BigInteger all use Integer.
     */
    public static enum Category {
        String("String",false,"\0String does not support patterns"),
        /**
         * Passes an explicit String array as prompts, so the four-argument constructor is chosen
         * and the remaining eight strings become four named patterns: html, rawhtml, plain and
         * rawplain.
         */
        KString("HTML text string with optional tag support",false,new String[]{"\0KString has patterns to format into a string in HTML, Raw HTML, Plain string or Raw plain string"},"html","HTML text string","rawhtml","Raw HTML text string","plain","Plain text string","rawplain","Raw plain text string"),
        /**
         * The boolean help array goes to prompts and the six strings after it become three
         * patterns; the first pattern's own text shows several true|false pairs joined by commas.
         */
        Boolean("Boolean value",true,booleanPattern,"true|false,1|0,Yes|No","Several boolean pairs","1|0","Either 1 or 0","Yes|No","Either Yes or No"),
        /**
         * Named formats such as "percent" and "currency" are listed beside literal decimal
         * patterns; which words the number handlers treat as names is decided in their own code,
         * not here.
         */
        Integer("Integer or numbers without decimals",true,numberPattern,"percent","Percent format","currency","Currency format","#,##0","Thousand separator","#,##0;(#,##0)","Thousand separator, negative within parenthesis"),
        Real("Real numbers with decimals",true,numberPattern,"integer","Integer formatter, removed decimals","percent","Percent format","currency","Currency format","#,##0.00","Thousand separator and two decimals","#,##0.00;(#,##0.00)","Thousand separator and two decimals, negative within parenthesis"),
        /**
         * For the date and time categories the description of each literal pattern is a sample
         * output, for example the pattern "hh:mm:ss" is described by "23:57:13", so a user
         * interface can show what the pattern produces.
         */
        Time("Time (using SimpleDateFormat)",true,dateTimePattern,"short","Short format","medium","Medium format","long","Long format","full","Full format","ISO_LOCAL_TIME","Time without offset '10:15:30'","ISO_OFFSET_TIME","Time with offset: '10:15:30+01:00'","ISO_TIME","Time with or without offset: '10:15:30+01:00'; '10:15:30'","hh:mm","23:57","hh:mm:ss","23:57:13","hh:mm:ss.SSS","23:57:13.876","h:mm a","12:08 PM","hh 'o''clock' a, zzzz","12 o'clock PM, Pacific Daylight Time","K:mm a, z","0:08 PM, PDT"),
        Date("Date (using SimpleDateFormat)",true,dateTimePattern,"short","Short format","medium","Medium format","long","Long format","full","Full format","BASIC_ISO_DATE","Basic ISO date: '20111203'","ISO_LOCAL_DATE","ISO Local Date: '2011-12-03'","ISO_OFFSET_DATE","ISO Date with offset: '2011-12-03+01:00'","ISO_DATE","ISO Date with or without offset: '2011-12-03+01:00'; '2011-12-03'","ISO_LOCAL_TIME","Time without offset '10:15:30'","ISO_OFFSET_TIME","Time with offset: '10:15:30+01:00'","ISO_TIME","Time with or without offset: '10:15:30+01:00'; '10:15:30'","ISO_LOCAL_DATE_TIME","ISO Local Date and Time: '2011-12-03T10:15:30'","ISO_OFFSET_DATE_TIME","Date Time with Offset: '2011-12-03T10:15:30+01:00'","ISO_ZONED_DATE_TIME","Zoned Date Time: '2011-12-03T10:15:30+01:00[Europe/Paris]'","ISO_DATE_TIME","Date and time with ZoneId: '2011-12-03T10:15:30+01:00[Europe/Paris]'","ISO_ORDINAL_DATE","Year and day of year: '2012-337'","ISO_WEEK_DATE","Year and Week: '2012-W48-6'","ISO_INSTANT","Date and Time of an Instant: '2011-12-03T10:15:30Z'","RFC_1123_DATE_TIME","RFC 1123 / RFC 822: 'Tue, 3 Jun 2008 11:05:30 GMT'","yyyy-MM-dd","2003-05-17","EEE, LLL d, ''yy","Wed, Jul 4, '01","yyyy-'W'ww-u","2001-W27-3"),
        DateTime("Date and time (using SimpleDateFormat)",true,dateTimePattern,"short","Short format","medium","Medium format","long","Long format","full","Full format","BASIC_ISO_DATE","Basic ISO date: '20111203'","ISO_LOCAL_DATE","ISO Local Date: '2011-12-03'","ISO_OFFSET_DATE","ISO Date with offset: '2011-12-03+01:00'","ISO_DATE","ISO Date with or without offset: '2011-12-03+01:00'; '2011-12-03'","ISO_LOCAL_TIME","Time without offset '10:15:30'","ISO_OFFSET_TIME","Time with offset: '10:15:30+01:00'","ISO_TIME","Time with or without offset: '10:15:30+01:00'; '10:15:30'","ISO_LOCAL_DATE_TIME","ISO Local Date and Time: '2011-12-03T10:15:30'","ISO_OFFSET_DATE_TIME","Date Time with Offset: '2011-12-03T10:15:30+01:00'","ISO_ZONED_DATE_TIME","Zoned Date Time: '2011-12-03T10:15:30+01:00[Europe/Paris]'","ISO_DATE_TIME","Date and time with ZoneId: '2011-12-03T10:15:30+01:00[Europe/Paris]'","ISO_ORDINAL_DATE","Year and day of year: '2012-337'","ISO_WEEK_DATE","Year and Week: '2012-W48-6'","ISO_INSTANT","Date and Time of an Instant: '2011-12-03T10:15:30Z'","RFC_1123_DATE_TIME","RFC 1123 / RFC 822: 'Tue, 3 Jun 2008 11:05:30 GMT'","yyyy-MM-dd HH:mm:ss","2003-05-17 23:57:13","yyyy-MM-dd'T'HH:mm:ss.SSSXXX","2001-07-04T12:08:56.235-07:00","yyyy-MM-dd","2003-05-17","EEE, LLL d, ''yy","Wed, Jul 4, '01","yyyy-'W'ww-u","2001-W27-3","hh:mm","23:57","hh:mm:ss","23:57:13","hh:mm:ss.SSS","23:57:13.876","h:mm a","12:08 PM","hh 'o''clock' a, zzzz","12 o'clock PM, Pacific Daylight Time","K:mm a, z","0:08 PM, PDT"),
        /**
         * An explicit one-element prompts array is given, so the one pair after it gives a single
         * pattern, "period".
         */
        Duration("Time based amount of time",false,new String[]{"\0The 'period' pattern formats the duration as a days and time amount"},"period","Duration with date based part"),
        Period("Date based amount of time",false,"\0Period does not support pattern formatting"),
        Year("Year",true,dateTimePattern,"yyyy","1985","yy","05"),
        YearMonth("Year and month",true,dateTimePattern,"yyyy-MM","1985-08","MMMMMM yyyy","August 1985","MMM    yy","Aug 85"),
        MonthDay("Month and day",true,dateTimePattern,"LLLL d","August 12","LLL dd","Jul 05","d LLLL","12 August","MMM","Jul","dd","05","d","5"),
        XML("XML calendar and duration",false,"\0Patterns are not supported for XML values"),
        /**
         * Three named output encodings are listed as patterns for byte arrays; the prompts array
         * holds the help sentence.
         */
        Binary("Binary data",false,new String[]{"\0Binary data can be displyed in Base 64, Hexadecimal or Binary"},"base64","Base 64","binary","Binary","hex","Hexadecimal");
        public final String               description;
        /**
         * True for categories whose handlers accept patterns typed by the user rather than only
         * the listed names.
         */
        public final boolean              isUserPatternsSupported;
        /**
         * Help entries for the pattern editor; null when the constant was declared through the
         * constructor without a prompts array.
         */
        public final String               prompts[];
        /**
         * patterns and patternDescriptions are parallel arrays of equal length: the description at
         * index i belongs to the pattern at index i.
         */
        public final String               patterns[];
        public final String               patternDescriptions[];
        /**
         * Delegates with a null prompts array, so every string after the flag is treated as part
         * of the pattern/description pair list.
         */
        private Category(String description,final boolean isUserPatternsSupported,final String ...pairs) {
            this(description,isUserPatternsSupported,null,pairs);
        }
        /**
         * Splits the flat pairs list into the two parallel arrays: len is half the count rounded
         * down, so an odd trailing string would be dropped. For Boolean the six strings give len
         * 3, with patterns[0] = "true|false,1|0,Yes|No" and patternDescriptions[0] = "Several
         * boolean pairs". The idx cursor advances twice per pass, first for the pattern and then
         * for its description.
         */
        private Category(String description,final boolean isUserPatternsSupported,final String prompts[],final String ...pairs) {
            this.description = description;
            this.isUserPatternsSupported=isUserPatternsSupported;
            this.prompts = prompts;
            final int len = pairs.length / 2;
            this.patterns = new String[len];
            this.patternDescriptions = new String[len];
            int idx = 0;
            for (int i = 0; i < len; i++) {
                patterns[i] = pairs[idx++];
                patternDescriptions[i] = pairs[idx++];
            }
        }
    }
    /**
     * Canonical class names of every handler's value class, added by each Type constructor. A Java
     * enum constructor may not read its own enum's non-constant static fields, so the registries
     * it fills live in the enclosing Value class; Value's own static setup never touches Type, so
     * these maps exist before any Type constant is built, whichever class is initialized first.
     */
    private static final HashSet<String> validTypeClassNames = new HashSet<>();
    /**
     * Maps a java.sql.Types code to the first Type constant, in declaration order, that lists it,
     * because the constructor uses putIfAbsent. For example TINYINT is listed by eight constants
     * but resolves to Byte, BIGINT resolves to Long rather than BigInteger, DECIMAL to Double
     * rather than BigDecimal, and TIMESTAMP_WITH_TIMEZONE to OffsetDateTime rather than
     * ZonedDateTime. Reordering the constants changes these results.
     */
    private static final HashMap<Integer,Type> typesBySQLType = new HashMap<>();
    /**
     * Flat table of alternating Integer code and display name, read two elements at a time by the
     * static block below; its length must stay even, or the last read would run past the end of
     * the array.
     */
    private static final Object sqlTypeTable[] = new Object[]{
        Types.BIT,"BIT",Types.TINYINT,"TINYINT",Types.SMALLINT,"SMALLINT",Types.INTEGER,"INTEGER",Types.BIGINT,"BIGINT",Types.FLOAT,"FLOAT",Types.REAL,"REAL",Types.DOUBLE,"DOUBLE",Types.NUMERIC,"NUMERIC",Types.DECIMAL,"DECIMAL",Types.CHAR,"CHAR",Types.VARCHAR,"VARCHAR",Types.LONGVARCHAR,"LONGVARCHAR",Types.DATE,"DATE",Types.TIME,"TIME",Types.TIMESTAMP,"TIMESTAMP",Types.BINARY,"BINARY",Types.VARBINARY,"VARBINARY",Types.LONGVARBINARY,"LONGVARBINARY",Types.NULL,"NULL",Types.OTHER,"OTHER",Types.JAVA_OBJECT,"JAVA_OBJECT",Types.DISTINCT,"DISTINCT",Types.STRUCT,"STRUCT",Types.ARRAY,"ARRAY",Types.BLOB,"BLOB",Types.CLOB,"CLOB",Types.REF,"REF",Types.DATALINK,"DATALINK",Types.BOOLEAN,"BOOLEAN",Types.ROWID,"ROWID",Types.NCHAR,"NCHAR",Types.NVARCHAR,"NVARCHAR",Types.LONGNVARCHAR,"LONGNVARCHAR",Types.NCLOB,"NCLOB",Types.SQLXML,"SQLXML",Types.REF_CURSOR,"REF_CURSOR",2013,"TIME_WITH_TIMEZONE", 2014,"TIMESTAMP_WITH_TIMEZONE"
    };
    /**
     * Display names for SQL type codes, used only for messages through getSQLTypeName.
     */
    private static final HashMap<Integer,String>sqlTypeNames;
    static {
        // Each pass reads two elements: Java evaluates method arguments left to right, so the
        // first i++ fetches the code as the key and the second fetches its name. A code that
        // appeared twice would keep the later name, since HashMap.put replaces.
        int len = sqlTypeTable.length;
        sqlTypeNames = new HashMap<>(len);
        for(int i=0;i<len;) {
            sqlTypeNames.put((Integer)sqlTypeTable[i++],(String)sqlTypeTable[i++]);
        }
    }
    /**
     * Codes missing from the table are not an error; for example 9999 gives "unknown[9999]".
     */
    public static String getSQLTypeName(int sqlType) {
        final String typeName = sqlTypeNames.get(sqlType);
        return typeName != null ? typeName : "unknown["+sqlType+"]";
    } 
    /**
     * Enumerates every supported value kind. Declaration order matters in two places: getValueType
     * returns the first constant whose value class accepts an object, and typesBySQLType keeps the
     * first constant per SQL code. Each constant shares one handler instance, created once when
     * the enum is initialized.
     */
    public static enum Type {
        /**
         * Covers all six character SQL codes, and VARCHAR comes first, so getSQLType reports
         * VARCHAR for strings.
         */
        String(new StringValue(),Category.String,  Types.VARCHAR,Types.CHAR,Types.LONGVARCHAR,Types.NCHAR,Types.NVARCHAR,Types.LONGNVARCHAR),  
        /**
         * Lists no SQL codes, so getSQLType falls back to JAVA_OBJECT, and no SQL code maps back
         * to KString.
         */
        KString(new KStringValue(),Category.KString),
        Boolean(new BooleanValue(),Category.Boolean,Types.BOOLEAN,Types.BIT),
        Byte(new ByteValue(),Category.Integer,Types.TINYINT),  
        Short(new ShortValue(),Category.Integer,Types.SMALLINT,Types.TINYINT),  
        Integer(new IntegerValue(),Category.Integer,Types.INTEGER,Types.SMALLINT,Types.TINYINT),  
        /**
         * Also claims ROWID; INTEGER, SMALLINT and TINYINT here are ignored in the reverse map
         * because earlier constants already took them.
         */
        Long(new LongValue(),Category.Integer,Types.BIGINT,Types.ROWID,Types.INTEGER,Types.SMALLINT,Types.TINYINT),  
        Float(new FloatValue(),Category.Real,Types.REAL,Types.SMALLINT,Types.TINYINT),  
        Double(new DoubleValue(),Category.Real,Types.DOUBLE,Types.FLOAT,Types.DECIMAL,Types.REAL,Types.INTEGER,Types.SMALLINT,Types.TINYINT),  
        BigInteger(new BigIntegerValue(),Category.Integer,Types.BIGINT,Types.INTEGER,Types.SMALLINT,Types.TINYINT),  
        BigDecimal(new BigDecimalValue(),Category.Real,Types.NUMERIC,Types.DOUBLE,Types.DECIMAL,Types.REAL,Types.BIGINT,Types.INTEGER,Types.SMALLINT,Types.TINYINT),  
        LocalTime(new LocalTimeValue(),Category.Time,Types.TIME),
        /**
         * TIME_WITH_TIMEZONE maps here, the only constant that lists it.
         */
        OffsetTime(new OffsetTimeValue(),Category.Time,Types.TIME_WITH_TIMEZONE),
        LocalDate(new LocalDateValue(),Category.Date,Types.DATE),
        /**
         * MonthDay, Year and YearMonth carry no SQL codes, so they report JAVA_OBJECT and cannot
         * be reached by typeFromSQLType.
         */
        MonthDay(new MonthDayValue(),Category.MonthDay),
        Year(new YearValue(),Category.Year),
        YearMonth(new YearMonthValue(),Category.YearMonth),
        LocalDateTime(new LocalDateTimeValue(),Category.DateTime,Types.TIMESTAMP),
        OffsetDateTime(new OffsetDateTimeValue(),Category.DateTime,Types.TIMESTAMP_WITH_TIMEZONE),
        /**
         * Shares TIMESTAMP_WITH_TIMEZONE with OffsetDateTime; that code therefore maps to
         * OffsetDateTime, while getSQLType on a ZonedDateTime still reports it.
         */
        ZonedDateTime(new ZonedDateTimeValue(),Category.DateTime,Types.TIMESTAMP_WITH_TIMEZONE),
        XMLGregorianCalendar(new XMLGregorianCalendarValue(),Category.XML),
        Duration(new DurationValue(),Category.Duration),
        Period(new PeriodValue(),Category.Period),
        XMLDuration(new XMLDurationValue(),Category.XML),
        Binary(new BinaryValue(),Category.Binary,Types.BINARY,Types.VARBINARY,Types.LONGVARBINARY);
        
        /**
         * One shared Value with a null value object per type, built in the constructor; ofType and
         * getDefaultValue hand out this instance for null input, so callers must not rely on
         * identity to tell two null values apart.
         */
        public final Value nullValue;
        public final IValueObject<?>valueObject;
        public final Category category;
        /**
         * SQL codes accepted for this type; the first one is the preferred code returned by
         * getSQLType.
         */
        private final int []sqlTypeCodes;
        /**
         * Targets this type may be converted to, set after all constants exist. It stays null for
         * String and KString, which the static block never sets, and canConvertTo then accepts
         * every target.
         */
        private Type []convertibleTypes;
        /**
         * Builds a fresh Value from whatever default object the handler creates, unlike the shared
         * nullValue.
         */
        public Value createDefault() {
            return new Value(valueObject.createDefault(),this);
        }
        public Value getDefaultValue(boolean isNull) {
            return isNull ? nullValue : createDefault();
        }
        public int getSQLType() {
            // Uses the first listed code, for example BOOLEAN for Boolean and BIGINT for Long;
            // types without codes get JAVA_OBJECT.
            return sqlTypeCodes.length > 0 ? sqlTypeCodes[0] : Types.JAVA_OBJECT;
        }
        /**
         * Answers from the static convertibility list only; it does not try a conversion, so a
         * true result does not promise that convert will succeed on a given value. A type can
         * always convert to itself. For example Year.canConvertTo(Integer) is false, because
         * Year's list holds only Long, Double, BigInteger and BigDecimal.
         */
        public boolean canConvertTo(Type type) {
            if( convertibleTypes==null || type == this ) {
                return true;
            }
            for (Type type1 : convertibleTypes) {
                if (type1 == type) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Runs once per constant during enum initialization. It may call Value's private
         * constructor because nested classes share access to private members. Registering the SQL
         * codes and the value class here means both registries are complete as soon as Type is
         * initialized.
         */
        private Type(IValueObject<?> valueObject,final Category category,int ...sqlTypeCodes) {
            this.valueObject = valueObject;
            this.category = category;
            this.nullValue = new Value(null,this);
            this.sqlTypeCodes = sqlTypeCodes;
            for(int sqlType:sqlTypeCodes) {
                typesBySQLType.putIfAbsent(sqlType,this);
            }
            validTypeClassNames.add(valueObject.getValueClass().getCanonicalName());
        }
        /**
         * Stores the given array itself; the numeric constants all hold a reference to one shared
         * array from the static block.
         */
        private void setConvertibleTypes(Type ...convertibleTypes) {
            this.convertibleTypes = convertibleTypes;
        }
        static {
            // Shared targets for the numeric kinds, Boolean and Binary. String and KString are not
            // in it, so canConvertTo returns false from these types to the string types.
            final Type []valueNumberAndCharTypes = new Type[]{Type.Long,Type.Integer,Type.Short,Type.Byte,Type.BigInteger,Type.BigDecimal,Type.Double,Type.Float,Type.Boolean,Type.Binary};
            Type.Boolean.setConvertibleTypes(valueNumberAndCharTypes);
            Type.Byte.setConvertibleTypes(valueNumberAndCharTypes);
            Type.Short.setConvertibleTypes(valueNumberAndCharTypes);
            Type.Integer.setConvertibleTypes(valueNumberAndCharTypes);
            Type.Long.setConvertibleTypes(valueNumberAndCharTypes);
            Type.Float.setConvertibleTypes(valueNumberAndCharTypes);
            Type.Double.setConvertibleTypes(valueNumberAndCharTypes);
            Type.BigInteger.setConvertibleTypes(valueNumberAndCharTypes);
            Type.BigDecimal.setConvertibleTypes(valueNumberAndCharTypes);
            
            // The two time-of-day types convert into each other and into Integer, Long, Double,
            // BigInteger and BigDecimal, but not into Byte, Short or Float.
            Type.LocalTime.setConvertibleTypes(Type.OffsetTime,Type.Integer,Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            Type.OffsetTime.setConvertibleTypes(Type.LocalTime,Type.Integer,Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            
            // A date can be narrowed to its month-day, year or year-month part, or turned into a
            // number; the partial types below list only numeric targets.
            Type.LocalDate.setConvertibleTypes(Type.MonthDay,Type.Year,Type.YearMonth,Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            Type.MonthDay.setConvertibleTypes(Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            Type.Year.setConvertibleTypes(Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            Type.YearMonth.setConvertibleTypes(Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            
            // The date-time types, including the XML calendar, can be converted into each other
            // and into any of the partial date and time types, plus the four wide numeric types.
            Type.LocalDateTime.setConvertibleTypes(Type.OffsetDateTime,Type.ZonedDateTime,Type.LocalTime,Type.OffsetTime,Type.LocalDate,Type.XMLGregorianCalendar,Type.MonthDay,Type.Year,Type.YearMonth,Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            Type.OffsetDateTime.setConvertibleTypes(Type.LocalDateTime,Type.ZonedDateTime,Type.LocalTime,Type.OffsetTime,Type.LocalDate,Type.XMLGregorianCalendar,Type.MonthDay,Type.Year,Type.YearMonth,Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            Type.ZonedDateTime.setConvertibleTypes(Type.LocalDateTime,Type.OffsetDateTime,Type.LocalTime,Type.OffsetTime,Type.LocalDate,Type.XMLGregorianCalendar,Type.MonthDay,Type.Year,Type.YearMonth,Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            Type.XMLGregorianCalendar.setConvertibleTypes(Type.LocalDateTime,Type.OffsetDateTime,Type.ZonedDateTime,Type.LocalTime,Type.OffsetTime,Type.LocalDate,Type.MonthDay,Type.Year,Type.YearMonth,Type.Long,Type.Double,Type.BigInteger,Type.BigDecimal);
            
            // The three amount types convert among themselves and to Long, BigInteger and
            // BigDecimal; Double is not listed for them.
            Type.Duration.setConvertibleTypes(Type.Period,Type.XMLDuration,Type.Long,Type.BigInteger,Type.BigDecimal);
            Type.Period.setConvertibleTypes(Type.Duration,Type.XMLDuration,Type.Long,Type.BigInteger,Type.BigDecimal);
            Type.XMLDuration.setConvertibleTypes(Type.Duration,Type.Period,Type.Long,Type.BigInteger,Type.BigDecimal);
            
            // Binary shares the numeric list, so it converts to every numeric type, Boolean and
            // itself.
            Type.Binary.setConvertibleTypes(valueNumberAndCharTypes);
        }
    }
    /**
     * Looks up a constant by its exact, case-sensitive name: "Integer" gives Type.Integer while
     * "integer" gives null. Type.valueOf throws for an unknown name and for a null one; both are
     * caught, so callers only need to test for null.
     */
    public static Type getType(String typeName) {
        try {
            return Type.valueOf (typeName);
        } catch(Exception ex) {
            return null;
        }
    }
    /**
     * Matches a canonical class name against the handlers' value classes registered when Type was
     * initialized.
     */
    public static boolean isTypeClassValid(String typeClassName) {
        return validTypeClassNames.contains(typeClassName);
    }
    /**
     * Scans constants in declaration order and uses isInstance, so subclasses of a value class
     * also match and the first matching constant wins. A null object, or one that no handler's
     * class accepts, gives null.
     */
    public static Type getValueType(Object valueObject) {
        if(valueObject != null) {
            for (Type type:Type.values()) {
                if (type.valueObject.getValueClass().isInstance(valueObject)) {
                    return type;
                }
            }
        }
        return null;
    }
    /**
     * Converts any object into the given type through that type's handler, with no source type. A
     * null object returns the shared null Value and throws only when the type is null too. For a
     * non-null object every failure is caught as Throwable and turned into a null result,
     * including a null type, whose handler lookup fails before conversion starts.
     */
    public static Value ofType(Object valueObject,final Type type,final LocaleInfo localeInfo) {
        if(valueObject  == null) {
            if(type==null) {
                throw new NullPointerException("type is null");
            }
            return type.nullValue;
        }
        try {
            valueObject = type.valueObject.convert(valueObject,null,localeInfo);
            return new Value(valueObject, type);
        } catch(Throwable th) {
            return null;
        }
    }
    /**
     * Falls back to String when no type is known, so a caller always gets a value back; isNull
     * picks the shared null Value or a fresh default.
     */
    public static Value getDefaultValue_StringFallback(Type type,final boolean isNull) {
        if(type==null) {
            type = Type.String;
        }
        return type.getDefaultValue(isNull);
    }
    /**
     * Returns null for codes that no constant lists, such as BLOB or CLOB.
     */
    public static Type typeFromSQLType(final int sqlType) {
        return typesBySQLType.get (sqlType);
    }
    /** Creates a value of the type mapped from a SQL type, converting the given SQL value object.
     * 
     * @param value
     * @param sqlType
     * @return the converted value, or null if the conversion failed
     */
    public static Value ofSQLType(Object value,int sqlType) {
        // Passes no locale. When the code has no mapping, the type is null, so a null value throws
        // NullPointerException from ofType while a non-null value gives a null result. For example
        // ofSQLType(null, Types.CLOB) throws, but ofSQLType(null, Types.TINYINT) returns Byte's
        // shared null Value.
        return ofType(value,typeFromSQLType(sqlType),null);
    }
    /**
     * Cached XML datatype factory, created on first use by getXMLDataFactory.
     */
    private static DatatypeFactory xmlDataFactory;
    /**
     * Creates the factory on the first call and reuses it afterwards. A configuration failure is
     * rethrown as InternalError, an unchecked error, so callers need no checked exception
     * handling.
     */
    public static DatatypeFactory getXMLDataFactory() {
        if(xmlDataFactory == null) {
            try {
                xmlDataFactory = DatatypeFactory.newInstance ();
            } catch (DatatypeConfigurationException ex) {
                throw new InternalError("XML datatype factory configuration error",ex);
            }
        }
        return xmlDataFactory;
    }
    /**
     * Reads the number as epoch milliseconds in UTC and keeps only the time of day: 3,600,000
     * gives 01:00, and 90,000,000, which is 25 hours, also gives 01:00 because the date part is
     * dropped.
     */
    public static Value fromLocalTime(long time) {
        return new Value(LocalTime.ofInstant(Instant.ofEpochMilli (time),ZoneOffset.UTC));
    }
    /**
     * Uses Time.toLocalTime, which builds the time from the Time object's hour, minute and second
     * fields rather than from a UTC reading of its milliseconds, so it can differ from the long
     * and Date overloads.
     */
    public static Value fromLocalTime(Time value) {
        return new Value(value.toLocalTime ());
    }
    /**
     * Same UTC reading as the long overload, applied to the Date's millisecond count.
     */
    public static Value fromLocalTime(Date value) {
        return new Value(LocalTime.ofInstant(Instant.ofEpochMilli ((value.getTime ())),ZoneOffset.UTC));
    }
    /**
     * Builds the date from the deprecated Date getters, which read the fields in the JVM's default
     * time zone: getYear counts from 1900 and getMonth starts at 0, hence the +1900 and +1. The
     * UTC-based fromLocalDateTime(long) can therefore fall on a different day for the same
     * millisecond count.
     */
    public static Value fromLocalDate(long time) {
        final Date d = new Date(time);
        return new Value(LocalDate.of (d.getYear () + 1900,d.getMonth () + 1,d.getDate ()));
    }
    /**
     * Uses java.sql.Date.toLocalDate, which reads the date's own year, month and day fields.
     */
    public static Value fromLocalDate(java.sql.Date value) {
        return new Value(value.toLocalDate ());
    }
    /**
     * Same default-zone field reading as the long overload, for a Date.
     */
    public static Value fromLocalDate(Date value) {
        return new Value(LocalDate.of (value.getYear () + 1900,value.getMonth () + 1,value.getDate ()));
    }
    /**
     * Epoch milliseconds read in UTC, for example 0 gives 1970-01-01T00:00.
     */
    public static Value fromLocalDateTime(long time) {
        return new Value(LocalDateTime.ofInstant (Instant.ofEpochMilli (time),ZoneOffset.UTC));
    }
    /**
     * Timestamp.toLocalDateTime keeps the nanosecond part of the timestamp.
     */
    public static Value fromLocalDateTime(Timestamp value) {
        return new Value(value.toLocalDateTime ());
    }
    /**
     * Reads the Date's instant in UTC, matching the long overload.
     */
    public static Value fromLocalDateTime(Date value) {
        return new Value(LocalDateTime.ofInstant (value.toInstant (),ZoneOffset.UTC));
    }
    /**
     * Keeps the calendar's own time zone, so the result is a ZonedDateTime in that zone rather
     * than in UTC.
     */
    public static Value fromCalendar(Calendar value) {
        return new Value(ZonedDateTime.ofInstant (value.toInstant (),value.getTimeZone ().toZoneId ()));
    }
    /**
     * Turns an XML calendar into the closest java.time value, choosing the target by the XML
     * schema type that XMLGregorianCalendar reports from which of its fields are set. Unlike the
     * XMLGregorianCalendar constructor, this does not keep the XML calendar type.
     */
    public static Value fromDateBasedValue(XMLGregorianCalendar value) {
        Object dateBasedValue;
        Type dateBasedType;
        switch (value.getXMLSchemaType ().getLocalPart ()) {
            case "dateTime" -> {
                int nanos = 0;
                BigDecimal fractionalSecond = value.getFractionalSecond ();
                if (fractionalSecond != null) {
                    // Converts the fractional second to nanoseconds by shifting nine decimal
                    // places and dropping the rest: 0.123 gives 123,000,000, and 0.1234567891
                    // gives 123,456,789.
                    nanos = fractionalSecond.movePointRight (9).intValue ();
                }
                // The XML time zone is in minutes and equals FIELD_UNDEFINED when absent; a zone
                // such as -300 becomes an offset of -18,000 seconds, that is -05:00, and selects
                // OffsetDateTime, while a missing zone selects LocalDateTime.
                int timezone = value.getTimezone ();
                if (timezone != DatatypeConstants.FIELD_UNDEFINED) {
                    ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds (timezone * 60);
                    dateBasedValue = OffsetDateTime.of (value.getYear (),value.getMonth (),value.getDay (),value.getHour (),value.getMinute (),value.getSecond (),nanos,zoneOffset);
                    dateBasedType = Type.OffsetDateTime;
                } else {
                    dateBasedValue = LocalDateTime.of (value.getYear (),value.getMonth (),value.getDay (),value.getHour (),value.getMinute (),value.getSecond (),nanos);
                    dateBasedType = Type.LocalDateTime;
                }
            }
            // Builds a LocalTime from the clock fields only; any time zone on the calendar is not
            // carried into the result.
            case "time" -> {
                BigDecimal fractionalSecond = value.getFractionalSecond ();
                if (fractionalSecond == null) {
                    dateBasedValue = LocalTime.of (value.getHour (),value.getMinute (),value.getSecond ());
                } else {
                    dateBasedValue = LocalTime.of (value.getHour (),value.getMinute (),value.getSecond (),fractionalSecond.movePointRight (9).intValue ());
                }
                dateBasedType = Type.LocalTime;
            }
            case "date" -> {
                dateBasedValue = LocalDate.of (value.getYear (),value.getMonth (),value.getDay ());
                dateBasedType = Type.LocalDate;
            }
            case "gYearMonth" -> {
                dateBasedValue = YearMonth.of (value.getYear (),value.getMonth ());
                dateBasedType = Type.YearMonth;
            }
            case "gMonthDay" -> {
                dateBasedValue = MonthDay.of (value.getMonth (),value.getDay ());
                dateBasedType = Type.MonthDay;
            }
            case "gYear" -> {
                dateBasedValue = Year.of (value.getYear ());
                dateBasedType = Type.Year;
            }
            // gMonth and gDay have no java.time counterpart here, so the bare month number, for
            // example 7, or day number becomes an Integer value.
            case "gMonth" -> {
                dateBasedValue = value.getMonth ();
                dateBasedType = Type.Integer;
            }
            case "gDay" -> {
                dateBasedValue = value.getDay ();
                dateBasedType = Type.Integer;
            }
            // Any other schema type name is rejected with IllegalStateException.
            default -> throw new IllegalStateException ("Unknown datatype: " + value.getXMLSchemaType ());
        }
        // Uses the private constructor with the type chosen above, so no class lookup through
        // getValueType is needed.
        return new Value(dateBasedValue,dateBasedType);
        
    }
    /**
     * Takes longValue of the number, so fractional milliseconds are cut off: 1500.9 becomes a
     * Duration of 1500 ms.
     */
    public static Value fromDurationInMillis(Number value) {
        return new Value(Duration.ofMillis (value.longValue ()));
    }
    /**
     * Tries each candidate handler's single-argument parse in turn and returns the first that does
     * not throw, so the order of the array decides between types that accept the same text. When
     * no candidate accepts the text the answer is String.
     */
    public static Type guessType(String value) {
        // Only these fourteen types can be guessed; Integer, Short, Byte, Float, BigInteger,
        // KString, Year, the XML types and Binary are never returned.
        final Type types[] = new Type[]{Type.Long,Type.Double,Type.BigDecimal,Type.ZonedDateTime,Type.OffsetDateTime,Type.LocalDateTime,Type.OffsetTime,Type.LocalTime,Type.LocalDate,Type.Period,Type.Duration,Type.MonthDay,Type.YearMonth,Type.Boolean};
        for(Type type:types) {
            try {
                type.valueObject.parse(value);
                return type;
            } catch(Throwable th) {
                // not parseable as this type, try the next one
            }
        }
        return Type.String;
    }
    /**
     * The wrapped object, or null for a null value; it is never reassigned after construction.
     */
    public final Object value;
    /**
     * Selects the handler for every operation on the value; each construction path shown sets it
     * to a non-null Type.
     */
    public final Type type;
    
    /**
     * Performs no check that the object matches the type; every caller either picks the type from
     * the object's own Java type or obtains the object from that type's handler.
     */
    private Value(Object value, Type type) {
        super();
        this.value = value;
        this.type = type;
    }
    /**
     * Construct a Value from a XML DOM Element attributes.
     * type => value type name<br>
     * null => "true" when the value is null<br>
     * value => value in the string format of the type's value object
     * @param element
     * @throws Exception 
     */
    public Value(Element element) throws Exception {
        // The type attribute must hold an exact constant name, or Type.valueOf throws
        // IllegalArgumentException.
        type = Type.valueOf(element.getAttribute("type"));
        Object  valueObject = null;
        // Only the exact text "true" marks a null value; otherwise the handler loads the object
        // from the value attribute and is also given the element. This reverses what initialize
        // writes.
        if(!element.getAttribute("null").equals("true")) {
            valueObject = type.valueObject.load(element.getAttribute("value"), element);
        }
        this.value = valueObject;
    }

    /**
     * Use value to get the type.
     * @param value
     * @throws IllegalArgumentException if the class of the value is not supported
     * @throws NullPointerException if the value is null
     */
    public Value(Object value) {
        // Chooses the type from the object's runtime class. An unsupported class raises
        // IllegalArgumentException and null raises NullPointerException, so this constructor never
        // creates a null value.
        final Type type = getValueType (value);
        if(type != null) {
            this.value = value;
        } else if(value!=null) {
            throw new IllegalArgumentException ("value has unsupported class '"+value.getClass ().getName ()+"', value = "+value);
        } else {
            throw new NullPointerException ("value==null");
        }
        this.type = type;
    }
    
    /**
     * Unlike Value(Object), a null String is accepted here and gives a new String-typed Value
     * holding null, not the shared nullValue.
     */
    public Value(String value) {
        this(value,Type.String);
    }
    
    public Value(KString value) {
        this(value,Type.KString);
    }
    
    /**
     * Stores the Boolean.TRUE or Boolean.FALSE constant instead of boxing anew.
     */
    public Value(boolean value) {
        this(value?Boolean.TRUE:Boolean.FALSE,Type.Boolean);
    }

    public Value(Boolean value) {
        this(value,Type.Boolean);
    }
    
    /**
     * The primitive overloads autobox into their wrapper class; the wrapper overloads beside them
     * accept null and then give a null value of the same type.
     */
    public Value(byte value) {
        this(value,Type.Byte);
    }

    public Value(Byte value) {
        this(value,Type.Byte);
    }
    
    public Value(BigDecimal value) {
        this(value,Type.BigDecimal);
    }
    
    public Value(short value) {
        this(value,Type.Short);
    }

    public Value(Short value) {
        this(value,Type.Short);
    }
    
    public Value(int value) {
        this(value,Type.Integer);
    }

    public Value(Integer value) {
        this(value,Type.Integer);
    }
    
    public Value(long value) {
        this(value,Type.Long);
    }

    public Value(Long value) {
        this(value,Type.Long);
    }
    
    public Value(float value) {
        this(value,Type.Float);
    }

    public Value(Float value) {
        this(value,Type.Float);
    }
    
    public Value(double value) {
        this(value,Type.Double);
    }
    
    
    public Value(Double value) {
        this(value,Type.Double);
    }
    public Value(LocalTime value) {
        this(value,Type.LocalTime);
    }
    public Value(OffsetTime value) {
        this(value,Type.OffsetTime);
    }
    public Value(LocalDate value) {
        this(value,Type.LocalDate);
    }
    public Value(MonthDay value) {
        this(value,Type.MonthDay);
    }
    public Value(Year value) {
        this(value,Type.Year);
    }
    public Value(YearMonth value) {
        this(value,Type.YearMonth);
    }
    public Value(LocalDateTime value) {
        this(value,Type.LocalDateTime);
    }
    public Value(OffsetDateTime value) {
        this(value,Type.OffsetDateTime);
    }
    public Value(ZonedDateTime value) {
        this(value,Type.ZonedDateTime);
    }
    public Value(ImmutableXMLGregorianCalendar value) {
        this(value,Type.XMLGregorianCalendar);
    }
    /**
     * Wraps the XML calendar in an ImmutableXMLGregorianCalendar before storing it, so the stored
     * object is the wrapper class that toXMLGregorianCalendar returns directly.
     */
    public Value(XMLGregorianCalendar value) {
        this(new ImmutableXMLGregorianCalendar(value),Type.XMLGregorianCalendar);
    }

    public Value(Duration value) {
        this(value,Type.Duration);
    }
    public Value(Period value) {
        this(value,Type.Period);
    }
    /**
     * Fully qualified because java.time.Duration is imported under the simple name.
     */
    public Value(javax.xml.datatype.Duration value) {
        this(value,Type.XMLDuration);
    }
    /**
     * Stores the array reference itself, so later writes to the caller's array show through this
     * Value.
     */
    public Value(byte value[]) {
        this(value,Type.Binary);
    }
    /**
     * Writes the attributes that Value(Element) reads back: the type name, then either null="true"
     * with no value attribute, or the handler's saved string for the object, with the element
     * passed along.
     */
    public void initialize(Element element) throws Exception {
        final String typeName = type.name ();
        element.setAttribute("type",typeName);
        if(value == null) {
            element.setAttribute("null","true");
        } else {
            element.setAttribute ("value", type.valueObject.saveCast(value,element));
        }
    }
    public boolean isNull() {
        return value==null;
    }
    public String getTypeString() {
        return type.name ();
    }
    /**
     * Puts the type name before the string form, for example "Integer[...]"; for a null value
     * toString returns null, which string concatenation writes as "null".
     */
    public String toStringWithType () {
        return type.name ()+"["+toString ()+"]";
    }
    @Override
    public boolean equals(Object object) {
        // Uses strict comparison, so equal objects under different types are unequal; this keeps
        // equals consistent with hashCode, which hashes both the type and the object.
        return object instanceof Value && equals((Value)object);
    }
    /**
     * With matchTypes set and different types, the other value is converted to this value's type
     * and the results compared; convert wraps every failure in ParseException, so any failed
     * conversion reads as unequal. The conversion runs in one direction only, so a.equals(b, true)
     * and b.equals(a, true) may differ. When this value is null, the other's object is only
     * checked for null. When the types are the same, or matchTypes is false, the strict comparison
     * below runs.
     */
    public boolean equals(Value value,boolean matchTypes) {
        if(matchTypes && value!=null && value.type != this.type) {
            try {
                return this.value != null ? this.value.equals(value.convert(this.type).value) : value.value == null;
            } catch (ParseException ex) {
                return false;
            }
        }
        return value != null && value.type == this.type &&
               (this.value != null ? this.value.equals(value.value) : value.value == null);
    }
    public boolean equals(Value value) {
        return equals(value,false);
    }
    /**
     * Null-safe form: two nulls are equal, and a null on one side only is unequal.
     */
    public static boolean equals(Value value1,Value value2,boolean matchTypes) {
        return value1 != null ? value1.equals(value2,matchTypes) : value2==null;
    }
    public static boolean equals(Value value1,Value value2) {
        return equals(value1,value2,false);
    }
    @Override
    public Value clone() {
        // Only a KString object gets a new Value with its own copy made by KString.clone; every
        // other type returns this same instance, since both fields are final.
        return value instanceof KString ? new Value(((KString)value).clone(),Type.KString) : this;
    }
    /**
     * Releases the KString through its own dispose; values of other types need nothing released.
     */
    public void dispose() {
        if(value instanceof KString) {
            ((KString)value).dispose();
        }
    }
    @Override
    public int hashCode() {
        return Objects.hash (type,value);
    }
    /**
     * Formats this value's own object and type through the static form below.
     */
    public String getString(String pattern,LocaleInfo localeInfo) throws IllegalArgumentException {
        return getString(value,type,pattern,localeInfo);
    }
    /**
     * Returns null for a null object whatever the pattern. A null pattern uses the handler's
     * forced string form; otherwise the pattern and locale go to toStringCast.
     * IllegalArgumentException is caught first so it passes through unchanged instead of being
     * re-wrapped by the general catch, ClassCastException means the object does not fit the
     * handler, and any other exception is wrapped keeping its message.
     */
    public static String getString(final Object value,final Type type,String pattern,final LocaleInfo localeInfo) throws IllegalArgumentException {
        if(value == null) {
            return null;
        }
        final IValueObject valueObject = type.valueObject;
        if(pattern==null) {
            return valueObject.toStringForced(value);
        }
        try {
            return valueObject.toStringCast(value,pattern,localeInfo);
        } catch(IllegalArgumentException arg) {
            throw arg;
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("Invalid value object class for the type",ex);
        } catch(Exception ex) {
            throw new IllegalArgumentException(ex.getMessage(),ex);
        }
    }
    /**
     * A null string gives a new Value of the given type holding null, not the shared nullValue,
     * and throws NullPointerException only when the type is null as well. ParseException from the
     * handler passes through unchanged; anything else, including errors, is wrapped in
     * IllegalArgumentException naming the type and the input text.
     */
    public static Value parseValue(String value,final Type type,String pattern,final LocaleInfo locale) throws ParseException, IllegalArgumentException {
        if(value==null) {
            if(type==null) {
                throw new NullPointerException("Type is null");
            }
            return new Value(null,type);
        }
        try {
            return new Value(type.valueObject.parse(value, pattern, locale),type);
        } catch(ParseException ex) {
            throw ex;
        } catch(Throwable th) {
            throw new IllegalArgumentException("Failed parsing "+type.name()+" value object: "+value,th);
        }
    }
    /**
     * Reports the type's preferred SQL code, not one taken from the object.
     */
    public int getSQLType() {
        return type.getSQLType ();
    }

    /**
     * Only a non-null BigDecimal has a scale: 12.340 gives 3, 1E+2 gives -2, and every other type
     * or a null value gives 0.
     */
    public int getScale() {
        return type == Type.BigDecimal && value != null ? ((BigDecimal) value).scale () : 0;
    }

    /**
     * The target type's handler converts from this value's object and type with no locale.
     * ParseException passes through; any other Exception becomes a ParseException at offset 0 with
     * the original as its cause, so callers handle a single checked exception.
     */
    public Value convert (Type type) throws ParseException {
        try {
            return new Value(type.valueObject.convert (value, this.type, null),type);
        } catch(ParseException ex) {
            throw ex;
        } catch(Exception ex) {
            final ParseException parseEx = new ParseException("Failed conversion",0);
            parseEx.initCause (ex);
            throw parseEx;
        }
    }

    /**
     * Same as the single-argument convert, but passes the locale to the target handler.
     */
    public Value convert (Type type,final LocaleInfo localeInfo) throws ParseException {
        try {
            return new Value(type.valueObject.convert (value, this.type, localeInfo),type);
        } catch(ParseException ex) {
            throw ex;
        } catch(Exception ex) {
            final ParseException parseEx = new ParseException("Failed conversion",0);
            parseEx.initCause (ex);
            throw parseEx;
        }
    }


    @Override
    public String toString () {
        // Uses the handler's forced string form without a pattern, and returns null, not the text
        // "null", for a null value.
        return value == null ? null : type.valueObject.toStringForced (value);
    }


    /**
     * An existing KString is returned as stored, not cloned, so disposing it affects this Value;
     * other types become a plain KString of the forced string form, and any failure gives null.
     */
    public KString toKString() {
        if(value==null) {
            return null;
        } else if(value instanceof KString) {
            return (KString)value;
        }
        try {
            return KString.newPlainKString(type.valueObject.toStringForced (value));
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Same pattern as every toXxx accessor below: null for a null value, the stored object itself
     * when it already has the target class, otherwise the target type's handler converts from this
     * value's type with no locale, and any Exception gives null. Errors are not caught and still
     * propagate.
     */
    public Boolean toBoolean() {
        if(value==null) {
            return null;
        }
        if(value instanceof Boolean) {
            return (Boolean)value;
        }
        try {
            return (Boolean)Type.Boolean.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * A failed narrowing conversion, if the Byte handler throws for one, comes back as null here
     * rather than as an exception.
     */
    public Byte toByte() {
        if(value==null) {
            return null;
        }
        if(value instanceof Byte) {
            return (Byte)value;
        }
        try {
            return (Byte)Type.Byte.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the Short handler; callers must test for null to tell a failure from a
     * value.
     */
    public Short toShort() {
        if(value==null) {
            return null;
        }
        if(value instanceof Short) {
            return (Short)value;
        }
        try {
            return (Short)Type.Short.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * An Integer object is returned directly; any other type goes through the Integer handler.
     */
    public Integer toInteger() {
        if(value==null) {
            return null;
        }
        if(value instanceof Integer) {
            return (Integer)value;
        }
        try {
            return (Integer)Type.Integer.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the Long handler, which the convertibility lists name as a target for every
     * numeric, date, time and amount type.
     */
    public Long toLong() {
        if(value==null) {
            return null;
        }
        if(value instanceof Long) {
            return (Long)value;
        }
        try {
            return (Long)Type.Long.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the Float handler; most temporal types do not list Float as a target, but
     * this method still attempts the conversion.
     */
    public Float toFloat() {
        if(value==null) {
            return null;
        }
        if(value instanceof Float) {
            return (Float)value;
        }
        try {
            return (Float)Type.Float.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the Double handler, which is listed as a target for the numeric and
     * date-time types but not for the amount types.
     */
    public Double toDouble() {
        if(value==null) {
            return null;
        }
        if(value instanceof Double) {
            return (Double)value;
        }
        try {
            return (Double)Type.Double.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the BigInteger handler when the object is not already a BigInteger.
     */
    public BigInteger toBigInteger() {
        if(value==null) {
            return null;
        }
        if(value instanceof BigInteger) {
            return (BigInteger)value;
        }
        try {
            return (BigInteger)Type.BigInteger.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Returns the stored BigDecimal itself, so its scale is the one getScale reports.
     */
    public BigDecimal toBigDecimal() {
        if(value==null) {
            return null;
        }
        if(value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        try {
            return (BigDecimal)Type.BigDecimal.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the LocalTime handler with no locale; there is no overload taking a locale.
     */
    public LocalTime toLocalTime() {
        if(value==null) {
            return null;
        }
        if(value instanceof LocalTime) {
            return (LocalTime)value;
        }
        try {
            return (LocalTime)Type.LocalTime.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Passes no locale to the overload below.
     */
    public OffsetTime toOffsetTime() {
        return toOffsetTime(null);
    }
    /**
     * The locale is handed to the OffsetTime handler's convert, so the result of converting a
     * LocalTime may depend on it.
     */
    public OffsetTime toOffsetTime(final LocaleInfo localeInfo) {
        if(value==null) {
            return null;
        }
        if(value instanceof OffsetTime) {
            return (OffsetTime)value;
        }
        try {
            return (OffsetTime)Type.OffsetTime.valueObject.convert (value,type,localeInfo);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the LocalDate handler when the object is not already a LocalDate.
     */
    public LocalDate toLocalDate() {
        if(value==null) {
            return null;
        }
        if(value instanceof LocalDate) {
            return (LocalDate)value;
        }
        try {
            return (LocalDate)Type.LocalDate.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the MonthDay handler; LocalDate and the date-time types list MonthDay as a
     * target.
     */
    public MonthDay toMonthDay() {
        if(value==null) {
            return null;
        }
        if(value instanceof MonthDay) {
            return (MonthDay)value;
        }
        try {
            return (MonthDay)Type.MonthDay.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the Year handler when the object is not already a Year.
     */
    public Year toYear() {
        if(value==null) {
            return null;
        }
        if(value instanceof Year) {
            return (Year)value;
        }
        try {
            return (Year)Type.Year.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the YearMonth handler when the object is not already a YearMonth.
     */
    public YearMonth toYearMonth() {
        if(value==null) {
            return null;
        }
        if(value instanceof YearMonth) {
            return (YearMonth)value;
        }
        try {
            return (YearMonth)Type.YearMonth.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Passes no locale; toSQLTimestamp uses this form.
     */
    public LocalDateTime toLocalDateTime() {
        return toLocalDateTime(null);
    }
    /**
     * The locale goes to the LocalDateTime handler, so converting from a zoned or offset type may
     * depend on it.
     */
    public LocalDateTime toLocalDateTime(final LocaleInfo localeInfo) {
        if(value==null) {
            return null;
        }
        if(value instanceof LocalDateTime) {
            return (LocalDateTime)value;
        }
        try {
            return (LocalDateTime)Type.LocalDateTime.valueObject.convert (value,type,localeInfo);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Passes no locale; toDate relies on this form.
     */
    public OffsetDateTime toOffsetDateTime() {
        return toOffsetDateTime(null);
    }
    /**
     * The locale goes to the OffsetDateTime handler's convert when the stored object is of another
     * type.
     */
    public OffsetDateTime toOffsetDateTime(final LocaleInfo localeInfo) {
        if(value==null) {
            return null;
        }
        if(value instanceof OffsetDateTime) {
            return (OffsetDateTime)value;
        }
        try {
            return (OffsetDateTime)Type.OffsetDateTime.valueObject.convert (value,type,localeInfo);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Passes no locale; toGregorianCalendar relies on this form.
     */
    public ZonedDateTime toZonedDateTime() {
        return toZonedDateTime(null);
    }
    /**
     * The locale goes to the ZonedDateTime handler's convert when the stored object is of another
     * type.
     */
    public ZonedDateTime toZonedDateTime(final LocaleInfo localeInfo) {
        if(value==null) {
            return null;
        }
        if(value instanceof ZonedDateTime) {
            return (ZonedDateTime)value;
        }
        try {
            return (ZonedDateTime)Type.ZonedDateTime.valueObject.convert (value,type,localeInfo);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Passes no locale to the overload below.
     */
    public ImmutableXMLGregorianCalendar toXMLGregorianCalendar() {
        return toXMLGregorianCalendar(null);
    }
    /**
     * Returns the immutable wrapper class, the same class the XMLGregorianCalendar constructors
     * store, so a stored calendar comes back without conversion.
     */
    public ImmutableXMLGregorianCalendar toXMLGregorianCalendar(final LocaleInfo localeInfo) {
        if(value==null) {
            return null;
        }
        if(value instanceof ImmutableXMLGregorianCalendar) {
            return (ImmutableXMLGregorianCalendar)value;
        }
        try {
            return (ImmutableXMLGregorianCalendar)Type.XMLGregorianCalendar.valueObject.convert (value,type,localeInfo);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the Duration handler when the object is not already a java.time Duration.
     */
    public Duration toDuration() {
        if(value==null) {
            return null;
        }
        if(value instanceof Duration) {
            return (Duration)value;
        }
        try {
            return (Duration)Type.Duration.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Converts through the Period handler when the object is not already a Period.
     */
    public Period toPeriod() {
        if(value==null) {
            return null;
        }
        if(value instanceof Period) {
            return (Period)value;
        }
        try {
            return (Period)Type.Period.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Checks for the XML duration class, which is distinct from java.time.Duration.
     */
    public javax.xml.datatype.Duration toXMLDuration() {
        if(value==null) {
            return null;
        }
        if(value instanceof javax.xml.datatype.Duration) {
            return (javax.xml.datatype.Duration)value;
        }
        try {
            return (javax.xml.datatype.Duration)Type.XMLDuration.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * A stored array is returned itself, so writes to the result change this Value's object.
     */
    public byte[] toBinary() {
        if(value==null) {
            return null;
        }
        if(value instanceof byte[]) {
            return (byte[])value;
        }
        try {
            return (byte[])Type.Binary.valueObject.convert (value,type,null);
        } catch(Exception ex) {
            return null;
        }
    }


    /**
     * Goes through toOffsetDateTime, so any type the OffsetDateTime handler can convert works
     * here, and takes the instant's epoch milliseconds, dropping digits below a millisecond:
     * 2011-12-03T10:15:30.123456789+01:00 gives the millisecond count of 09:15:30.123 UTC.
     */
    public Date toDate() {
        final OffsetDateTime offsetDate = toOffsetDateTime();
        if(offsetDate==null) {
            return null;
        }
        final long millis = offsetDate.toInstant ().toEpochMilli ();
        return new Date(millis);
    }


    /**
     * Timestamp.valueOf(LocalDateTime) reads the local date and time in the JVM's default time
     * zone and keeps the nanoseconds.
     */
    public Timestamp toSQLTimestamp() {
        final LocalDateTime localDate = toLocalDateTime();
        if(localDate==null) {
            return null;
        }
        return Timestamp.valueOf (localDate);
    }


    /**
     * Time.valueOf(LocalTime) keeps only hours, minutes and seconds, so 10:15:30.5 becomes
     * 10:15:30.
     */
    public Time toSQLTime() {
        final LocalTime localTime = toLocalTime();
        if(localTime==null) {
            return null;
        }
        return Time.valueOf (localTime);
    }


    /**
     * java.sql.Date.valueOf(LocalDate) builds the date from the year, month and day.
     */
    public java.sql.Date toSQLDate() {
        final LocalDate localDate = toLocalDate();
        if(localDate==null) {
            return null;
        }
        return java.sql.Date.valueOf (localDate);
    }


    /**
     * GregorianCalendar.from keeps the ZonedDateTime's zone in the calendar.
     */
    public GregorianCalendar toGregorianCalendar() {
        final ZonedDateTime zonedDate = toZonedDateTime();
        if(zonedDate==null) {
            return null;
        }
        return GregorianCalendar.from (zonedDate);
    }
    /**
     * Adjust a temporal in this value.
     * The value must be not null and a java.time.temporal.Temporal object
     * @param dateTimeAdjuster
     * @return New adjusted value
     * @throws java.time.DateTimeException
     * @throws java.lang.ArithmeticException
     */
    public Value adjust(TemporalAdjuster dateTimeAdjuster) throws DateTimeException,ArithmeticException {
        // Both a null value and a non-Temporal object raise IllegalStateException. MonthDay,
        // Duration and Period are not java.time Temporal types, so adjusting them fails even
        // though they are date or time related.
        if(value==null) {
            throw new IllegalStateException("Current value is null and cannot be adjusted");
        }
        if(value instanceof Temporal) {
            final Temporal newTemporal = dateTimeAdjuster.adjustInto ((Temporal)value);
            // The adjuster may return another Temporal class; only a result of the handler's value
            // class is accepted, so the type tag still matches the object. For example a LocalDate
            // 2011-12-03 adjusted with TemporalAdjusters.firstDayOfMonth() gives a LocalDate Value
            // of 2011-12-01, while an adjuster returning some other Temporal class raises
            // DateTimeException.
            if(type.valueObject.getValueClass ().isInstance (newTemporal)) {
                return new Value(newTemporal,type);
            }
            throw new DateTimeException("Wrong new temporal, should have been "+type.valueObject.getValueClass ().getName ()+" but is "+ newTemporal.getClass ().getName ());
        }
        throw new IllegalStateException("Value type is not a Temporal type");
    }
}
