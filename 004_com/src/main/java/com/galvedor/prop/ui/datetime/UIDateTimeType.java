/*
 * Lists the four kinds of value a date/time component can hold, each with the data types it
 * accepts; UIDateTime.setType checks combinations through isValid.
 */
package com.galvedor.prop.ui.datetime;

import com.galvedor.prop.GDateTime;

public enum UIDateTimeType {
  Time(UIDateTimeDataType.LocalTime, UIDateTimeDataType.OffsetTime),
  Date(UIDateTimeDataType.LocalDate),
  DateTime(UIDateTimeDataType.LocalDateTime, UIDateTimeDataType.OffsetDateTime, UIDateTimeDataType.ZonedDateTime),
  ZoneId(UIDateTimeDataType.ZoneId);

  private final boolean[] validFlags;
  private final UIDateTimeDataType[] supportedDataTypes;
  private final GDateTime.Type[] supportedGDateTimeTypes;

  UIDateTimeType(UIDateTimeDataType... dataTypes) {
    // Seven slots indexed by data type ordinal, marked true for each data type passed in.
    validFlags = new boolean[7];
    for (var dt : dataTypes) {
      validFlags[dt.ordinal()] = true;
    }
    supportedDataTypes = dataTypes;
    supportedGDateTimeTypes = new GDateTime.Type[dataTypes.length];
    for (var i = dataTypes.length; --i >= 0;) {
      supportedGDateTimeTypes[i] = dataTypes[i].getGDateTimeType();
    }
  }

  public boolean isValid(UIDateTimeDataType dataType) {
    return validFlags[dataType.ordinal()];
  }

  public boolean isValid(GDateTime value) {
    // Indexes the same table by the GDateTime.Type ordinal.
    return validFlags[value.getType().ordinal()];
  }

  public boolean isValid(GDateTime.Type gDateTimeType) {
    return validFlags[gDateTimeType.ordinal()];
  }

  public UIDateTimeDataType[] getSupportedDataTypes() {
    // Returns a copy, so callers cannot change the array shared by the enum constant.
    return supportedDataTypes.clone();
  }

  public GDateTime.Type[] getSupportedGDateTimeTypes() {
    return supportedGDateTimeTypes.clone();
  }

}
