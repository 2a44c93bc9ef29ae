package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;

/**
 * The processing of one invocation of a {@link VSAction}: notifies the listeners of the action that it is
 * invoked, runs the {@code OnVSAction} method of the action while the VirtualSpace is kept busy (see
 * {@link VSWorkUnit}), then notifies the listeners and the completion callback with the outcome.
 */
public class VSActionTXProcess implements Runnable {

	/**
	 * State of the process.
	 */
	public enum State {
		/** Created, not yet run. */
		CREATED,
		/** Running. */
		RUNNING,
		/** Completed successfully. */
		COMPLETED,
		/** Failed. */
		FAILED
	}

	private final VSAction action;
	private final IClientSessionGyro clientGyro;
	private final GProp<?> trigger;
	private final UIComp across;
	private final IVSActionProcessComplete processComplete;
	private volatile State state = State.CREATED;
	private volatile Throwable problem;

	/**
	 * Constructor.
	 *
	 * @param action
	 *            the invoked action
	 * @param clientGyro
	 *            the client session from which the action is invoked, may be null
	 * @param trigger
	 *            the property that triggered the action, may be null
	 * @param across
	 *            the UI component across which the action was triggered, may be null
	 * @param processComplete
	 *            callback notified when the processing has completed, may be null
	 */
	public VSActionTXProcess(VSAction action, IClientSessionGyro clientGyro, GProp<?> trigger, UIComp across,
			IVSActionProcessComplete processComplete) {
		this.action = action;
		this.clientGyro = clientGyro;
		this.trigger = trigger;
		this.across = across;
		this.processComplete = processComplete;
	}

	/**
	 * Runs the action once.
	 */
	@Override
	public void run() {
		synchronized (this) {
			if (state != State.CREATED) {
				throw new IllegalStateException("Process already run: " + this);
			}
			state = State.RUNNING;
		}
		for (IVSActionListener listener : action.getActionListeners()) {
			try {
				listener.onActionInvoked(action, this);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onActionInvoked", err);
			}
		}
		Throwable failure = null;
		VirtualSpace vs = action.getVirtualSpace();
		if (action.isDisposed()) {
			failure = new IllegalStateException("Action " + action.getReferencePropName() + " is disposed");
		} else if (vs == null) {
			failure = new IllegalStateException("Action " + action.getReferencePropName() + " is not in a VirtualSpace");
		} else if (!action.isEnabledInParent()) {
			failure = new IllegalStateException(action.getComponentIsDisabled());
		} else {
			VSWorkUnit workUnit = new VSWorkUnit(vs, vs);
			workUnit.begin();
			try {
				vs.fireVSAction(action, trigger, across);
			} catch (Throwable err) {
				failure = err;
				ILog.SEVERE(getClass(), "Failed processing action " + action.getReferencePropName(), err);
			} finally {
				workUnit.end();
			}
		}
		problem = failure;
		state = failure == null
				? State.COMPLETED
				: State.FAILED;
		for (IVSActionListener listener : action.getActionListeners()) {
			try {
				listener.onActionCompleted(action, this, failure);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onActionCompleted", err);
			}
		}
		if (processComplete != null) {
			try {
				processComplete.onActionCompleted(action, this, failure);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onActionCompleted", err);
			}
		}
	}

	/**
	 * @return the invoked action
	 */
	public VSAction getAction() {
		return action;
	}

	/**
	 * @return the client session from which the action is invoked, or null
	 */
	public IClientSessionGyro getClientSessionGyro() {
		return clientGyro;
	}

	/**
	 * @return the property that triggered the action, or null
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	/**
	 * @return the state of the process
	 */
	public State getState() {
		return state;
	}

	/**
	 * @return the failure of the action, or null
	 */
	public Throwable getProblem() {
		return problem;
	}

	@Override
	public String toString() {
		return "VSActionTXProcess[action=" + action.getReferencePropName() + ", state=" + state + "]";
	}
}
