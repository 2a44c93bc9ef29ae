package com.galvedor.prop.ui.mlist;

import com.galvedor.GenericListener;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.EntryFieldType;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

/**
 * A multi-line list item of type {@link MLItemType#NUMERIC_SPINNER} with an entry field.
 */
public class MLSpinner extends MLItem implements IMLActionButtonListener, IMLArrowActionListener {

	/**
	 * These names are the property keys this item reads and writes on its item property.
	 * Entry-field settings left at their default are sent as null rather than as a value.
	 */
	public static final String PN_EF_HINT = "hint";
	public static final String PN_EF_VISUAL_LENGTH = "efLength";
	public static final String PN_EF_MAXIMUM_LENGTH = "maxlen";
	public static final String PN_EF_ALIGN = "efAlign";
	public static final String PN_EF_CHAR_UPDATE = "$charUpdate";
	public static final String PN_EF_CHAR_CASE = "ccase";
	public static final String PN_EF_TEXT = "spText";
	public static final String PN_EF_TYPE = "fldType";
	public static final String PN_SELECTED_ROW = "selRow";

	public static final String PN_VALUE_MINIMUM = "min";
	public static final String PN_VALUE_MAXIMUM = "max";
	public static final String PN_VALUE_STEP = "step";
	public static final String PN_NULLABLE = "nullable";

	public static final String PN_VS_SELECTION = "vsfSel";
	public static final String PN_VS_COLUMN = "selColumn";
	public static final String PN_TABLE_SELECT = "tableSel";
	public static final String PN_TRANSLATE = "selColumnX";
	public static final String PN_COLUMN_SORT = "lstSort";
	public static final String PN_HTML_LIST = "lstHTML";
	public static final String PN_SPIN_TYPE = "spin";
	public static final String PN_ARROW = "arrow";

	/**
	 * The column order matters. Index 0 is the leading text (getLeadingTextColumn), index 1 is the
	 * bound value field that refreshFromVS reads, and index 2 is the description
	 * (getDescriptionColumn). TABLE_COLUMN_VALUE_TYPES must stay parallel to this array.
	 */
	public static Object[] TABLE_COLUMN_NAME_OR_ATOMS =
			new Object[] {"V_$text", Atom.VSCOLUMN, "V_$descr"};
	public static Value.Type[] TABLE_COLUMN_VALUE_TYPES =
			new Value.Type[] {Value.Type.KString, Value.Type.String, Value.Type.KString};

	private KString hint;
	private int maximumLength;
	private boolean entryFieldAligned;
	private boolean charUpdate;
	private int charCase;
	private EntryFieldType entryFieldType;
	private String entryFieldText;
	private boolean arrowDisplayed;

	private GenericListener<IMLArrowActionListener> arrowActionListeners;
	private GenericListener<IMLActionButtonListener> actionButtonListeners;
	private VSField cachedVSField;

	/**
	 * Creates a new list item of type {@link MLItemType#NUMERIC_SPINNER}
	 * @param leadingText    leading text of the item
	 * @param arrowDisplayed whether the arrow is displayed
	 */
	public MLSpinner(String leadingText, boolean arrowDisplayed) {
		if (leadingText != null) {
			this.leadingText = KString.newPlainKString(leadingText);
		}
		this.arrowDisplayed = arrowDisplayed;
	}

	/**
	 * Creates a new list item of type {@link MLItemType#NUMERIC_SPINNER}
	 * @param leadingText    leading text of the item
	 * @param arrowDisplayed whether the arrow is displayed
	 */
	public MLSpinner(KString leadingText, boolean arrowDisplayed) {
		this.leadingText = leadingText;
		this.arrowDisplayed = arrowDisplayed;
	}

	/**
	 * Used for rows supplied by a content provider. Leading text and arrow state come from the row
	 * and props, not from constructor arguments.
	 */
	MLSpinner(IMListContentProvider cp, VSRow row) {
		super(cp, row);
	}

	@Override
	public MLItemType getType() {
		return MLItemType.NUMERIC_SPINNER;
	}

	@Override
	protected int getLeadingTextColumn() {
		return 0;
	}

	@Override
	protected int getDescriptionColumn() {
		return 2;
	}

	@Override
	public void refreshFromVS(int[] columnIndices) {
		// columnIndices[1] is the value column. A negative index means the column is absent, and
		// the entry field text is then left as it is.
		if (updateFromColumns(columnIndices)) {
			int index = columnIndices[1];
			if (index >= 0) {
				VSField field = vsRow.getField(index);
				MLItemProp prop = getItemProp();
				// The field is only read while enterVSProcessing accepts it. The finally block
				// always pairs it with exitVSProcessing, even if reading or setting the text
				// throws.
				if (field != null && prop != null && prop.enterVSProcessing(field)) {
					// Remembered so that writeEntryFieldTextToVSField writes back to this row's
					// field before falling back to the prop's own field.
					cachedVSField = field;
					try {
						prop.clearErrorMessage();
						setEntryFieldText(field.get_String());
					}
					finally {
						prop.exitVSProcessing();
					}
				}
			}
		}
	}

	/**
	 * Pushes the full state to a freshly attached prop. Fields are copied under the lock, and the
	 * props are set outside it.
	 */
	@Override
	public void initialize(MLItemProp prop) {
		applyToProp(prop);
		KString eHint;
		Integer eMaxLen;
		Boolean eAligned;
		Boolean eCharUpdate;
		Integer aPos;
		Integer eType;
		String eTextLeft;
		Boolean bArrow;

		synchronized (this) {
			eHint = hint;
			// A zero length, a zero char case and false flags become null, so the property is left
			// unset rather than given its default value.
			eMaxLen = (maximumLength > 0) ? maximumLength : null;
			eAligned = (entryFieldAligned) ? Boolean.TRUE : null;
			eCharUpdate = (charUpdate) ? Boolean.TRUE : null;
			aPos = (charCase > 0) ? charCase : null;
			// NORMAL and a null type are both sent as 0. Any other type is sent as its enum
			// ordinal.
			eType = (entryFieldType != null && !EntryFieldType.NORMAL.equals(entryFieldType)) ? entryFieldType.ordinal() : 0;
			eTextLeft = entryFieldText;
			bArrow = (arrowDisplayed) ? Boolean.TRUE : null;
		}
		VSField vsfPrimary = prop.getVSField();
		// A bound VS field takes priority over the stored text, and it also overwrites
		// entryFieldText.
		if (vsfPrimary != null) {
			entryFieldText = vsfPrimary.get_String();
			eTextLeft = entryFieldText;
		}

		prop.setPropValue(Atom.TYPE, MLItemType.NUMERIC_SPINNER.type, IntProp.class);
		prop.setPropValue(PN_EF_HINT, eHint, PlainKStringProp.class);
		prop.setPropValue(PN_EF_MAXIMUM_LENGTH, eMaxLen, IntProp.class);
		prop.setPropValue(PN_EF_ALIGN, eAligned, BoolProp.class);
		prop.setPropValue(PN_EF_CHAR_UPDATE, eCharUpdate, BoolProp.class);
		prop.setPropValue(PN_EF_CHAR_CASE, aPos, IntProp.class);
		prop.setPropValue(PN_EF_TYPE, eType, IntProp.class);
		prop.setPropValue(PN_EF_TEXT, eTextLeft, StringProp.class);
		prop.setPropValue(PN_ARROW, bArrow, BoolProp.class);
	}

	/**
	 * Only the entry field text is reported as a property that changes from the client side.
	 */
	private static final String[] updatePropertyNames = {
			PN_EF_TEXT};

	@Override
	String[] getUpdatePropertyNames() {
		return updatePropertyNames;
	}

	@Override
	void fillProps(PropCnr pc, MLItemProp prop) {

		// Reads the state back from the props. Missing values fall back to 0, false or null. The
		// text is then written to the VS field.
		loadFromProps(pc, prop);
		hint = pc.getPropValue(PN_EF_HINT, KString.class);
		maximumLength = pc.getInt(PN_EF_MAXIMUM_LENGTH, 0);
		entryFieldAligned = pc.getBool(PN_EF_ALIGN, false);
		charUpdate = pc.getBool(PN_EF_CHAR_UPDATE, false);
		charCase = pc.getInt(PN_EF_CHAR_CASE, 0);
		int eft = pc.getInt(PN_EF_TYPE, 0);
		String text = pc.getString(PN_EF_TEXT);
		entryFieldText = text;
		arrowDisplayed = pc.getBool(PN_ARROW, false);
		EntryFieldType[] efta = EntryFieldType.values();
		// An ordinal outside the enum range, such as a negative value or one too large, falls back
		// to NORMAL instead of throwing.
		entryFieldType = (eft >= 0 && eft < efta.length) ? efta[eft] : EntryFieldType.NORMAL;
		writeEntryFieldTextToVSField(prop, text);
	}

	/**
	 * Returns the entry field hint.
	 * @return entry field hint, or null if none is set
	 */
	public KString getHint() {
		return this.hint;
	}

	/**
	 * Sets the entry field hint.
	 * @param hint entry field hint
	 * @return True if something's changed
	 */
	public boolean setHint(String hint) {
		return setHint((hint != null) ? KString.newPlainKString(hint) : null);
	}

	/**
	 * Sets the entry field hint, which must be a PLAIN KString.
	 * @param hint entry field hint
	 * @return True if something's changed
	 */
	public boolean setHint(KString hint) {
		// Only PLAIN KStrings are accepted. Null clears the hint.
		if (hint != null && !hint.isPLAIN()) {
			throw new IllegalArgumentException("Hint must be PLAIN KString");
		}
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			// With a prop attached, the value is always pushed and the result comes from
			// setPropValue. Without a prop, an equal value returns false. All the setters below
			// follow this pattern.
			changed = prop != null || ((hint != null) ? !hint.equals(this.hint) : this.hint != null);
			if (!changed) {
				return false;
			}
			this.hint = hint;
		}
		// The field is updated even when the prop is disposed, and in that case true is returned.
		if (prop != null && !prop.isDisposed()) {
			changed = prop.setPropValue(PN_EF_HINT, hint, PlainKStringProp.class);
		}
		return changed;
	}

	/**
	 * Returns the maximum length of the field. If the length is not set, 0 is returned.
	 * @return maximum length of the field
	 */
	public int getMaximumLength() {
		return this.maximumLength;
	}

	/**
	 * Sets the maximum length of the field.
	 * @param length the maximum length of the field; positive value or 0 for no max length set
	 * @return True if something's changed
	 */
	public boolean setMaximumLength(int length) {
		// 0 means no maximum and is sent to the prop as null.
		if (length < 0) {
			throw new IllegalArgumentException("length is negative");
		}
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			changed = prop != null || length != this.maximumLength;
			if (!changed) {
				return false;
			}
			this.maximumLength = length;
		}
		if (prop != null && !prop.isDisposed()) {
			changed = prop.setPropValue(PN_EF_MAXIMUM_LENGTH, (length > 0) ? Integer.valueOf(length) : null, IntProp.class);
		}
		return changed;
	}

	/**
	 * Returns the entry field text.
	 * @return entry field text
	 */
	public String getCharUpdate() {
		return this.entryFieldText;
	}

	/**
	 * Sets whether the text is updated on each character entered.
	 * @param update true to update on each character entered
	 * @return True if something's changed
	 */
	public boolean setCharUpdate(boolean update) {
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			changed = prop != null || update != this.charUpdate;
			if (!changed) {
				return false;
			}
			this.charUpdate = update;
		}
		if (prop != null && !prop.isDisposed()) {
			changed = prop.setPropValue(PN_EF_CHAR_UPDATE, (update) ? Boolean.TRUE : null, BoolProp.class);
		}
		return changed;
	}

	/**
	 * Returns the character case.
	 * @return character case type
	 */
	public int getCharCase() {
		return this.charCase;
	}

	/**
	 * Sets the character case of an entry field.
	 * @param charCase character case value, 0-3
	 * @return True if something's changed
	 */
	public boolean setCharCase(int charCase) {
		// Only 0 to 3 are accepted. 0 is sent as null.
		if (charCase < 0 || charCase > 3) {
			throw new IllegalArgumentException("Illegal character case value (0-3): " + charCase);
		}
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			changed = prop != null || this.charCase != charCase;
			if (!changed) {
				return false;
			}
			this.charCase = charCase;
		}
		if (prop != null && !prop.isDisposed()) {
			changed = prop.setPropValue(PN_EF_CHAR_CASE, (charCase > 0) ? Integer.valueOf(charCase) : null, IntProp.class);
		}
		return changed;
	}

	/**
	 * Returns the entry field type.
	 * @return entry field type
	 */
	public EntryFieldType getEntryFieldType() {
		return (entryFieldType != null) ? entryFieldType : EntryFieldType.NORMAL;
	}

	/**
	 * Sets the entry field type.
	 * @param eftype new type value
	 * @return True if something's changed
	 */
	public boolean setEntryFieldType(EntryFieldType eftype) {
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			// eftype must not be null, because equals is called on it. A null stored type compares
			// as NORMAL.
			changed = !eftype.equals(getEntryFieldType()) || prop != null;
			if (!changed) {
				return false;
			}
			entryFieldType = eftype;
		}
		if (prop != null && !prop.isDisposed()) {
			// NORMAL is sent as null, while initialize sends it as 0.
			changed = prop.setPropValue(PN_EF_TYPE, (eftype.equals(EntryFieldType.NORMAL)) ? null : Integer.valueOf(eftype.ordinal()), IntProp.class);
		}
		return changed;
	}

	/**
	 * Returns the text of the entry field.
	 * @return text
	 */
	public String getEntryFieldText() {
		return this.entryFieldText;
	}

	/**
	 * Sets the entry field text.
	 * @param eftext new entry field text
	 * @return True if something's changed
	 */
	public boolean setEntryFieldText(String eftext) {
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			// A null text compares unequal to any non-null text, and two nulls count as equal.
			changed = prop != null || ((eftext != null) ? !eftext.equals(entryFieldText) : entryFieldText != null);
			if (!changed) {
				return false;
			}
			entryFieldText = eftext;
		}
		if (prop != null && !prop.isDisposed()) {
			changed = prop.setPropValue(PN_EF_TEXT, eftext, StringProp.class);
		}
		return changed;
	}

	/**
	 * Returns whether the "arrow" is shown. The arrow triggers
	 * the event {@link IMLArrowActionListener#onArrowInvoked(MLItem)}.
	 * @return True if the arrow is displayed
	 */
	public boolean isArrowDisplayed() {
		return arrowDisplayed;
	}

	/**
	 * Sets whether an "arrow" is shown. The arrow triggers the event
	 * {@link IMLArrowActionListener#onArrowInvoked(MLItem)}.
	 * @param status Whether to display an arrow for the item
	 * @return True if something's changed
	 */
	public boolean setArrowDisplayed(boolean status) {
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			changed = prop != null || status != arrowDisplayed;
			if (!changed) {
				return false;
			}
			arrowDisplayed = status;
		}
		if (prop != null && !prop.isDisposed()) {
			changed = prop.setPropValue(PN_ARROW, (status) ? Boolean.TRUE : null, BoolProp.class);
		}
		return changed;
	}

	/**
	 * Writes the text from the entry field property to the bound VSField, if any.
	 * @param prop           item property
	 * @param entryFieldText text to write
	 */
	private void writeEntryFieldTextToVSField(MLItemProp prop, String entryFieldText) {
		// The field captured in refreshFromVS is preferred over the field currently bound to the
		// prop.
		VSField field = this.cachedVSField;
		if (field == null) {
			field = prop.getVSField(); // Fall back to the field bound to the item property
		}
		if (field != null && prop.enterVSProcessing(field)) {
			try {
				// Null text is written as an empty string.
				field.set_String((entryFieldText != null) ? entryFieldText : "");
				prop.clearErrorMessage();
			}
			catch (ValueConversionException ex) {
				prop.setErrorMessage(ex);
			}
			finally {
				prop.exitVSProcessing();
			}
		}
	}

	@Override
	void onFieldValueChanged(MLItemProp prop, VSField field, Value value, IPostEventProcessing pep) {
		// Changes to any other field of the row are ignored.
		if (prop.getVSField() == field && prop.enterVSProcessing(field)) {
			try {
				prop.clearErrorMessage();
				setEntryFieldText(field.get_String());
			}
			finally {
				prop.exitVSProcessing();
			}
		}
	}

	/**
	 * Add a {@link IMLActionButtonListener} instance
	 * @param listener listener to add
	 * @return true if listener was not registered before
	 */
	public synchronized boolean addListener(IMLActionButtonListener listener) {
		// The listener holder is created on first registration. Removing a listener before any was
		// added returns false.
		if (this.actionButtonListeners == null) {
			this.actionButtonListeners = new GenericListener<IMLActionButtonListener>(IMLActionButtonListener.class);
		}
		return this.actionButtonListeners.addListener(listener);
	}

	/**
	 * Remove a {@link IMLActionButtonListener} instance
	 * @param listener listener to remove
	 * @return true if listener was previously registered
	 */
	public synchronized boolean removeListener(IMLActionButtonListener listener) {
		return (this.actionButtonListeners != null) ? this.actionButtonListeners.removeListener(listener) : false;
	}

	@Override
	public void onActionButtonInvoked(MLItem item) {
		// When no listener has ever been added, the event is dropped.
		if (this.actionButtonListeners != null) {
			this.actionButtonListeners.forEach((ll -> ll.onActionButtonInvoked(item)));
		}
	}

	/**
	 * Add a {@link IMLArrowActionListener} instance
	 * @param listener listener to add
	 * @return true if listener was not registered before
	 */
	public synchronized boolean addListener(IMLArrowActionListener listener) {
		if (this.arrowActionListeners == null) {
			this.arrowActionListeners = new GenericListener<IMLArrowActionListener>(IMLArrowActionListener.class);
		}
		return this.arrowActionListeners.addListener(listener);
	}

	/**
	 * Remove a {@link IMLArrowActionListener} instance
	 * @param listener listener to remove
	 * @return true if listener was previously registered
	 */
	public synchronized boolean removeListener(IMLArrowActionListener listener) {
		return (this.arrowActionListeners != null) ? this.arrowActionListeners.removeListener(listener) : false;
	}

	@Override
	public void onArrowInvoked(MLItem item) {
		if (this.arrowActionListeners != null) {
			this.arrowActionListeners.forEach((ll -> ll.onArrowInvoked(item)));
		}
	}
}
