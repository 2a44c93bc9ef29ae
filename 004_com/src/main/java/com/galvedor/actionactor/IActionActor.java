package com.galvedor.actionactor;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

/**
 * The actor of a VS action: creates the transaction process node that does the work of the action when it is
 * invoked, and describes the action. An actor is created for an action by the settings of the actor (see
 * {@link AbstractSettings#createActor(VSAction)}).
 *
 * @param <T> the type of the settings of the actor
 */
public interface IActionActor<T> {

	/**
	 * Creates the transaction process node that does the work of an invocation of the action.
	 *
	 * @param process the process of the invocation
	 * @param action the invoked action
	 * @param settings the settings of the actor
	 * @return the new node
	 * @throws ClassNotFoundException if a class the actor needs is not found
	 * @throws ActionActorException if the node cannot be created
	 */
	AbstractActionActorTXPNode newTXPNode(VSActionTXProcess process, VSAction action, T settings)
			throws ClassNotFoundException, ActionActorException;

	/**
	 * @return the description of the kind of actor, used when the settings have no description
	 */
	String getDefaultDescription();

	/**
	 * @return the description of the actor, from its settings
	 */
	String getDescription();

	/**
	 * Checks whether the actor can run for the action.
	 *
	 * @param appSession the application session
	 * @param action the action
	 * @return null if the actor can run, otherwise the reason why it cannot
	 */
	String getEnabledState(IAppSessionGyro appSession, VSAction action);

	/**
	 * @return true if the actor modifies the VirtualSpace when it runs
	 */
	boolean doesModifyVirtualSpace();
}
