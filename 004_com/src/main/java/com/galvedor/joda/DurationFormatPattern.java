/*
 * Builds a java.text.Format that turns a java.time.Duration, or a Long count of milliseconds, into
 * text and back. A null pattern uses ISO-8601 text through Duration.toString and Duration.parse;
 * "period" or "" uses Joda's word-based formatter, localized when a locale is given; any other
 * pattern is rejected when the Format is created. The anonymous Format keeps the formatter chosen
 * at creation.
 */
package com.galvedor.joda;

import com.galvedor.LocaleInfo;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.Duration;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Utility to create joda time duration Format.
 */

public class DurationFormatPattern {
	/**
	 * Create duration formatter for joda time interval in the specified pattern and locale.
	 * A null pattern formats and parses the ISO-8601 duration text.
	 * @param pattern the pattern to print/parse
	 * @param locale the locale
	 * @return duration formatter
	 */
	public static Format getPeriodFormatter (String pattern, LocaleInfo locale) {
		final PeriodFormatter periodFormatter;
		if (pattern == null)
			periodFormatter = null;
		else
			switch (pattern) {
			case "period":
			case "":
				if (locale == null)
					periodFormatter = PeriodFormat.wordBased();
				else
					periodFormatter = PeriodFormat.wordBased(locale.getLocale());
				break;
			default:
				throw new IllegalArgumentException("Unsupported pattern \"" + pattern + "\" for Duration value type");
			}

		return new Format() {
			@Override
			public StringBuffer format(Object obj, StringBuffer sbuf, FieldPosition fpos) {
				// A null value is written as the text "null" rather than rejected.
				if (obj == null) {
					sbuf.append("null");
				} else {
					Duration duration;
					if (obj instanceof Duration)
						duration = (Duration)obj;
					else if (obj instanceof Long)
						duration = Duration.ofMillis((long)obj);
					else
						throw new IllegalArgumentException("Object not a java.time.Duration");

					if (periodFormatter == null) {
						sbuf.append(duration.toString());
					} else {
						try {
							// Example: 90061001 ms gives days 1, hours 25 % 24 = 1, minutes 1501 %
							// 60 = 1, seconds 90061 % 60 = 1 and millis 1; weeks stay 0, so days
							// are never folded into weeks.
							Period period = new Period(0, 0, 0, (int)duration.toDays(),
									(int)(duration.toHours() % 24), (int)(duration.toMinutes() % 60),
									(int)(duration.toMillis() / 1000 % 60), (int)(duration.toMillis() % 1000),
									PeriodType.standard());
							periodFormatter.printTo(sbuf, period);
						} catch (Exception e) {
							throw new IllegalArgumentException("Period formatting error: " + e.getMessage(), e);
						}
					}
				}
				return sbuf;
			}

			@Override
			public Object parseObject(String source, ParsePosition pos) {
				throw new InternalError("Shouldn't be called");
			}

			@Override
			public Object parseObject(String source) throws ParseException {
				Object ret;
				if (periodFormatter == null) {
					try {
						ret = Duration.parse(source);
					} catch (Exception e) {
						ParseException ex = new ParseException("Duration format error", 0);
						ex.initCause(e);
						throw ex;
					}
				} else {
					try {
						// Joda's toStandardDuration rejects periods with years or months; that,
						// like any parse error, surfaces as a ParseException at offset 0.
						ret = Duration.ofMillis(periodFormatter.parsePeriod(source).toStandardDuration().getMillis());
					} catch (Exception e) {
						ParseException ex = new ParseException(e.getMessage(), 0);
						ex.initCause(e);
						throw ex;
					}
				}
				return ret;
			}
		};
	}
}
