package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

import com.galvedor.prop.ui.selection.IUIBooleanSelection;
import com.galvedor.prop.ui.selection.IUIIndexedSelection;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.IUISingleIndexedSelection;

/**
 * Event passed to an {@link OnUISelection} method when the selection of a selection component changed.
 */
public class UISelectionEvent {

	private final UIComp source;

	private final IUISelection selection;

	private final GProp<?> trigger;

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the selection component
	 * @param selection
	 *            the new selection
	 * @param trigger
	 *            the property whose change triggered the event
	 */
	public UISelectionEvent(UIComp source, IUISelection selection, GProp<?> trigger) {
		if (source == null) {
			throw new NullPointerException("source is null");
		}
		this.source = source;
		this.selection = selection;
		this.trigger = trigger;
	}

	/**
	 * @return the source component of the event (typed as the caller needs it)
	 */
	@SuppressWarnings("unchecked")
	public <R extends UIComp> R getSource() {
		return (R) source;
	}

	/**
	 * @return the panel of the source component, or <code>null</code>
	 */
	public UIPanelBase getUIPanel() {
		return source.getUIPanel();
	}

	/**
	 * @return the virtual space of the panel of the source component, or <code>null</code>
	 */
	public VirtualSpace getVirtualSpace() {
		return source.getVirtualSpace();
	}

	/**
	 * @return the client session of the panel of the source component, or <code>null</code>
	 */
	public IClientSessionGyro getClientSessionGyro() {
		UIPanelBase panel = source.getUIPanel();
		return panel != null ? panel.getClientSessionGyro() : null;
	}

	/**
	 * @return the application session of the panel of the source component, or <code>null</code>
	 */
	public IAppSessionGyro getAppSessionGyro() {
		UIPanelBase panel = source.getUIPanel();
		return panel != null ? panel.getAppSessionGyro() : null;
	}

	/**
	 * @return the new selection of the source component
	 */
	public IUISelection getSelection() {
		return selection;
	}

	/**
	 * @return the first selected index for an indexed selection, otherwise <code>0</code> if selected (boolean
	 *         selection) and <code>-1</code> if not selected
	 */
	public int getFirstSelectedIndex() {
		if (selection instanceof IUISingleIndexedSelection single) {
			return single.getSelectedIndex();
		}
		if (selection instanceof IUIIndexedSelection indexed) {
			int[] indicies = indexed.getSelectedIndicies();
			return indicies.length > 0 ? indicies[0] : -1;
		}
		if (selection instanceof IUIBooleanSelection bool) {
			return bool.isSelected() ? 0 : -1;
		}
		return -1;
	}

	/**
	 * @return the property whose change triggered the event
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source.getReferencePropName() + ",selection=" + selection + "]";
	}
}
