package com.galvedor.prop.ui.mlist;

import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

/**
 * A list item of type {@link MLItemType#TEXT_ENTRY}: a leading text and an entry field whose text is written to the
 * VS field of the item.
 */
public class MLText extends MLFieldItem {

	public static final String PN_EF_TEXT = "efText";
	public static final String PN_EF_HINT = "hint";
	public static final String PN_EF_MAXIMUM_LENGTH = "maxlen";

	public static Object[] TABLE_COLUMN_NAME_OR_ATOMS = {"V_$text", Atom.VSCOLUMN, "V_$descr"};
	public static Value.Type[] TABLE_COLUMN_VALUE_TYPES = {Value.Type.KString, Value.Type.String, Value.Type.KString};

	private static final String[] updatePropertyNames = {PN_EF_TEXT};

	private String text;
	private KString hint;
	private int maximumLength;

	MLText(IMListContentProvider contentProvider, VSRow vsRow) {
		super(contentProvider, vsRow);
	}

	@Override
	public MLItemType getType() {
		return MLItemType.TEXT_ENTRY;
	}

	@Override
	public void initialize(MLItemProp prop) {
		applyToProp(prop);
		String eText;
		KString eHint;
		Integer eMaxLen;
		synchronized (this) {
			eText = text;
			eHint = hint;
			eMaxLen = maximumLength > 0 ? Integer.valueOf(maximumLength) : null;
		}
		VSField field = prop.getVSField();
		if (field != null) {
			eText = field.get_String();
			synchronized (this) {
				text = eText;
			}
		}
		prop.setPropValue(Atom.TYPE, Integer.valueOf(MLItemType.TEXT_ENTRY.type), IntProp.class);
		prop.setPropValue(PN_EF_HINT, eHint, PlainKStringProp.class);
		prop.setPropValue(PN_EF_MAXIMUM_LENGTH, eMaxLen, IntProp.class);
		prop.setPropValue(PN_EF_TEXT, eText, StringProp.class);
	}

	@Override
	String[] getUpdatePropertyNames() {
		return updatePropertyNames;
	}

	@Override
	void fillProps(PropCnr context, MLItemProp prop) {
		loadFromProps(context, prop);
		String entered = context.getString(PN_EF_TEXT);
		synchronized (this) {
			hint = context.getPropValue(PN_EF_HINT, KString.class);
			maximumLength = context.getInt(PN_EF_MAXIMUM_LENGTH, 0);
			text = entered;
		}
		if (context == prop) {
			writeToVSField(prop, field -> field.set_String(entered != null ? entered : ""));
		}
	}

	@Override
	void readFromVSField(VSField field) {
		setText(field.get_String());
	}

	/**
	 * Sets the text of the entry field.
	 *
	 * @return <code>true</code> if changed
	 */
	public boolean setText(String text) {
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			if (prop == null && (text != null ? text.equals(this.text) : this.text == null)) {
				return false;
			}
			this.text = text;
		}
		return prop != null && !prop.isDisposed() ? prop.setPropValue(PN_EF_TEXT, text, StringProp.class) : true;
	}
}
