package com.galvedor.prop.ui.datetime;

import com.galvedor.LocaleInfo;
import com.galvedor.prop.GDateTime;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Contract for a date/time UI value whose UIDateTimeType decides which parts (date, time, zone)
 * exist. The default setters replace one part and rebuild the whole value so the other parts
 * survive.
 */
public interface IUIDateTime {
  UIDateTimeType getUIDateTimeType();

  UIDateTimeDataType getDataType();

  GDateTime.Type getGDateTimeType();

  boolean isDataTypeEnforced();

  boolean setType(UIDateTimeType type, UIDateTimeDataType dataType, boolean enforceDataType);

  boolean isNullAllowed();

  boolean setNullAllowed(boolean nullAllowed);

  boolean setValueToNull();

  default boolean setValue(GDateTime value) {
    return setValue(value, null);
  }

  boolean setValue(GDateTime value, LocaleInfo li);

  GDateTime getValue();

  /**
   * Returns the zero value for the respective type:
   * <li>Date: {@link GDateTime#EPOCH_DATE}
   * <li>Time: {@link GDateTime#MIDNIGHT}
   * <li>Datetime: {@link LocalDateTime} for {@link GDateTime#EPOCH_DATE} and {@link LocalTime#MIDNIGHT}
   * <li>ZoneId: current zone's id
   */
  default GDateTime getDefaultValue() {
    return getDefaultValue(null);
  }

  /**
   * Returns the zero value for the respective type:
   * <li>Date: {@link GDateTime#EPOCH_DATE}
   * <li>Time: {@link GDateTime#MIDNIGHT}
   * <li>Datetime: {@link LocalDateTime} for {@link GDateTime#EPOCH_DATE} and {@link LocalTime#MIDNIGHT}
   * <li>ZoneId: current zone's id
   */
  default GDateTime getDefaultValue(LocaleInfo li) {
    // The li argument is not used here. ZoneId reads the current locale's zone, so its result can
    // differ between calls, while the other three types always give fixed values.
    switch (getUIDateTimeType()) {
      case Date:
        return GDateTime.EPOCH_DATE;
      case Time:
        return GDateTime.MIDNIGHT;
      case DateTime:
        return new GDateTime(LocalDateTime.of(GDateTime.EPOCH_DATE.getLocalDate(), LocalTime.MIDNIGHT));
      case ZoneId:
        return new GDateTime(LocaleInfo.getCurrent(false).getZoneId());
    }
    // Reached only if a constant is added to UIDateTimeType without a case here.
    throw new InternalError("Unknown type: " + getUIDateTimeType());
  }

  default boolean isTimeValueSupported() {
    switch (getUIDateTimeType()) {
      case Time:
      case DateTime:
        return true;
    }
    return false;
  }

  default boolean isTimeValueRequired() {
    // A time part is required only when nulls are rejected and the type is Time or DateTime.
    return !isNullAllowed() && isTimeValueSupported();
  }

  /**
   * Returns the time part or {@code null} if none is present.
   */
  default LocalTime getLocalTime() {
    GDateTime value = getValue();
    return value == null ? null : value.toLocalTime();
  }

  default boolean setTime(LocalTime localTime) {
    return setTime(localTime, null);
  }

  /**
   * @param localTime the time to set; must not be {@code null}
   */
  default boolean setTime(LocalTime localTime, LocaleInfo li) {
    if (localTime == null) {
      throw new NullPointerException("localTime is null");
    }
    // Each branch rebuilds the value from the old one so its date, offset or zone is kept. Types
    // without a time part throw instead of ignoring the call.
    switch (getUIDateTimeType()) {
      case Date:
        throw new IllegalArgumentException("Value is a date and has no time part");
      case Time: {
        GDateTime old = getValue();

        // An existing OffsetTime keeps its offset. With no old value or another type, a plain
        // LocalTime is set.
        if (old != null) {
          switch (old.getType()) {
            case OffsetTime:
              return setValue(new GDateTime(OffsetTime.of(localTime, old.getOffset())));
          }
        }
        return setValue(new GDateTime(localTime), li);
      }
      case ZoneId:
        throw new IllegalArgumentException("Value type ZoneId does not have a time part");
      case DateTime:
        GDateTime old = getValue();

        // For DateTime the date comes from the current value, so a null value cannot receive a
        // time.
        if (old == null) {
          throw new NullPointerException("Current value is null and thus does not have a date part");
        }
        switch (old.getType()) {
          case LocalDateTime: {
            LocalDateTime ldt = old.toLocalDateTime();
            return setValue(new GDateTime(LocalDateTime.of(ldt.toLocalDate(), localTime)));
          }
          case OffsetDateTime: {
            OffsetDateTime odt = old.toOffsetDateTime(li);
            return setValue(new GDateTime(OffsetDateTime.of(odt.toLocalDate(), localTime, odt.getOffset())));
          }
          case ZonedDateTime: {
            // ZonedDateTime.of moves a local time that falls in a daylight-saving gap forward by
            // the gap length, so the stored time can differ from localTime.
            ZonedDateTime zdt = old.toZonedDateTime(li);
            return setValue(new GDateTime(ZonedDateTime.of(zdt.toLocalDate(), localTime, zdt.getZone())));
          }
        }
        // Reached when the current value's type is none of the three date-time types.
        throw new IllegalArgumentException("Current value does not have a time part: " + old);
    }
    throw new InternalError("Unknown type: " + getUIDateTimeType());
  }

  default boolean isDateValueSupported() {
    switch (getUIDateTimeType()) {
      case Date:
      case DateTime:
        return true;
    }
    return false;
  }

  default boolean isDateValueRequired() {
    return !isNullAllowed() && isDateValueSupported();
  }

  /**
   * Returns the date.
   */
  default LocalDate getLocalDate() {
    GDateTime value = getValue();
    return value == null ? null : value.toLocalDate();
  }

  /**
   * Sets the date part of the value preserving any time and zone information.
   * This method is equivalent to {@link #setDate(LocalDate, LocaleInfo)} with {@code li == null}.
   *
   * @param localDate must not be {@code null}
   */
  default boolean setDate(LocalDate localDate) {
    return setDate(localDate, null);
  }

  /**
   * Sets the date part of the value preserving any time and zone information.
   *
   * @param localDate must not be {@code null}
   */
  default boolean setDate(LocalDate localDate, LocaleInfo li) {
    if (localDate == null) {
      throw new NullPointerException("localDate is null");
    }
    // Mirrors setTime: the time, offset or zone of the old value is kept and only the date is
    // replaced.
    switch (getUIDateTimeType()) {
      case Date: {
        GDateTime old = getValue();
        if (old != null) {
          switch (old.getType()) {
            case LocalDate:
              return setValue(new GDateTime(localDate));
          }
        }
        return setValue(new GDateTime(localDate), li);
      }
      case Time:
          throw new IllegalArgumentException("Value is a time and has no date part");
      case DateTime: {
        GDateTime old = getValue();
        // A DateTime value needs its old time part, so null throws here rather than assuming
        // midnight.
        if (old == null) {
          throw new NullPointerException("Current value is null and thus does not have a date part");
        }
        switch (old.getType()) {
          case LocalDateTime: {
            LocalDateTime ldt = old.toLocalDateTime();
            return setValue(new GDateTime(LocalDateTime.of(localDate, ldt.toLocalTime())));
          }
          case OffsetDateTime: {
            OffsetDateTime odt = old.toOffsetDateTime(li);
            return setValue(new GDateTime(OffsetDateTime.of(localDate, odt.toLocalTime(), odt.getOffset())));
          }
          case ZonedDateTime: {
            // As in setTime, ZonedDateTime.of may shift the time forward if the new date puts it
            // in a daylight-saving gap.
            ZonedDateTime zdt = old.toZonedDateTime(li);
            return setValue(new GDateTime(ZonedDateTime.of(localDate, zdt.toLocalTime(), zdt.getZone())));
          }
        }
        throw new IllegalArgumentException("Current value does not have a date part: " + old);
      }
      case ZoneId:
        throw new IllegalArgumentException("Current value does not have a date part: " + getValue());
    }
    throw new InternalError("Unknown type: " + getUIDateTimeType());
  }

  default ZoneId getZoneId() {
    GDateTime value = getValue();
    return value == null ? null : value.getZone();
  }

  default boolean setZoneId(ZoneId zone) {
    if (zone == null) {
      throw new NullPointerException("zone is null");
    }
    // Only ZoneId values and DateTime values of type ZonedDateTime carry a zone. All other
    // combinations throw.
    switch (getUIDateTimeType()) {
      case Date:
        throw new IllegalArgumentException("Value is a date and has no zone part");
      case Time:
        throw new IllegalArgumentException("Value is a time and has no zone part");
      case DateTime: {
        GDateTime old = getValue();
        if (old == null) {
          throw new NullPointerException("Current value is null and thus does not have a zone part");
        }
        switch (old.getType()) {
          case ZonedDateTime: {
            // The local date and time are kept and only the zone changes, so the instant moves:
            // 10:00 in the old zone stays 10:00 in the new one.
            LocalDateTime ldt = old.toLocalDateTime();
            return setValue(new GDateTime(ZonedDateTime.of(ldt, zone)));
          }
        }
        throw new IllegalArgumentException("Current value does not have a zone part: " + old);
      }
      case ZoneId:
        return setValue(new GDateTime(zone));
    }
    throw new InternalError("Unknown type: " + getUIDateTimeType());
  }

  /**
   * Returns the date/time format, 0-3.
   */
  int getFormat();

  /**
   * Sets the date/time format, 0-3.
   */
  boolean setFormat(int dtfmt);

  /**
   * Returns the minimum supported year.
   *
   * @return the minimum supported year or {@code -1} for the default year.
   */
  int getMinimumYear();

  /**
   * Returns the maximum supported year.
   *
   * @return the maximum supported year or {@code -1} for the default year.
   */
  int getMaximumYear();

  /**
   * Sets the minimum and maximum supported year.
   * @param minYear 0-10_000 or a negative value for the default year.
   * @param maxYear 0-10_000 or a negative value for the default year.
   */
  boolean setYearRange(int minYear, int maxYear);

  /**
   * Returns whether zone information is used.
   */
  boolean isZoneUsed();

  /**
   * Sets whether zone information is used.
   */
  boolean setUseZone(boolean yes);

  /**
   * Returns whether a calendar is used.
   */
  boolean isCalendarUsed();

  boolean setUseCalendar(boolean yes);

  boolean hasCalendarButton();

  boolean setUseCalendarButton(boolean yes);

  boolean isMillisecondsUsed();

  boolean setUseMilliseconds(boolean milliseconds);

  boolean isDayMonthCombined();

  boolean setCombineDayMonth(boolean dayMonth);
}
