package com.galvedor.value;

import com.galvedor.LocaleInfo;

import java.time.LocalDate;
import java.time.MonthDay;

/**
 * The {@link MonthDay} value objects; a number is <code>month*100+day</code>, a date gives its month and day.
 */
public class MonthDayValue extends TemporalValueObject<MonthDay> {

    /** Creates the value object handler */
    public MonthDayValue() {
        super(MonthDay.class, Kind.DATE, MonthDay::from);
    }

    @Override
    public MonthDay createDefault() {
        return MonthDay.now(currentZone());
    }

    @Override
    protected MonthDay parseCanonical(final String value) {
        return MonthDay.parse(value);
    }

    @Override
    protected MonthDay convertValue(final Object value, final LocaleInfo locale) {
        if (value instanceof Number) {
            final int number = Conversions.toBigDecimal(value).intValueExact();
            return MonthDay.of(number / 100, number % 100);
        }
        final LocalDate date = Conversions.toLocalDate(value, locale);
        return date != null ? MonthDay.from(date) : null;
    }
}
