package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;

import java.lang.reflect.Method;
import java.util.List;

/**
 * An action of a VirtualSpace, e.g. the navigation to a page or the submission of a form. UI action components
 * (buttons, menu items, list items, ...) reference the action; invoking it runs its {@code $OnVSAction} method in
 * a {@link VSActionTXProcess}.
 */
public class VSAction extends VSComponent {

	/**
	 * Atom of the property holding the delay in milliseconds before the client shows a progress indicator while
	 * the action is processed.
	 */
	public static final Atom PROGRESS_INDICATOR_DELAY_ATOM = Atom.get("progressIndicatorDelay");

	/**
	 * The OnVSAction method of this action, resolved in onPrepare.
	 */
	Method onActionMethod;

	/**
	 * Constructor
	 */
	public VSAction() {
		// Empty
	}

	@Override
	public String getComponentIsHidden() {
		return "Action " + getReferencePropName() + " is hidden";
	}

	@Override
	public String getComponentIsDisabled() {
		return "Action " + getReferencePropName() + " is disabled";
	}

	/**
	 * @return the delay in milliseconds before the client shows a progress indicator while the action is
	 *         processed, -1 for the default of the client
	 */
	public int getProgressIndicatorDelay() {
		return getInt(PROGRESS_INDICATOR_DELAY_ATOM, -1);
	}

	/**
	 * Looks up the OnVSAction method in the class of the VirtualSpace.
	 */
	@Override
	protected void onPrepare(IAppOwner appOwner, IModuleOwner owner, boolean lookupClassMembers, List<Throwable> errors)
			throws PropException {
		super.onPrepare(appOwner, owner, lookupClassMembers, errors);
		if (lookupClassMembers) {
			ClassReference moduleClass = getModuleClassReference();
			if (moduleClass != null) {
				onActionMethod = lookupMethod(moduleClass, "$OnVSAction", VSActionEvent.class, errors);
			}
		}
	}

	/**
	 * @return the listeners of this action, e.g. the UI action components referencing it
	 */
	public List<IVSActionListener> getActionListeners() {
		return getComponentListeners(IVSActionListener.class);
	}

	@Override
	protected void notifyStateChanged(IVSComponentState.State state, boolean value) {
		super.notifyStateChanged(state, value);
		for (IVSActionListener listener : getActionListeners()) {
			try {
				listener.onStateChanged(this, state, value);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onStateChanged", err);
			}
		}
	}

	/**
	 * Invokes this action: runs a new {@link VSActionTXProcess} in the calling thread.
	 *
	 * @param clientGyro
	 *            the client session from which the action is invoked, may be null
	 * @param trigger
	 *            the property that triggered the action, e.g. the UI action component, may be null
	 * @param across
	 *            the UI component across which the action was triggered, may be null
	 * @param processComplete
	 *            callback notified when the processing has completed, may be null
	 * @return the completed process
	 */
	public VSActionTXProcess invoke(IClientSessionGyro clientGyro, GProp<?> trigger, UIComp across,
			IVSActionProcessComplete processComplete) {
		VSActionTXProcess process = new VSActionTXProcess(this, clientGyro, trigger, across, processComplete);
		process.run();
		return process;
	}
}
