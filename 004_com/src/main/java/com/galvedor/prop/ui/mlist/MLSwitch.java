package com.galvedor.prop.ui.mlist;

import com.galvedor.GenericListener;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.MUISwitch;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

/**
 * A multi-line list item with a switch button.
 */
public class MLSwitch extends MLItem implements IMLArrowActionListener {

	public static final String PN_SHAPE = "shape";
	public static final String PN_TRAILING_TEXT = "tt";
	public static final String PN_V_TRAILING_TEXT = "V_tt";
	public static final String PN_ALIGN_OPPOSITE = "ao";
	public static final String PN_ARROW = "arrow";
	public static final String PN_SWITCH_STATE = "checked";

	/**
	 * Column 0 is the leading text, 1 is the Boolean switch-state field, 2 is the trailing text
	 * and 3 is the description. tableColumnValueTypes must stay parallel to this array.
	 */
	static Object[] tableColumnNameOrAtoms =
			new Object[] {"V_$text", Atom.VSCOLUMN, PN_V_TRAILING_TEXT, "V_$descr"};
	static Value.Type[] tableColumnValueTypes =
			new Value.Type[] {Value.Type.KString, Value.Type.Boolean, Value.Type.KString, Value.Type.KString};

	private VSField boundVSField;
	private int shape;
	private KString trailingText;
	private boolean trailingTextOppositeAligned;
	private boolean arrowDisplayed;
	private GenericListener<IMLSwitchStateListener> switchStateListeners;
	private GenericListener<IMLArrowActionListener> arrowActionListeners;
	private VSField cachedVSField;

	/**
	 * Creates a new list item of type {@link MLItemType#SWITCH}.
	 * @param switchState False for OFF, True for ON
	 */
	public MLSwitch(boolean switchState) {
		// selectionState uses 1 for ON and 0 for OFF.
		this.selectionState = (switchState) ? 1 : 0;
	}

	MLSwitch(IMListContentProvider cp, VSRow row) {
		super(cp, row);
	}

	/**
	 * The selection state is stored under the "checked" property rather than the base item's
	 * selection property name.
	 */
	@Override
	protected String getSelectionPropName() {
		return PN_SWITCH_STATE;
	}

	@Override
	public MLItemType getType() {
		return MLItemType.SWITCH;
	}

	@Override
	protected int getLeadingTextColumn() {
		return 0;
	}

	@Override
	protected int getDescriptionColumn() {
		return 3;
	}

	@Override
	public void refreshFromVS(int[] columnIndices) {
		// column 1: switch state field, column 2: trailing text
		if (updateFromColumns(columnIndices)) {
			int index = columnIndices[1];
			if (index >= 0) {
				MLItemProp prop = getItemProp();
				if (prop != null) {
					VSField field = vsRow.getField(index);
					// The prop is only reassigned, and the state re-read, when the row gives a
					// different field object, so repeated refreshes of the same field do nothing
					// here.
					if (boundVSField != field) {
						boundVSField = field;
						prop.assignVSField(field); // Assign component
						int state = MUISwitch.onValueChanged(getItemProp(), field);
						// A negative result means no usable state was read, and the current
						// selection is kept.
						if (state >= 0) {
							this.selectionState = state;
						}
					}
				}
			}
			index = columnIndices[2];
			if (index >= 0) {
				VSField field = vsRow.getField(index);
				if (field != null) {
					// The trailing text is updated only on this item and is not pushed to the prop
					// here.
					this.trailingText = field.get_KString();
				}
			}
		}
	}

	@Override
	public void initialize(MLItemProp prop) {
		applyToProp(prop);
		Integer shape;
		KString trailingText;
		Boolean trailingTextOpposite;
		Boolean arrow;
		Boolean switchState;

		synchronized (this) {
			shape = (this.shape > 0) ? this.shape : null;
			trailingText = this.trailingText;
			trailingTextOpposite = (this.trailingTextOppositeAligned) ? Boolean.TRUE : null;
			arrow = (this.arrowDisplayed) ? Boolean.TRUE : null;
			// Unlike the other flags, the switch state is always sent, with false sent explicitly.
			// Only a selectionState of exactly 1 counts as ON.
			switchState = this.selectionState == 1;
		}
		prop.setPropValue(Atom.TYPE, MLItemType.SWITCH.type, IntProp.class);
		prop.setPropValue(PN_SHAPE, shape, IntProp.class);
		prop.setPropValue(PN_TRAILING_TEXT, trailingText, KStringProp.class);
		prop.setPropValue(PN_ALIGN_OPPOSITE, trailingTextOpposite, BoolProp.class);
		prop.setPropValue(PN_ARROW, arrow, BoolProp.class);
		prop.setPropValue(PN_SWITCH_STATE, switchState, BoolProp.class);
	}

	private static final String[] updatePropertyNames = {
			PN_SWITCH_STATE};

	@Override
	protected String[] getUpdatePropertyNames() {
		return updatePropertyNames;
	}

	@Override
	void fillProps(PropCnr pc, MLItemProp prop) {
		loadFromProps(pc, prop);
		// Shape defaults to 0, and the trailing text to null, when the props lack them.
		shape = pc.getInt(PN_SHAPE, 0);
		trailingText = pc.getPropValue(PN_TRAILING_TEXT, KString.class);
		trailingTextOppositeAligned = pc.getBool(PN_ALIGN_OPPOSITE, false);
		arrowDisplayed = pc.getBool(PN_ARROW, false);
		// The state is applied through setSelected and then written to the bound VS field, so the
		// field follows the prop.
		setSelected(pc.getBool(PN_SWITCH_STATE) ? 1 : 0);
		writeSwitchStateToVSField(prop);
	}

	/**
	 * Gets the shape of the widget.
	 * @return Shape
	 */
	public int getShape() {
		return this.shape;
	}

	/**
	 * Sets the shape of the widget.
	 * @param shape shape value; values of 0 or less are not sent to the property
	 * @return True if something's changed
	 */
	public boolean setShape(int shape) {
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			changed = prop != null || shape != this.shape;
			if (!changed) {
				return false;
			}
			this.shape = shape;
		}
		if (prop != null && !prop.isDisposed()) {
			// A shape of 0 or less is kept on the item but sent to the prop as null.
			changed = prop.setPropValue(PN_SHAPE, shape > 0 ? shape : null, IntProp.class);
		}
		return changed;
	}

	/**
	 * Returns the trailing text of the switch button.
	 * @return text
	 */
	public KString getTrailingText() {
		return this.trailingText;
	}

	/**
	 * Set the trailing text.
	 * See also {@link #isTrailingTextOppositeAligned(boolean)}.
	 * @param trailingText new trailing text
	 * @return True if something's changed
	 */
	public boolean setTrailingText(KString trailingText) {
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			// A null text compares unequal to any non-null text, and two nulls count as equal.
			changed = prop != null || ((trailingText != null) ? !trailingText.equals(this.trailingText) : this.trailingText != null);
			if (!changed) {
				return false;
			}
			this.trailingText = trailingText;
		}
		if (prop != null && !prop.isDisposed()) {
			changed = prop.setPropValue(PN_TRAILING_TEXT, trailingText, KStringProp.class);
		}
		return changed;
	}

	/**
	 * Determines whether the trailing text is aligned opposite to the standard horizontal alignment.
	 * See also {@link #getTrailingText()}.
	 * @return True if opposite alignment was requested
	 */
	public boolean isTrailingTextOppositeAligned() {
		return this.trailingTextOppositeAligned;
	}

	/**
	 * Sets whether the trailing text should be aligned opposite to the standard horizontal
	 * alignment.
	 * See also {@link #setTrailingText(KString)}.
	 * @param oppositeAlignment true for opposite alignment
	 * @return True if something's changed
	 */
	public boolean isTrailingTextOppositeAligned(boolean oppositeAlignment) {
		// This is the setter, despite the "is" name. With a prop attached it always pushes, as the
		// other setters do.
		boolean changed;
		MLItemProp prop;
		synchronized (this) {
			prop = getItemProp();
			changed = prop != null || oppositeAlignment != this.trailingTextOppositeAligned;
			if (!changed) {
				return false;
			}
			this.trailingTextOppositeAligned = oppositeAlignment;
		}
		if (prop != null && !prop.isDisposed()) {
			changed = prop.setPropValue(MLSwitch.PN_ALIGN_OPPOSITE, (this.trailingTextOppositeAligned) ? Boolean.TRUE : null, BoolProp.class);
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

	private void writeSwitchStateToVSField(MLItemProp prop) {
		// The cached field is preferred, and the field bound to the prop is the fallback.
		VSField field = this.cachedVSField;
		if (field == null) {
			field = prop.getVSField();
		}
		MUISwitch.setComponentSwitchStateToVSField(prop, field);
	}

	@Override
	void onFieldValueChanged(MLItemProp prop, VSField field, Value value, IPostEventProcessing pep) {
		// The value is only read from the prop's own bound field. A negative state from MUISwitch
		// leaves the selection unchanged.
		if (prop.getVSField() == field) {
			int state = MUISwitch.onValueChanged(prop, field);
			if (state >= 0) {
				this.setSelected(state);
			}
		}
	}

	/**
	 * Adds a {@link IMLSwitchStateListener} listener.
	 * @param listener listener to be added
	 * @return success flag
	 */
	public synchronized boolean addListener(IMLSwitchStateListener listener) {
		if (this.switchStateListeners == null) {
			this.switchStateListeners = new GenericListener<>(IMLSwitchStateListener.class);
		}
		return this.switchStateListeners.addListener(listener);
	}

	/**
	 * Removes a {@link IMLSwitchStateListener} listener.
	 * @param listener listener to remove
	 * @return success flag
	 */
	public synchronized boolean removeListener(IMLSwitchStateListener listener) {
		return (this.switchStateListeners != null) ? this.switchStateListeners.removeListener(listener) : false;
	}

	@Override
	void onSelectionChanged(int selectionState) {
		if (this.switchStateListeners != null) {
			// Any non-zero selection state is reported to listeners as ON.
			final boolean state = (selectionState != 0);
			this.switchStateListeners.forEach((ll -> ll.onSwitchStateChanged(this, state)));
		}
	}

	/**
	 * Add a {@link IMLArrowActionListener} instance
	 * @param listener listener to add
	 * @return true if listener was not registered before
	 */
	public synchronized boolean addListener(IMLArrowActionListener listener) {
		// The listener holder is created on first registration. Removing a listener before any was
		// added returns false.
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
