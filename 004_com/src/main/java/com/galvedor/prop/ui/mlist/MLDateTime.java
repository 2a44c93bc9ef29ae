package com.galvedor.prop.ui.mlist;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GDateTime;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;

import java.time.DateTimeException;

/**
 * A list item of type {@link MLItemType#DATE_TIME}: a leading text and a date and/or time value, written to the VS
 * field of the item. The value is held in the item property as its ISO string (property {@link #PN_DT_VALUE}) and
 * its type (property {@link #PN_DT_TYPE}, the ordinal of the {@link GDateTime.Type}).
 */
public class MLDateTime extends MLFieldItem {

	public static final String PN_DT_VALUE = "dtValue";
	public static final String PN_DT_TYPE = "dtType";

	public static Object[] TABLE_COLUMN_NAME_OR_ATOMS = {"V_$text", Atom.VSCOLUMN, "V_$descr"};
	public static Value.Type[] TABLE_COLUMN_VALUE_TYPES = {Value.Type.KString, Value.Type.LocalDateTime, Value.Type.KString};

	private static final String[] updatePropertyNames = {PN_DT_VALUE};

	private GDateTime value;
	private GDateTime.Type valueType = GDateTime.Type.LocalDateTime;

	MLDateTime(IMListContentProvider contentProvider, VSRow vsRow) {
		super(contentProvider, vsRow);
	}

	@Override
	public MLItemType getType() {
		return MLItemType.DATE_TIME;
	}

	@Override
	public void initialize(MLItemProp prop) {
		applyToProp(prop);
		VSField field = prop.getVSField();
		if (field != null) {
			readFromVSField(field);
		}
		GDateTime v;
		GDateTime.Type t;
		synchronized (this) {
			v = value;
			t = valueType;
		}
		prop.setPropValue(Atom.TYPE, Integer.valueOf(MLItemType.DATE_TIME.type), IntProp.class);
		prop.setPropValue(PN_DT_TYPE, Integer.valueOf(t.ordinal()), IntProp.class);
		prop.setPropValue(PN_DT_VALUE, v != null ? v.getValueString() : null, StringProp.class);
	}

	@Override
	String[] getUpdatePropertyNames() {
		return updatePropertyNames;
	}

	@Override
	void fillProps(PropCnr context, MLItemProp prop) {
		loadFromProps(context, prop);
		GDateTime.Type[] types = GDateTime.Type.values();
		int typeIndex = context.getInt(PN_DT_TYPE, GDateTime.Type.LocalDateTime.ordinal());
		GDateTime.Type t = typeIndex >= 0 && typeIndex < types.length ? types[typeIndex] : GDateTime.Type.LocalDateTime;
		String s = context.getString(PN_DT_VALUE);
		GDateTime v = null;
		if (s != null && !s.isEmpty()) {
			try {
				v = GDateTime.fromString(t, s);
			} catch (DateTimeException ex) {
				ILog.WARNING(getClass(), "Invalid date/time value in list item: " + s, ex);
			}
		}
		synchronized (this) {
			valueType = t;
			value = v;
		}
		if (context == prop) {
			Object fieldValue = v != null ? v.getValue() : null;
			writeToVSField(prop, field -> field.setValue(fieldValue, true, prop));
		}
	}

	/**
	 * Sets the value of the VS field to the item, when it is a date and/or time.
	 */
	@Override
	void readFromVSField(VSField field) {
		Value raw = field.getRawValue();
		GDateTime v = null;
		if (raw != null && !raw.isNull()) {
			try {
				v = GDateTime.fromValue(raw);
			} catch (IllegalArgumentException ex) {
				ILog.WARNING(getClass(), "VS field of a date/time list item has no date/time value", field, ex);
				return;
			}
		}
		setValue(v);
	}

	/**
	 * Sets the value.
	 *
	 * @param value the value, or <code>null</code>
	 * @return <code>true</code> if changed
	 */
	public boolean setValue(GDateTime value) {
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			if (prop == null && (value != null ? value.equals(this.value) : this.value == null)) {
				return false;
			}
			this.value = value;
			if (value != null) {
				this.valueType = value.getType();
			}
		}
		if (prop == null || prop.isDisposed()) {
			return true;
		}
		boolean changed = prop.setPropValue(PN_DT_TYPE, Integer.valueOf(valueType.ordinal()), IntProp.class);
		changed |= prop.setPropValue(PN_DT_VALUE, value != null ? value.getValueString() : null, StringProp.class);
		return changed;
	}
}
