package com.galvedor.actionactor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSAction;

/**
 * Base of the settings of an action actor: a property container of a VS action that holds the configuration of
 * the actor (e.g. its description {@link Atom#DESCR}) and creates the actor of the action.
 */
public abstract class AbstractSettings extends PropCnr {

	/**
	 * Constructor.
	 */
	protected AbstractSettings() {
		super();
	}

	/**
	 * @param atom the name of the property
	 */
	protected AbstractSettings(Atom atom) {
		super(atom);
	}

	/**
	 * Creates the actor of an action using these settings.
	 *
	 * @param action the action
	 * @return the actor
	 */
	protected abstract IActionActor<?> createActor(VSAction action);

	/**
	 * Checks whether the actor of an action modifies the VirtualSpace when it runs.
	 *
	 * @param action the action
	 * @return true if the VirtualSpace is modified
	 */
	public boolean doesModifyVirtualSpace(VSAction action) {
		return createActor(action).doesModifyVirtualSpace();
	}
}
