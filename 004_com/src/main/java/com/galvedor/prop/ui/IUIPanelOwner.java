package com.galvedor.prop.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The owner of a panel (the top of a UI component tree, see {@link UIPanelBase}): it gives the panel and the
 * virtual space the panel participates in.
 */
public interface IUIPanelOwner {

	/**
	 * @return the panel
	 */
	UIPanelBase getPanelOwner();

	/**
	 * @return the virtual space of the panel or <code>null</code>
	 */
	VirtualSpace getVirtualSpace();

	/**
	 * @return the participant property connecting the panel to its virtual space, or <code>null</code>
	 */
	VSParticipant getVSParticipant();

	/**
	 * @return the description of the panel as a participant of its virtual space
	 */
	String getParticipantDescription();

	/**
	 * @return the type of participant, e.g. "Panel"
	 */
	String getParticipantType();

	/**
	 * @return <code>true</code> if the panel is a primary participant of its virtual space
	 */
	boolean isPrimaryParticipant();

	/**
	 * @return <code>true</code> if the panel takes part in the application for the given environment (its
	 *         selectors are satisfied)
	 */
	boolean isParticipating(EnvProps envAttributes);

	/**
	 * Called when the virtual space of the panel has been virtualized for an application session.
	 */
	void onVirtualSpaceVirtualized(IAppSessionGyro appSessionGyro, VirtualSpace virtualSpace);
}
