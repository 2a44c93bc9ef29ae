package com.galvedor.actionactor;

import com.galvedor.api.vs.IJavaActionActor;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

/**
 * Base of the custom Java action actor classes run by {@link JavaActionActorBase}: the class is named by the
 * {@link JavaActionActorBase#ACTOR_CLASS} class reference of the settings of the action, described by its
 * {@link com.galvedor.api.vs.JavaActionActor} annotations and instantiated, through its no-argument constructor,
 * for each invocation of the action. The subclass does its work in {@link #onBegin}, and makes it permanent or
 * undoes it in {@link #onCommit} and {@link #onRollback}.
 */
public abstract class AbstractJavaActionActor extends AbstractActionActorTXPNode implements IJavaActionActor {

	private volatile VSActionTXProcess actionProcess;
	private volatile JavaActionActorBase.Settings settings;

	@Override
	public void assignSettings(VSActionTXProcess process, JavaActionActorBase.Settings actorSettings) {
		this.actionProcess = process;
		this.settings = actorSettings;
	}

	/**
	 * @return the process of the invocation of the action this actor runs for, null if not assigned
	 */
	protected VSActionTXProcess getActionProcess() {
		return actionProcess;
	}

	/**
	 * @return the settings of the actor in the action, null if not assigned
	 */
	protected JavaActionActorBase.Settings getSettings() {
		return settings;
	}
}
