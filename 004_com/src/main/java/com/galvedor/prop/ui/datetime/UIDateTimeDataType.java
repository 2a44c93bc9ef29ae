package com.galvedor.prop.ui.datetime;

import com.galvedor.prop.GDateTime;

/**
 * The data type of the value of a date/time component. The constants are in the order of the
 * {@link GDateTime.Type}s they stand for, so that both ordinals index the same tables (see
 * {@link UIDateTimeType}).
 */
public enum UIDateTimeDataType {
  LocalTime(GDateTime.Type.LocalTime),
  OffsetTime(GDateTime.Type.OffsetTime),
  LocalDate(GDateTime.Type.LocalDate),
  LocalDateTime(GDateTime.Type.LocalDateTime),
  OffsetDateTime(GDateTime.Type.OffsetDateTime),
  ZonedDateTime(GDateTime.Type.ZonedDateTime),
  ZoneId(GDateTime.Type.ZoneId);

  private final GDateTime.Type gDateTimeType;

  UIDateTimeDataType(GDateTime.Type gDateTimeType) {
    this.gDateTimeType = gDateTimeType;
  }

  /**
   * @return the type of the {@link GDateTime} values of this data type
   */
  public GDateTime.Type getGDateTimeType() {
    return gDateTimeType;
  }
}
