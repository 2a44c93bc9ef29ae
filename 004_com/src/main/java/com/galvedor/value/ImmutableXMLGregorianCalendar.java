package com.galvedor.value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * An unmodifiable {@link XMLGregorianCalendar}, so that it can be held as a value: it keeps a private copy of the
 * calendar it is created from, and its modifying methods throw {@link UnsupportedOperationException}. The
 * operations returning a new calendar ({@link #normalize()}, {@link #clone()}) return immutable calendars.
 */
public final class ImmutableXMLGregorianCalendar extends XMLGregorianCalendar {

    private final XMLGregorianCalendar calendar;

    /**
     * @param calendar the calendar to copy
     * @throws NullPointerException if the calendar is null
     */
    public ImmutableXMLGregorianCalendar(XMLGregorianCalendar calendar) {
        this.calendar = calendar instanceof ImmutableXMLGregorianCalendar
                ? ((ImmutableXMLGregorianCalendar) calendar).calendar
                : (XMLGregorianCalendar) calendar.clone();
    }

    private static UnsupportedOperationException immutable() {
        return new UnsupportedOperationException("ImmutableXMLGregorianCalendar cannot be modified");
    }

    @Override
    public void clear() {
        throw immutable();
    }

    @Override
    public void reset() {
        throw immutable();
    }

    @Override
    public void setYear(BigInteger year) {
        throw immutable();
    }

    @Override
    public void setYear(int year) {
        throw immutable();
    }

    @Override
    public void setMonth(int month) {
        throw immutable();
    }

    @Override
    public void setDay(int day) {
        throw immutable();
    }

    @Override
    public void setTimezone(int offset) {
        throw immutable();
    }

    @Override
    public void setHour(int hour) {
        throw immutable();
    }

    @Override
    public void setMinute(int minute) {
        throw immutable();
    }

    @Override
    public void setSecond(int second) {
        throw immutable();
    }

    @Override
    public void setMillisecond(int millisecond) {
        throw immutable();
    }

    @Override
    public void setFractionalSecond(BigDecimal fractional) {
        throw immutable();
    }

    @Override
    public void add(Duration duration) {
        throw immutable();
    }

    @Override
    public BigInteger getEon() {
        return calendar.getEon();
    }

    @Override
    public int getYear() {
        return calendar.getYear();
    }

    @Override
    public BigInteger getEonAndYear() {
        return calendar.getEonAndYear();
    }

    @Override
    public int getMonth() {
        return calendar.getMonth();
    }

    @Override
    public int getDay() {
        return calendar.getDay();
    }

    @Override
    public int getTimezone() {
        return calendar.getTimezone();
    }

    @Override
    public int getHour() {
        return calendar.getHour();
    }

    @Override
    public int getMinute() {
        return calendar.getMinute();
    }

    @Override
    public int getSecond() {
        return calendar.getSecond();
    }

    @Override
    public BigDecimal getFractionalSecond() {
        return calendar.getFractionalSecond();
    }

    @Override
    public int compare(XMLGregorianCalendar xmlGregorianCalendar) {
        return calendar.compare(xmlGregorianCalendar instanceof ImmutableXMLGregorianCalendar
                ? ((ImmutableXMLGregorianCalendar) xmlGregorianCalendar).calendar
                : xmlGregorianCalendar);
    }

    @Override
    public XMLGregorianCalendar normalize() {
        return new ImmutableXMLGregorianCalendar(calendar.normalize());
    }

    @Override
    public String toXMLFormat() {
        return calendar.toXMLFormat();
    }

    @Override
    public QName getXMLSchemaType() {
        return calendar.getXMLSchemaType();
    }

    @Override
    public boolean isValid() {
        return calendar.isValid();
    }

    @Override
    public GregorianCalendar toGregorianCalendar() {
        return calendar.toGregorianCalendar();
    }

    @Override
    public GregorianCalendar toGregorianCalendar(TimeZone timezone, Locale aLocale, XMLGregorianCalendar defaults) {
        return calendar.toGregorianCalendar(timezone, aLocale, defaults);
    }

    @Override
    public TimeZone getTimeZone(int defaultZoneoffset) {
        return calendar.getTimeZone(defaultZoneoffset);
    }

    /**
     * @return this instance: an immutable calendar needs no copy
     */
    @Override
    public Object clone() {
        return this;
    }
}
