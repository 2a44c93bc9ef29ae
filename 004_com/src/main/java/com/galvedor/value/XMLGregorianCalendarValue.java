package com.galvedor.value;

import com.galvedor.LocaleInfo;
import com.galvedor.Value;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The XML calendar value objects, held as {@link ImmutableXMLGregorianCalendar}. The canonical form is the XML
 * lexical form. A java.time value converts to the XML calendar with the same fields (a local value has no time zone),
 * a number is taken as epoch milliseconds.
 */
public class XMLGregorianCalendarValue extends AbstractValueObject<ImmutableXMLGregorianCalendar> {

    private static final int UNDEFINED = DatatypeConstants.FIELD_UNDEFINED;

    /** Creates the value object handler */
    public XMLGregorianCalendarValue() {
        super(ImmutableXMLGregorianCalendar.class);
    }

    @Override
    public ImmutableXMLGregorianCalendar createDefault() {
        return new ImmutableXMLGregorianCalendar(Value.getXMLDataFactory().newXMLGregorianCalendar(GregorianCalendar.from(ZonedDateTime.now(LocaleInfo.getNonNull(null, false).getZoneId()))));
    }

    @Override
    public ImmutableXMLGregorianCalendar parse(final String value) throws ParseException {
        try {
            return new ImmutableXMLGregorianCalendar(Value.getXMLDataFactory().newXMLGregorianCalendar(value.trim()));
        } catch (IllegalArgumentException ex) {
            throw parseException(value, ex);
        }
    }

    @Override
    protected String format(final ImmutableXMLGregorianCalendar value) {
        return value.toXMLFormat();
    }

    @Override
    protected ImmutableXMLGregorianCalendar convertValue(final Object value, final LocaleInfo locale) {
        final DatatypeFactory factory = Value.getXMLDataFactory();
        final XMLGregorianCalendar calendar;
        if (value instanceof XMLGregorianCalendar) {
            calendar = (XMLGregorianCalendar)value;
        } else if (value instanceof LocalDateTime) {
            final LocalDateTime dt = (LocalDateTime)value;
            calendar = factory.newXMLGregorianCalendar(dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth(), dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getNano() / 1_000_000, UNDEFINED);
        } else if (value instanceof LocalDate) {
            final LocalDate d = (LocalDate)value;
            calendar = factory.newXMLGregorianCalendarDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), UNDEFINED);
        } else if (value instanceof LocalTime) {
            final LocalTime t = (LocalTime)value;
            calendar = factory.newXMLGregorianCalendarTime(t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1_000_000, UNDEFINED);
        } else if (value instanceof OffsetTime) {
            final OffsetTime t = (OffsetTime)value;
            calendar = factory.newXMLGregorianCalendarTime(t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1_000_000, t.getOffset().getTotalSeconds() / 60);
        } else if (value instanceof Year) {
            calendar = factory.newXMLGregorianCalendarDate(((Year)value).getValue(), UNDEFINED, UNDEFINED, UNDEFINED);
        } else if (value instanceof YearMonth) {
            final YearMonth ym = (YearMonth)value;
            calendar = factory.newXMLGregorianCalendarDate(ym.getYear(), ym.getMonthValue(), UNDEFINED, UNDEFINED);
        } else if (value instanceof MonthDay) {
            final MonthDay md = (MonthDay)value;
            calendar = factory.newXMLGregorianCalendarDate(UNDEFINED, md.getMonthValue(), md.getDayOfMonth(), UNDEFINED);
        } else {
            final ZonedDateTime dateTime = Conversions.toZonedDateTime(value, locale);
            if (dateTime == null) {
                return null;
            }
            calendar = factory.newXMLGregorianCalendar(GregorianCalendar.from(dateTime));
        }
        return new ImmutableXMLGregorianCalendar(calendar);
    }
}
