/*
 * Keeps a radio-button MList item's trailing text, alignment flag, arrow flag and selection state
 * in step with its MLItemProp and a bound VS field. Values arrive from VS row columns through
 * refreshFromVS or from props through fillProps, and leave through initialize and the setters.
 * Selection is derived by comparing the field value with the prop's "selValue": a match selects,
 * and with "selNoMatch" the item is selected only if no other radio item in the group already is.
 * On selection "selValue" is written back to the field and state listeners are told; arrow
 * invocations go to arrow listeners.
 */
package com.galvedor.prop.ui.mlist;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

/**
 * Radio button item of an MList.
 */
public class MLRadioButton extends MLItem implements IMLArrowActionListener {

	// ======= props =============

	public static final String	PN_TRAILING_TEXT			= "tt";
	public static final String	PN_V_TRAILING_TEXT			= "V_tt";
	public static final String	PN_ALIGN_OPPOSITE			= "ao";
	public static final String	PN_ARROW						= "arrow";

	/**
	 * Parallel to columnValueTypes: index 0 is leading text, 1 the Boolean selection column, 2
	 * trailing text and 3 description, matching getLeadingTextColumn, getDescriptionColumn and the
	 * vsOptions indexes read in refreshFromVS.
	 */
	static Object[]				columnPropNames			= new Object[] {"V_$text", Atom.VSCOLUMN, PN_V_TRAILING_TEXT, "V_$descr"};
	static Value.Type[]			columnValueTypes		= new Value.Type[] {Value.Type.KString, Value.Type.Boolean, Value.Type.KString, Value.Type.KString};

	// ======= fields ============

	private static final String	selectionPropNames[]	= new String[] {"selected"};

	/**
	 * Mirrored into the props "tt", "ao" and "arrow" by initialize and the setters.
	 */
	private KString				trailingText;
	private boolean				trailingTextOppositeAligned;
	private boolean				arrowDisplayed;

	private GenericListener<IMLRadioButtonStateListener> stateListeners;
	private GenericListener<IMLArrowActionListener>	arrowListeners;
	/**
	 * Last field taken from the row, the item prop or onSelectionChanged.
	 */
	private VSField				vsField;

	// ======= constructors ======

	public MLRadioButton(boolean selected) {
		this.selectionState = selected ? 1 : 0;
	}

	public MLRadioButton(int selectionState) {
		// Only 0 and 1 are accepted; any other code throws.
		if (selectionState == 0 || selectionState == 1) {
			this.selectionState = selectionState;
		} else {
			throw new IllegalArgumentException("state must be 0 or 1");
		}
	}

	MLRadioButton(IMListContentProvider cp, VSRow r) {
		super(cp, r);
	}

	// ======= methods ======

	@Override
	protected String getSelectionPropName() {
		return "selected";
	}

	/**
	 * @return type
	 */
	@Override
	public MLItemType getType() {
		return MLItemType.RADIO_BUTTON;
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
	public void refreshFromVS(int vsOptions[]) {
		// Nothing is read unless updateFromColumns reports success, and a negative column index
		// means the column is not mapped.
		if (updateFromColumns(vsOptions)) {
			int vsColumn = vsOptions[1];
			if (vsColumn >= 0) {
				MLItemProp mlip = getItemProp();
				if (mlip != null) {
					VSField value = vsRow.getField(vsColumn);
					if (value != null && !value.isDisposed()) {
						this.vsField = value;
						Value selVal = mlip.getValue("selValue");
						// A comparison result of 0 or more counts as a match; a null "selValue"
						// never matches.
						boolean sel = selVal != null && value.convertEqualsValue(null, selVal) >= 0;
						// With "selNoMatch" an unmatched item still becomes selected when no radio
						// item in the group reports itself selected.
						if (!sel && mlip.getBool("selNoMatch")) {
							MLGroup g = getGroup();
							if (g != null) {
								sel = true;
								for (MLItemProp p2: g.getItems()) {
									if (p2.getType() == MLItemType.RADIO_BUTTON && p2.isSelected()) {
										sel = false;
										break;
									}
								}
							}
						}
						// The state is stored directly and then also passed to setSelection.
						this.selectionState = sel ? 1 : 0;
						setSelection(sel);
					}
				}
			}
			vsColumn = vsOptions[2];
			if (vsColumn >= 0) {
				VSField value = vsRow.getField(vsColumn);
				if (value != null) {
					this.trailingText = value.get_KString();
				}
			}
		}
	}

	@Override
	public void initialize(MLItemProp mlp) {
		// The item prop's field is adopted only while it is not disposed.
		applyToProp(mlp);
		VSField fld = mlp.getVSField();
		if (fld != null && !fld.isDisposed()) {
			this.vsField = fld;
		}

		final KString tt;
		final Boolean ao, arrow;
		final boolean checked;
		// Values are snapshotted under the lock and written to the prop outside it; false flags
		// are written as null rather than FALSE.
		synchronized (this) {
			tt = this.trailingText;
			ao = this.trailingTextOppositeAligned ? Boolean.TRUE : null;
			arrow = this.arrowDisplayed ? Boolean.TRUE : null;
			checked = this.selectionState == 1;
		}
		// Writing the type lets MLItemProp.getType report RADIO_BUTTON.
		mlp.setPropValue(Atom.TYPE, Integer.valueOf(MLItemType.RADIO_BUTTON.type), IntProp.class);
		mlp.setPropValue(PN_TRAILING_TEXT, tt, KStringProp.class);
		mlp.setPropValue(PN_ALIGN_OPPOSITE, ao, BoolProp.class);
		mlp.setPropValue(PN_ARROW, arrow, BoolProp.class);
		mlp.setPropValue("selected", checked, BoolProp.class);
	}

	@Override
	protected String[] getUpdatePropertyNames() {
		// Only a change of "selected" makes MLItemProp.onEventSelf refill this item.
		return selectionPropNames;
	}

	@Override
	void fillProps(PropCnr dProp, MLItemProp iProp) {
		// Reads state from dProp, which may be the group default or the item prop itself, then
		// writes "selValue" to the field if iProp is selected.
		loadFromProps(dProp, iProp);
		this.trailingText = dProp.getPropValue(PN_TRAILING_TEXT, KString.class);
		this.trailingTextOppositeAligned = dProp.getBool(PN_ALIGN_OPPOSITE, false);
		this.arrowDisplayed = dProp.getBool(PN_ARROW, false);
		setSelected(dProp.getBool("selected") ? 1 : 0);
		pushSelectedValue(iProp);
	}

	public KString getTrailingText() {
		return this.trailingText;
	}

	/**
	 * @param tt text
	 * @return true if prop updated
	 */
	public boolean setTrailingText(KString tt) {
		boolean update;
		MLItemProp mlp;
		synchronized (this) {
			mlp = getItemProp();
			// With an item prop the update always proceeds; without one, only a changed text
			// counts, e.g. setting equal text returns false and changes nothing.
			update = mlp != null ? true : tt != null ? !tt.equals(this.trailingText) : this.trailingText != null;
			if (update) {
				this.trailingText = tt;
			} else {
				return false;
			}
		}
		if (mlp != null && !mlp.isDisposed()) {
			// The prop's setPropValue result becomes the return value; with a disposed prop the
			// earlier true is kept.
			update = mlp.setPropValue(PN_TRAILING_TEXT, tt, KStringProp.class);
		}
		return update;
	}

	public boolean isTrailingTextOppositeAligned() {
		return this.trailingTextOppositeAligned;
	}

	/**
	 * set property
	 *
	 * @param opposite true means right aligned if trailingText is set
	 * @return true if prop updated
	 */
	public boolean isTrailingTextOppositeAligned(boolean opposite) {
		// Sets the flag with the same rule as setTrailingText: always when an item prop exists,
		// otherwise only on a change.
		boolean update;
		MLItemProp mlp;
		synchronized (this) {
			mlp = getItemProp();
			update = mlp != null ? true : opposite != this.trailingTextOppositeAligned;
			if (update) {
				this.trailingTextOppositeAligned = opposite;
			} else {
				return false;
			}
		}
		if (mlp != null && !mlp.isDisposed()) {
			update = mlp.setPropValue(PN_ALIGN_OPPOSITE, this.trailingTextOppositeAligned ? Boolean.TRUE : null, BoolProp.class);
		}
		return update;
	}

	public boolean isArrowDisplayed() {
		return this.arrowDisplayed;
	}

	/**
	 * set property
	 *
	 * @param displayed
	 * @return true if prop updated
	 */
	public boolean setArrowDisplayed(boolean displayed) {
		boolean update;
		MLItemProp mlp;
		synchronized (this) {
			mlp = getItemProp();
			// Same rule: an existing item prop forces the update, otherwise only a changed flag
			// does.
			update = mlp != null ? true : displayed != this.arrowDisplayed;
			if (update) {
				this.arrowDisplayed = displayed;
			} else {
				return false;
			}
		}
		if (mlp != null && !mlp.isDisposed()) {
			update = mlp.setPropValue(PN_ARROW, displayed ? Boolean.TRUE : null, BoolProp.class);
		}
		return update;
	}

	// ================================================================================
	// vs
	// ================================================================================

	private void pushSelectedValue(MLItemProp mlp) {
		final VSField fld = mlp.getVSField();
		// Writes only when the item prop is selected and VS processing can be entered; a missing
		// "selValue" is logged, a conversion failure becomes the prop's error message.
		if (fld != null && mlp.isSelected() && mlp.enterVSProcessing(fld)) {
			try {
				Value selVal = mlp.getValue("selValue");
				if (selVal == null) {
					ILog.SEVERE(mlp.getClass(), "Radio component does not have the Selection value defined",
							"Component " + mlp.getReferencePropName() + ": " + mlp);
				} else {
					fld.setValue(selVal, true, mlp);
					mlp.setVSFieldMessageToComponent(fld, true);
				}
			} catch (ValueConversionException xx) {
				mlp.setErrorMessage(xx);
			} finally {
				mlp.exitVSProcessing();
			}
		}
	}

	@Override
	void onFieldValueChanged(MLItemProp mlp, VSField fld, Value value, IPostEventProcessing ppe) {
		if (fld == mlp.getVSField() && mlp.enterVSProcessing(fld)) {
			try {
				final boolean match;
				Value selectorValue = mlp.getValue("selValue");
				// A match selects and a mismatch deselects, unless "selNoMatch" defers the
				// decision to a post processor that selects this item only when no radio item in
				// the group is selected by then.
				if (selectorValue != null && fld.convertEqualsValue(mlp, selectorValue) >= 0) {
					match = true;
				} else {
					match = mlp.getBool("selNoMatch");
					if (match) {
						ppe.addPostProcessor((e) -> {
							MLGroup g = getGroup();
							if (g != null) {
								for (MLItemProp p2: g.getItems()) {
									if (p2.getType() == MLItemType.RADIO_BUTTON && p2.isSelected()) {
										return;
									}
								}
								setSelection(true);
							}
						});
						// The early return still runs the finally block, so VS processing is
						// exited.
						return;
					}
				}
				setSelection(match);
			} finally {
				mlp.exitVSProcessing();
			}
		}
	}

	/**
	 * @param l listener instance
	 * @return true if listener was added
	 */
	public synchronized boolean addListener(IMLRadioButtonStateListener l) {
		// The handler is created on the first registration.
		if (this.stateListeners == null) {
			this.stateListeners = new GenericListener<>(IMLRadioButtonStateListener.class);
		}
		return this.stateListeners.addListener(l);
	}

	public synchronized boolean removeListener(IMLRadioButtonStateListener l) {
		return this.stateListeners != null ? this.stateListeners.removeListener(l) : false;
	}

	@Override
	void onSelectionChanged(int selectionState) {
		MLItemProp mlp = getItemProp();
		if (mlp != null) {
			// The field is re-read from the item prop each time; on selection "selValue" is
			// written to it, and deselection writes nothing.
			this.vsField = mlp.getVSField();
			// 1: selected; 0: deselected
			if (this.vsField != null && selectionState == 1) {
				try {
					Value selVal = mlp.getValue("selValue");
					if (selVal == null) {
						ILog.SEVERE(mlp.getFullPropName(), "Radio component does not have the Selection value defined");
					} else {
						this.vsField.setValue(selVal, true);
					}
				} catch (ValueConversionException x) {
					ILog.WARNING(getClass(), "Wrong field type for radio button: " + this);
				}
			}
		}

		// Listeners are told on both selection and deselection, with checked true only for state
		// 1.
		GenericListener<IMLRadioButtonStateListener> sl = this.stateListeners;
		if (sl != null) {
			final boolean checked = selectionState == 1;
			sl.forEach((l) -> l.onSelectionStateChanged(this, checked));
		}
	}

	// ================================================================================
	// arrow Listener implementation
	// ================================================================================

	/**
	 * @param l listener instance
	 * @return true if listener was added
	 */
	public synchronized boolean addListener(IMLArrowActionListener l) {
		if (this.arrowListeners == null) {
			this.arrowListeners = new GenericListener<>(IMLArrowActionListener.class);
		}
		return this.arrowListeners.addListener(l);
	}

	public synchronized boolean removeListener(IMLArrowActionListener l) {
		return this.arrowListeners != null ? this.arrowListeners.removeListener(l) : false;
	}

	@Override
	public void onArrowInvoked(MLItem source) {
		// Read once into a local so the relay uses a single handler reference.
		GenericListener<IMLArrowActionListener> al = this.arrowListeners;
		if (al != null) {
			al.forEach((l) -> l.onArrowInvoked(source));
		}
	}
}
