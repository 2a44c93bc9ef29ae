package com.galvedor.prop.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * A context menu: a container of the menu item components shown when the user opens the context menu of a
 * component. A context menu is either contained in a component (property {@link Atom#CONTEXT_MENU}) or defined on
 * its own (in the panel module) and referenced by components ({@link ContextMenuReference}); a context menu on its
 * own participates in a virtual space like a panel and is virtualized for each client session using it. It is the
 * top of the UI tree of its items (see {@link IUIPanelOwner}).
 */
public class UIContextMenu extends UIContainer implements IUIPanelOwner {

	private VirtualSpace virtualSpace;

	/** public no-arg constructor */
	public UIContextMenu() {
	}

	@Override
	public UIContextMenu clone() {
		UIContextMenu clone = (UIContextMenu) super.clone();
		clone.virtualSpace = null;
		return clone;
	}

	/**
	 * Virtualizes the context menu for a client session.
	 */
	@Override
	public UIContextMenu virtualize(IAppSessionGyro appSessionGyro, IClientSessionGyro clientSessionGyro, VirtualSpace virtualSpace)
			throws CloneNotSupportedException, PropException {
		UIContextMenu clone = (UIContextMenu) super.virtualize(appSessionGyro, clientSessionGyro, virtualSpace);
		clone.virtualSpace = virtualSpace;
		return clone;
	}

	/**
	 * @return the component containing the context menu, or <code>null</code> for a context menu on its own
	 */
	public UIComp getOwnerComponent() {
		PropCnr parent = getParent();
		return parent instanceof UIComp comp ? comp : null;
	}

	/**
	 * @return <code>false</code>: a context menu has no context menu of its own
	 */
	@Override
	public boolean isContextMenuSupported() {
		return false;
	}

	/**
	 * @return the panel of the component containing the context menu, or <code>null</code> for a context menu on
	 *         its own
	 */
	@Override
	public UIPanelBase getPanelOwner() {
		UIComp owner = getOwnerComponent();
		return owner != null ? owner.getUIPanel() : null;
	}

	/**
	 * @return the virtual space the context menu is virtualized for, else the one it participates in, else the one
	 *         of the component containing it
	 */
	@Override
	public VirtualSpace getVirtualSpace() {
		VirtualSpace vs = this.virtualSpace;
		if (vs == null) {
			VSParticipant participant = getVSParticipant();
			if (participant != null) {
				vs = participant.getVirtualSpace();
			} else {
				UIComp owner = getOwnerComponent();
				vs = owner != null ? owner.getVirtualSpace() : null;
			}
		}
		return vs;
	}

	/**
	 * @return the participant of the context menu in its virtual space, else the VS reference of the component
	 *         containing it
	 */
	@Override
	public VSReference getVSReference(Atom procedureAtom) {
		VSParticipant participant = getVSParticipant();
		return participant != null ? participant : super.getVSReference(procedureAtom);
	}

	/**
	 * @return this context menu when it participates in a virtual space, else the base of the component
	 *         containing it
	 */
	@Override
	public PropCnr getPropBaseReference() {
		return getVSParticipant() != null ? this : super.getPropBaseReference();
	}

	@Override
	public VSParticipant getVSParticipant() {
		return getProp(Atom.VIRTUALSPACE, VSParticipant.class);
	}

	@Override
	public String getParticipantDescription() {
		return getString(Atom.DESCR, "n/a");
	}

	@Override
	public String getParticipantType() {
		return "Context menu";
	}

	/**
	 * @return <code>false</code>: a context menu is a secondary participant of its virtual space
	 */
	@Override
	public boolean isPrimaryParticipant() {
		return false;
	}

	/**
	 * @return <code>true</code>: a context menu takes part in the application as soon as a component uses it
	 */
	@Override
	public boolean isParticipating(EnvProps envAttributes) {
		return true;
	}

	@Override
	public void onVirtualSpaceVirtualized(IAppSessionGyro appSessionGyro, VirtualSpace virtualSpace) {
		// a context menu is virtualized when a client session uses it, not with its virtual space
	}
}
