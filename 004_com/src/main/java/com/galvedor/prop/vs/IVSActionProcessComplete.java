package com.galvedor.prop.vs;

/**
 * Callback notified when the processing of an invoked VS action has completed.
 */
@FunctionalInterface
public interface IVSActionProcessComplete {

	/**
	 * The processing of the action has completed.
	 *
	 * @param action
	 *            the invoked action
	 * @param process
	 *            the process that ran the action
	 * @param problem
	 *            the failure of the action, or null on success
	 */
	void onActionCompleted(VSAction action, VSActionTXProcess process, Throwable problem);
}
