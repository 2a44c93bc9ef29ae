/*
 * Represents one item of an MList group as a UI prop and ties it to an MLItem content object that
 * is created on demand from the parent MLGroup. Content is built either by getContentItem or by
 * resolveContentItem when a VS reference resolves, then filled from the group's default item prop.
 * VS field changes flow through onValueChanged into the item, and prop changes named by the item's
 * update list refill it through onEventSelf. Selection capabilities come from the item type, while
 * the content item, listener handler and assigned field are per-instance state guarded by this
 * object's lock and reset on clone.
 */
package com.galvedor.prop.ui.mlist;

import com.galvedor.GenericListener;
import com.galvedor.RunMode;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.content.IContentData;
import com.galvedor.prop.content.IContentItem;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.AbstractUIAction;
import com.galvedor.prop.ui.IUIContextMenuOwner;
import com.galvedor.prop.ui.IUIFocusComp;
import com.galvedor.prop.ui.IUISelectionListener;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.VSMappings;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.IUISelectionComp;
import com.galvedor.prop.ui.selection.NoSelection;
import com.galvedor.prop.ui.value.IUINullableValueComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSRelativeReference;

import java.lang.reflect.Method;
import java.util.List;

public class MLItemProp extends AbstractUIAction implements IContentItem, IUIContextMenuOwner, IUIFocusComp, IUISelectionComp, IUINullableValueComponent {

	// ======= fields =======
	private Method				onUISelectionMethod;
	/**
	 * Set directly by setContentItem or created lazily by getContentItem or resolveContentItem;
	 * cleared in clones so each copy builds its own item.
	 */
	private MLItem				contentItem;
	private GenericListener<IUISelectionListener> selectionListeners;

	/**
	 * Fallback returned by getVSField when the superclass has no field; vsFieldAssigned records
	 * whether this prop is currently registered as a listener on it.
	 */
	private VSField				vsField;
	private boolean				vsFieldAssigned;

	// ======= constructor =======
	public MLItemProp() {
	}

	public MLItemProp(Atom atom) {
		super(atom);
	}

	// ======= methods =======
	@Override
	protected void onPropDispose() {
		// Removes this prop's listener from the assigned field before the superclass disposal
		// runs, so the field no longer holds the prop.
		unassignVSField();
		super.onPropDispose();
	}

	public MLItemType getType() {
		// The type is decoded from the int in Atom.TYPE, which MLRadioButton.initialize writes as
		// RADIO_BUTTON.type.
		return MLItemType.from(getInt(Atom.TYPE));
	}

	@Override
	public final void setContentItem(IContentData<?> item) {
		// Any content data that is not an MLItem fails this cast with a ClassCastException.
		this.contentItem = (MLItem)item;
	}

	@Override
	public MLItem getContentItem(boolean create) {
		// Fast path without the lock; the synchronized block rechecks, so concurrent callers
		// create only one item, and fillProps then runs outside the lock.
		MLItem item = this.contentItem;
		if (item == null && create) {
			MLGroup group = getGroup();
			// Without an MLGroup parent this returns null even when create is true.
			if (group != null) {
				synchronized (this) {
					if (this.contentItem == null) {
						IMListContentProvider cp = group.getContentProvider();
						this.contentItem = group.createItemOfType(getType(), cp, null);
					}
					item = this.contentItem;
				}
				MLDefaultItemProp dp = group.getDefaultItemProp();
				if (dp != null) {
					item.fillProps(dp, this);
				}
			}
		}
		return item;
	}

	public synchronized void assignVSField(VSField vsFld) {
		final VSField oldVSF = this.vsField;
		// Assigning the same field again does nothing; the old field's listener is removed only if
		// it was registered.
		if (oldVSF != vsFld) {
			this.vsField = vsFld;
			if (oldVSF != null && this.vsFieldAssigned) {
				oldVSF.removeListener(this);
			}
			this.vsFieldAssigned = true;
			vsFld.addListener(this);
		}
	}

	/**
	 * Only deregisters; the vsField reference stays, so getVSField can still return it.
	 */
	private synchronized void unassignVSField() {
		VSField vsFld = this.vsField;

		if (vsFld != null && this.vsFieldAssigned) {
			this.vsFieldAssigned = false;
			vsFld.removeListener(this);
		}
	}

	@Override
	public final int getDeviceType() {
		return -1;
	}

	@Override
	public Size getApproximateSize() {
		return new Size(10, 10);
	}

	@Override
	public MLItemProp clone() {
		// Resets per-instance state so the clone shares no content item, listener handler or field
		// registration with the original.
		MLItemProp p = (MLItemProp)super.clone();
		p.contentItem = null;
		p.selectionListeners = null;
		p.vsField = null;
		p.vsFieldAssigned = false;
		return p;
	}

	public MLGroup getGroup() {
		UIContainer uiContainer = getUIParent();
		return uiContainer instanceof MLGroup ? (MLGroup)uiContainer : null;
	}

	/**
	 * Unlike getContentItem this requires an enabled content provider, passes no provider, and
	 * fills props and icon only when VS processing can be entered, always exiting it in finally.
	 */
	MLItem resolveContentItem(MLGroup group, VSField vsField) {
		MLItem item = this.contentItem;
		if (item == null) {
			if (group == null) {
				group = getGroup();
			}
			if (group != null && group.isContentProviderEnabled()) {
				this.contentItem = item = group.createItemOfType(getType(), null, null);
				if (enterVSProcessing(vsField)) {
					try {
						MLDefaultItemProp dp = group.getDefaultItemProp();
						if (dp != null) {
							item.fillProps(dp, this);
						}
						IMListIconProvider iconProvider = group.getIconProvider();
						if (iconProvider != null) {
							IImageTarget icon = iconProvider.getIcon(null, group, item);
							if (icon != null) {
								item.setIcon(icon);
							}
						}
					} finally {
						exitVSProcessing();
					}
				}
			}
		}
		return item;
	}

	protected void setFocusReference(String focusRef) {
		setPropValue("vsFocus", focusRef, VSFocusReference.class);
	}

	protected VSFocusReference getVSFocusReference() {
		return getPropValue("vsFocus", VSFocusReference.class);
	}

	// ======= IUISelectionComp =======
	@Override
	public Atom getSelectionPropAtom() {
		return null;
	}

	@Override
	public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create) {
		if (this.selectionListeners == null && create) {
			this.selectionListeners = new GenericListener<>(IUISelectionListener.class);
		}
		return this.selectionListeners;
	}

	@Override
	public int getSelectionType() {
		// Checkbox, switch and radio button give 1; every other type gives 0, which makes
		// setSelected(int) refuse.
		switch (getType()) {
		case CHECKBOX:
		case SWITCH:
		case RADIO_BUTTON:
			return 1;
		}
		return 0;
	}

	@Override
	public boolean setSelected(boolean select) {
		return setSelected(select ? 1 : 0);
	}

	public boolean setSelected(int selectionCode) {
		MLItem item = this.contentItem;
		// Returns false without touching the item when there is no item or the type has selection
		// type 0.
		return item != null && getSelectionType() != 0 && item.setSelected(selectionCode);
	}

	@Override
	public boolean isSelected() {
		MLItem item = this.contentItem;
		// Only state 1 counts as selected; any other state code reads as not selected.
		return item != null && item.selectionState == 1;
	}

	@Override
	public boolean isSelectionBooleanBased() {
		switch (getType()) {
		case CHECKBOX:
		case SWITCH:
		case RADIO_BUTTON:
			return true;
		}
		return false;
	}

	@Override
	public boolean isSelectionTriStateBased() {
		return getType() == MLItemType.CHECKBOX;
	}

	@Override
	public boolean isSelectionIndexBased() {
		return getType() == MLItemType.COMBOBOX;
	}

	@Override
	public boolean isSelectionCellBased() {
		return false;
	}

	@Override
	public IUISelection getSelection() {
		return new NoSelection(this);
	}

	@Override
	public String setSelection(IUISelection selection) {
		return "Unsupported selection base";
	}

	// ======= onEvent =======
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		// In designer mode, while the prop is communicating, only the superclass handling runs.
		if (RunMode.isDesignerRunMode() && isPropCommunicating()) {
			return;
		}

		String pn = null;
		int eid = event.getEventID();
		// Event ID 1 takes the changed prop name from the source, IDs 2 and 3 from the target; any
		// other ID leaves pn null and nothing is refilled.
		switch (eid) {

		case 1:
			pn = event.getSource().getPropName();
			break;

		case 2:
		case 3:
			pn = event.getEventTarget().getPropName();
			break;
		}

		if (pn != null) {
			MLItem item = this.contentItem;
			if (item != null) {
				String[] updateflds = item.getUpdatePropertyNames();
				// The item is refilled at most once, and only when the name is in its update list;
				// for a radio button changing "selected" triggers it.
				for (String u: updateflds) {
					if (pn.equals(u)) {
						item.fillProps(this, this);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onPrepare(ClassReference clz, List<Throwable> trs) {
		super.onPrepare(clz, trs);
		// The "$OnUISelection" reference is resolved against the class with a UISelectionEvent
		// parameter; with no reference the method stays null.
		MethodReference mr = getProp("$OnUISelection", MethodReference.class);
		if (mr != null) {
			this.onUISelectionMethod = mr.lookupMethod(clz, trs, UISelectionEvent.class);
		}
	}

	@Override
	public Method getOnUISelectionMethod() {
		return this.onUISelectionMethod;
	}

	@Override
	public void onRemoteEvent(RemoteEvent e) {
		// Local ID 2 notifies the item if it implements IMLActionButtonListener, then exits the
		// client lock; the null check still guards when assertions are disabled, and other IDs go
		// to the superclass.
		if (e.getLocalID() == 2) {
			// action button was invoked
			MLItem item = this.contentItem;
			if (item instanceof IMLActionButtonListener) {
				IMLActionButtonListener l = (IMLActionButtonListener)item;
				l.onActionButtonInvoked(item);
			}
			IClientSessionGyro cgyro = getClientSessionGyro();
			assert cgyro != null : "No ClientGyro!";
			if (cgyro != null) {
				cgyro.exitClientLock();
			}
		} else {
			super.onRemoteEvent(e);
		}
	}

	@Override
	public void invokeOnUIActionMethod(GProp<?> origin, UIComp sender) {
		MLItem item = this.contentItem;
		// The item is notified before the superclass action handling; MLRadioButton relays this to
		// its arrow listeners.
		if (item instanceof IMLArrowActionListener) {
			IMLArrowActionListener l = (IMLArrowActionListener)item;
			l.onArrowInvoked(item);
		}
		super.invokeOnUIActionMethod(origin, sender);
	}

	// MobileSpecific
	@Override
	public boolean isMobileContextMenuSupported() {
		return true;
	}

	@Override
	public void setVSActionToComponent(VSAction vsa) {
		setEnabled(vsa.isEnabledInParent(), vsa);
		setReadOnly(vsa.isReadOnlyInParent(), vsa);
		setVisible(vsa.isVisibleInParent(), vsa);
		setProgressIndicatorDelay(vsa.getProgressIndicatorDelay());
		setVSActionMessageToComponent(vsa, true);
	}

	@Override
	public void onResolved(VSRelativeReference<?> vsRef, VSField vsFld) {
		// The item is created before the superclass handles resolution, using the resolved field
		// to enter VS processing.
		resolveContentItem(null, vsFld);
		super.onResolved(vsRef, vsFld);
	}

	@Override
	public void onValueChanged(VSField fld, Value value, GProp<?> origin, IPostEventProcessing ppe) {
		MLItem i = this.contentItem;
		// Only changes of the field this prop currently reports are forwarded; processing is
		// always exited in finally.
		if (i != null && fld == getVSField()) {
			if (enterVSProcessing(fld)) {
				try {
					i.onFieldValueChanged(this, fld, value, ppe);
				} finally {
					exitVSProcessing();
				}
			}
		}
	}

	/**
	 * @return the vsField
	 */
	@Override
	public synchronized VSField getVSField() {
		// The superclass field takes precedence over the one set through assignVSField.
		VSField vsFld = super.getVSField();
		return vsFld != null ? vsFld : this.vsField;
	}

	/**
	 * Connected when any one of field, focus component or action exists and is not disposed.
	 */
	public boolean isVSConnected() {
		VSField vsFld = getVSField();
		if (vsFld != null && !vsFld.isDisposed()) {
			return true;
		}
		VSComponent vsFC = getVSFocusComponent();
		if (vsFC != null && !vsFC.isDisposed()) {
			return true;
		}
		VSAction vsAct = this.vsAction;
		return vsAct != null && !vsAct.isDisposed();
	}

	/**
	 * Each non-disposed source can only turn the result false, and the later ones are skipped once
	 * it is; e.g. field enabled and focus component disabled gives false without consulting the
	 * action.
	 */
	public boolean isVSEnabledInParent() {
		boolean vsEnabledInParent = true;
		final VSField vsFld = getVSField();
		if (vsFld != null && !vsFld.isDisposed()) {
			vsEnabledInParent = vsFld.isEnabledInParent();
		}
		if (vsEnabledInParent) {
			final VSComponent vsFC = getVSFocusComponent();
			if (vsFC != null && !vsFC.isDisposed()) {
				vsEnabledInParent = vsFC.isEnabledInParent();
			}
		}
		if (vsEnabledInParent) {
			final VSAction vsAct = this.vsAction;
			if (vsAct != null && !vsAct.isDisposed()) {
				vsEnabledInParent = vsAct.isEnabledInParent();
			}
		}
		return vsEnabledInParent;
	}

	/**
	 * True as soon as any non-disposed source of field, focus component or action is read-only;
	 * missing or disposed sources are ignored.
	 */
	public boolean isVSReadOnlyInParent() {
		boolean vsReadOnlyInParent = false;
		final VSField vsFld = getVSField();
		if (vsFld != null && !vsFld.isDisposed()) {
			vsReadOnlyInParent = vsFld.isReadOnlyInParent();
		}
		if (!vsReadOnlyInParent) {
			final VSComponent vsFC = getVSFocusComponent();
			if (vsFC != null && !vsFC.isDisposed()) {
				vsReadOnlyInParent = vsFC.isReadOnlyInParent();
			}
		}
		if (!vsReadOnlyInParent) {
			final VSAction vsAct = this.vsAction;
			if (vsAct != null && !vsAct.isDisposed()) {
				vsReadOnlyInParent = vsAct.isReadOnlyInParent();
			}
		}
		return vsReadOnlyInParent;
	}

	/**
	 * Follows the same order as isVSEnabledInParent: a missing or disposed source is ignored, and
	 * the first hidden one makes the result false.
	 */
	public boolean isVSVisibleInParent() {
		boolean vsVisibleInParent = true;
		final VSField vsFld = getVSField();
		if (vsFld != null && !vsFld.isDisposed()) {
			vsVisibleInParent = vsFld.isVisibleInParent();
		}
		if (vsVisibleInParent) {
			final VSComponent vsFC = getVSFocusComponent();
			if (vsFC != null && !vsFC.isDisposed()) {
				vsVisibleInParent = vsFC.isVisibleInParent();
			}
		}
		if (vsVisibleInParent) {
			final VSAction vsAct = this.vsAction;
			if (vsAct != null && !vsAct.isDisposed()) {
				vsVisibleInParent = vsAct.isVisibleInParent();
			}
		}
		return vsVisibleInParent;
	}

	@Override
	protected void addMappings(VSMappings mappings, VSComponent vsComp) {
		// The item's mappings, keyed by the reference prop name, are added before the superclass
		// mappings.
		MLItem item = this.contentItem;
		if (item != null) {
			item.addMappings(mappings, getReferencePropName(), this);
		}
		super.addMappings(mappings, vsComp);
	}
}
