/*
 * A date/time UI component that keeps its value and display settings as props. The kind of value
 * (time, date, date-time or zone) and its concrete data type are packed into a single TYPE int
 * prop and also cached in fields. setType writes both, and onEventSelf decodes the prop again when
 * an event changes it. Every value goes through setValue, which converts a value of another type
 * or rejects it. setComponentToVSField and onValueChanged copy the value to and from a bound
 * VSField inside enterVSProcessing/exitVSProcessing. Display options are stored as props only when
 * they differ from the default.
 */
package com.galvedor.prop.ui.datetime;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.DateTimeProp;
import com.galvedor.prop.GDateTime;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.IUIFocusComp;
import com.galvedor.prop.ui.IUIHint;
import com.galvedor.prop.ui.IUILabelForTarget;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.value.IUIDateTimeComponent;
import com.galvedor.prop.ui.value.IUINullableValueComponent;
import com.galvedor.prop.vs.VSField;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjuster;

public class UIDateTime extends UIComp implements IUIFocusComp, IUIHint, IUILabelForTarget,
    IUIDateTime, IUIDateTimeComponent , IUINullableValueComponent {

  /**
   * These three fields cache the decoded TYPE prop so the getters need not decode it. They start
   * at Time/LocalTime/not enforced, the same values that event 3 in onEventSelf restores.
   */
  private UIDateTimeType uiType = UIDateTimeType.Time;
  private UIDateTimeDataType dataTypeValue = UIDateTimeDataType.LocalTime;
  private boolean dataTypeEnforced;


  public UIDateTime() {
  }

  public UIDateTime(Atom name) {
    super(name);
  }

  public UIDateTime(Atom name, GProp<?>[] props) throws PropException {
    super(name, props);
  }


  @Override
  public int getDeviceType() {
    return 0;
  }

  @Override
  public UIDateTimeType getUIDateTimeType() {
    return uiType;
  }

  @Override
  public UIDateTimeDataType getDataType() {
    return dataTypeValue;
  }

  @Override
  public GDateTime.Type getGDateTimeType() {
    return dataTypeValue.getGDateTimeType();
  }

  @Override
  public boolean isDataTypeEnforced() {
    return dataTypeEnforced;
  }

  @Override
  public boolean setType(UIDateTimeType type, UIDateTimeDataType dataType, boolean enforceDataType) {
    // Rejects combinations the enum does not list; for example, Date with a LocalTime data type
    // throws, because Date accepts only LocalDate.
    if (!type.isValid(dataType)) {
      throw new IllegalArgumentException("Invalid combination of type " + type + " and datatype " + dataType);
    }
    // bit 0: enforced flag, bits 1-2: type ordinal, bits 3+: data type ordinal
    final int i = (enforceDataType ? 1 : 0) | (type.ordinal() << 1) | (dataType.ordinal() << 3);
    // If the packed value is unchanged, this returns false and leaves the cached fields untouched.
    if (getInt(Atom.TYPE) == i) {
      return false;
    }
    uiType = type;
    dataTypeValue = dataType;
    // The field is forced to true for ZoneId, while the packed int keeps only the passed
    // enforceDataType bit.
    dataTypeEnforced = enforceDataType || type == UIDateTimeType.ZoneId;
    return setInt(Atom.TYPE, i);
  }

  @Override
  public void onEventSelf(GEvent evt) {
    super.onEventSelf(evt);
    switch (evt.getEventID()) {
      // Events 1 and 2 on this component's own TYPE prop decode it again, keeping the cached
      // fields in step when the prop changes without going through setType.
      case 1, 2 -> {
        GProp<?> prop = evt.getEventTarget();
        if (prop.getParent() == this && Atom.TYPE.equals(prop.getPropAtom())) {
          applyTypeProp((Integer) prop.getPropValue());
        }
      }
      // Event 3 on the TYPE prop resets the cached fields to their initial defaults.
      case 3 -> {
        GProp<?> prop = evt.getEventTarget();
        if (prop.getParent() == this && Atom.TYPE.equals(prop.getPropAtom())) {
          uiType = UIDateTimeType.Time;
          dataTypeValue = UIDateTimeDataType.LocalTime;
          dataTypeEnforced = false;
        }
      }
    }
  }

  /**
   * Decodes the int packed by setType; a null value is read as 0. Example: 37 (binary 100101)
   * gives enforced = true from bit 0, type index (37 >>> 1) & 3 = 2 = DateTime, and data type
   * ordinal 37 >>> 3 = 4. Unlike setType, this does not force the enforced flag for ZoneId.
   */
  private void applyTypeProp(Integer value) {
    int i = value != null ? value : 0;
    dataTypeEnforced = (i & 0x1) != 0;
    uiType = UIDateTimeType.values()[(i >>> 1) & 0x3];
    dataTypeValue = UIDateTimeDataType.values()[i >>> 3];
  }

  @Override
  public int setComponentToVSField() {
    return setComponentToVSField(this, getVSField());
  }

  /**
   * Returns 1 when the field was written, -1 after a conversion error shown on comp, and 0 when
   * there is no field, entry is refused, or another exception was logged.
   */
  public static int setComponentToVSField(UIComp comp, VSField field) {
    if (field != null && comp.enterVSProcessing(field)) {
      try {
        GDateTime v = comp.getPropValue(Atom.VALUE, GDateTime.class);
        if (v != null) {
          Value.Type vt = field.getValueType();
          switch (v.getType()) {
            // A time-only value on a field that holds a full date-time adjusts the field's current
            // value, so its date and offset or zone are kept. For any other field type the inner
            // switch matches nothing, and control reaches the plain copy below the switch.
            case LocalTime, OffsetTime -> {
              switch (vt) {
                case LocalDateTime, OffsetDateTime, ZonedDateTime -> {
                  field.adjustValue((TemporalAdjuster) v.getValue(), field);
                  comp.setVSFieldMessageToComponent(field, true);
                  return 1;
                }
              }
            }
            // A date-only value is handled the same way, keeping the field's time part.
            case LocalDate -> {
              switch (vt) {
                case LocalDateTime, OffsetDateTime, ZonedDateTime -> {
                  field.adjustValue((TemporalAdjuster) v.getValue(), field);
                  comp.setVSFieldMessageToComponent(field, true);
                  return 1;
                }
              }
            }
            // A zone on a ZonedDateTime field changes that field's zone. For any other field type,
            // the field receives the zone name as text.
            case ZoneId -> {
              if (vt == Value.Type.ZonedDateTime) {
                field.adjustValue(v.getZone(), field);
                comp.setVSFieldMessageToComponent(field, true);
                return 1;
              }
              field.setValue(v.getGivenZoneName());
              comp.setVSFieldMessageToComponent(field, true);
              return 1;
            }
          }
        }
        // Fallback: replaces the field's value with the raw value, or clears it when the component
        // has no value.
        field.setValue(v != null ? v.getValue() : null, true, comp);
        comp.setVSFieldMessageToComponent(field, true);
        return 1;
      } catch (ValueConversionException ex) {
        comp.setErrorMessage(ex);
        return -1;
      } catch (Exception ex) {
        ILog.SEVERE(UIDateTime.class, "Failed setComponentToVSField: probably invalid VSField value or inconsitent UIDateTime value (should only happen in the Designer)", ex);
        return 0;
      } finally {
        // Releases the guard on every path, including the returns inside the try block.
        comp.exitVSProcessing();
      }
    }
    return 0;
  }

  @Override
  public void onValueChanged(VSField vsField, Value value, GProp<?> prop, IPostEventProcessing handler) {
    // The early return comes before the try, so exitVSProcessing runs only after a successful
    // enterVSProcessing.
    if (vsField != this.vsField || !enterVSProcessing(vsField)) {
      return;
    }
    try {
      // If the Value is null while nulls are not allowed, setValue throws a NullPointerException.
      // That exception, like conversion failures from fromValue or setValue, is caught below and
      // shown as an error message instead of being thrown.
      setValue(value.isNull() ? null : GDateTime.fromValue(value));
    } catch (IllegalArgumentException | IllegalStateException | NullPointerException ex) {
      setErrorMessage(getErrorMessageEx(null, ex));
    } finally {
      exitVSProcessing();
    }
  }

  /**
   * IUIDateTime declares these methods abstract; the explicit super calls select the
   * IUINullableValueComponent defaults.
   */
  @Override
  public boolean isNullAllowed() {
    return IUINullableValueComponent.super.isNullAllowed();
  }

  @Override
  public boolean setNullAllowed(boolean nullAllowed) {
    return IUINullableValueComponent.super.setNullAllowed(nullAllowed);
  }

  @Override
  public boolean setValueToNull() {
    return IUINullableValueComponent.super.setValueToNull();
  }

  @Override
  public boolean setValue(GDateTime value) {
    return setValue(value, null);
  }

  @Override
  public boolean setValue(GDateTime value, LocaleInfo li) {
    // A null value is stored as the absence of the VALUE prop, and only when nulls are allowed.
    if (value == null) {
      if (!isNullAllowed()) {
        throw new NullPointerException("Null value is not allowed");
      }
      return removeProp2(Atom.VALUE);
    }
    // Example: with data type LocalTime and no enforcement, a LocalDateTime value is converted
    // through toType(LocalTime, li) before it is stored. With enforcement, the same value throws.
    // A value already of the configured type is stored as given.
    GDateTime.Type gt = dataTypeValue.getGDateTimeType();
    if (!value.getType().equals(gt)) {
      if (dataTypeEnforced) {
        throw new IllegalArgumentException("Datatype must be " + dataTypeValue);
      }
      value = value.toType(gt, li);
    }

    return setProp2(new DateTimeProp(Atom.VALUE, value));
  }

  @Override
  public GDateTime getValue() {
    return getPropValue(Atom.VALUE, GDateTime.class);
  }

  /**
   * These explicit super calls select the IUIDateTime default bodies for the overridden members.
   */
  @Override
  public GDateTime getDefaultValue() {
    return IUIDateTime.super.getDefaultValue();
  }

  @Override
  public boolean isTimeValueSupported() {
    return IUIDateTime.super.isTimeValueSupported();
  }

  @Override
  public boolean isTimeValueRequired() {
    return IUIDateTime.super.isTimeValueRequired();
  }

  @Override
  public boolean isDateValueSupported() {
    return IUIDateTime.super.isDateValueSupported();
  }

  @Override
  public boolean isDateValueRequired() {
    return IUIDateTime.super.isDateValueRequired();
  }

  @Override
  public LocalDate getLocalDate() {
    return IUIDateTime.super.getLocalDate();
  }

  @Override
  public boolean setDate(LocalDate localDate) {
    return IUIDateTime.super.setDate(localDate);
  }

  @Override
  public boolean setDate(LocalDate localDate, LocaleInfo li) {
    return IUIDateTime.super.setDate(localDate, li);
  }

  @Override
  public ZoneId getZoneId() {
    return IUIDateTime.super.getZoneId();
  }

  @Override
  public boolean setZoneId(ZoneId zone) {
    return IUIDateTime.super.setZoneId(zone);
  }

  @Override
  public int getFormat() {
    // An absent prop reads as 3, and setFormat removes the prop for 3, so only formats 0 to 2 are
    // ever stored.
    return getInt("format", 3);
  }

  @Override
  public boolean setFormat(int dtfmt) {
    if (dtfmt < 0 || dtfmt > 3) {
      throw new IllegalArgumentException("Format range error (0-3): " + dtfmt);
    }
    return dtfmt == 3 ? removeProp2("format") : setInt("format", dtfmt);
  }

  @Override
  public int getMinimumYear() {
    return getInt("minY", -1);
  }

  @Override
  public int getMaximumYear() {
    return getInt("maxY", -1);
  }

  @Override
  public boolean setYearRange(int minYear, int maxYear) {
    // The order check runs first on the raw values. So (2000, -1) throws "min > max" even though
    // -1 means default, while (-1, 2000) passes.
    if (minYear > maxYear) {
      throw new IllegalArgumentException("min > max");
    }
    // Any value from -10 to -1 passes this check and means default. It is stored by removing the
    // prop, so the getter then reads -1.
    if (minYear < -10 || minYear > 10_000) {
      throw new IllegalArgumentException("min range error (-1 or 0-10_0000): " + minYear);
    }
    if (maxYear < -10 || maxYear > 10_000) {
      throw new IllegalArgumentException("max range error (-1 or 0-10_0000): " + maxYear);
    }
    // Both props are always processed; the result is true if either call returned true.
    boolean b = false;
    if (minYear < 0) {
      b = removeProp2("minY");
    } else {
      b = setInt("minY", minYear);
    }
    if (maxYear < 0) {
      b |= removeProp2("maxY");
    } else {
      b |= setInt("maxY", maxYear);
    }
    return b;
  }

  @Override
  public boolean isZoneUsed() {
    return getBool("useZone");
  }

  @Override
  public boolean setUseZone(boolean yes) {
    // Only true is stored; false removes the prop. The other flag setters below follow the same
    // pattern.
    return yes ? setBool("useZone", true) : removeProp2("useZone");
  }

  @Override
  public boolean isCalendarUsed() {
    return getBool("useCal");
  }

  @Override
  public boolean setUseCalendar(boolean yes) {
    return yes ? setBool("useCal", true) : removeProp2("useCal");
  }

  @Override
  public boolean hasCalendarButton() {
    return getBool("selCal");
  }

  @Override
  public boolean setUseCalendarButton(boolean yes) {
    return yes ? setBool("selCal", true) : removeProp2("selCal");
  }

  @Override
  public boolean isMillisecondsUsed() {
    return getBool("useMS");
  }

  @Override
  public boolean setUseMilliseconds(boolean milliseconds) {
    return milliseconds ? setBool("useMS", true) : removeProp2("useMS");
  }

  @Override
  public boolean isDayMonthCombined() {
    return getBool("dm");
  }

  @Override
  public boolean setCombineDayMonth(boolean dayMonth) {
    return dayMonth ? setBool("dm", true) : removeProp2("dm");
  }

  public int getVisualLength() {
    return 15;
  }

  @Override
  public Size getApproximateSize() {
    return new Size(0, 0);
  }

}
