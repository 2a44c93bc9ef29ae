package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * Reference to a VS action, e.g. the action a UI action component invokes. The owner of the reference is
 * registered as {@link IVSActionListener} of the action while the reference is connected.
 */
public class VSActionReference extends VSRelativeReference<VSAction> {

	/**
	 * Constructor
	 */
	public VSActionReference() {
		// Empty
	}

	@Override
	protected Class<? extends VSComponent> getTargetClass() {
		return VSAction.class;
	}

	/**
	 * Registers the owner as listener of the action and notifies it.
	 */
	@Override
	protected void onResolved(VSAction action) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSActionListener) {
			IVSActionListener listener = (IVSActionListener)owner;
			action.addComponentListener(listener);
			listener.onResolved(this, action);
		}
	}

	/**
	 * Unregisters the owner from the action and notifies it.
	 */
	@Override
	protected void onBroken(VSAction action) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSActionListener) {
			IVSActionListener listener = (IVSActionListener)owner;
			action.removeComponentListener(listener);
			listener.onBroken(this, action);
		}
	}

	/**
	 * Invokes the referenced action.
	 *
	 * @param clientGyro
	 *            the client session from which the action is invoked
	 * @param panel
	 *            the panel invoking the action, the trigger of the action
	 * @param async
	 *            true to run the action in the worker of the application session, false to run it in the calling
	 *            thread
	 * @param processComplete
	 *            callback notified when the processing has completed (with an error if the action is not found),
	 *            may be null
	 */
	public void invokeAction(IClientSessionGyro clientGyro, UIPanelBase panel, boolean async,
			IVSActionProcessComplete processComplete) {
		VSAction action = getVSTarget();
		if (action == null) {
			IllegalStateException problem = new IllegalStateException("VS action \"" + getPropValue() + "\" not found: " + getReferencePropName());
			ILog.WARNING(getClass(), problem.getMessage(), this);
			if (processComplete != null) {
				processComplete.onActionCompleted(null, null, problem);
			}
			return;
		}
		IAppSessionGyro appGyro = clientGyro != null
				? clientGyro.getAppSessionGyro()
				: action.getAppSessionGyro();
		if (async && appGyro != null) {
			appGyro.getAppWorker().post(() -> action.invoke(clientGyro, panel, null, processComplete));
		} else {
			action.invoke(clientGyro, panel, null, processComplete);
		}
	}
}
