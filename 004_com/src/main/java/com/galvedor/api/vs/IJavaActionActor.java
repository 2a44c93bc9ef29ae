package com.galvedor.api.vs;

import com.galvedor.actionactor.JavaActionActorBase;
import com.galvedor.prop.vs.VSActionTXProcess;

/**
 * A custom Java action actor: the class, named by the settings of a VS action and described by its
 * {@link JavaActionActor} annotations, is instantiated for each invocation of the action and gets the process of
 * the invocation and its settings before it runs. The class extends
 * {@code com.galvedor.actionactor.AbstractJavaActionActor}.
 */
public interface IJavaActionActor {

	/**
	 * Assigns the invocation the actor runs for, before it runs.
	 *
	 * @param process the process of the invocation of the action
	 * @param settings the settings of the actor in the action
	 */
	void assignSettings(VSActionTXProcess process, JavaActionActorBase.Settings settings);
}
