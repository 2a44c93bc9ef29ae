package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSMessageComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.text.PlainKString;

import java.lang.reflect.Method;

/**
 * A UI component triggering a VS action (see {@link AbstractUIAction}): its states follow the states of the VS
 * action, its selected state (property {@link Atom#SELECTED}) is passed on to the VS action, and invoking it calls
 * the <code>OnUIAction</code> methods of the panel class, then invokes the VS action. Only {@link UIComp}s
 * implement it.
 */
public interface IUIAction {

	/** The property holding the delay before the client shows a progress indicator while the action runs */
	Atom PROGRESS_INDICATOR_DELAY_ATOM = VSAction.PROGRESS_INDICATOR_DELAY_ATOM;

	/**
	 * @return <code>true</code> if the component is selected
	 */
	default boolean isSelected() {
		return ((UIComp) this).getBool(Atom.SELECTED);
	}

	/**
	 * Selects or deselects the component.
	 *
	 * @return <code>true</code> if changed
	 */
	default boolean setSelected(boolean selected) {
		UIComp comp = (UIComp) this;
		if (selected == comp.getBool(Atom.SELECTED)) {
			return false;
		}
		// save only boolean value if it is true
		return selected ? comp.setBool(Atom.SELECTED, true) : comp.removeProp2(Atom.SELECTED);
	}

	/**
	 * @return the VS action triggered by the component or <code>null</code>
	 */
	default VSAction getTriggeredVSAction() {
		return this instanceof IUIActionHolder holder ? holder.getVSAction() : null;
	}

	/**
	 * Invokes the action of the component.
	 *
	 * @param invokeUIMethods <code>true</code> to call the <code>OnUIAction</code> methods of the panel class
	 * @param async           <code>true</code> to run the VS action in the worker of the application session,
	 *                        <code>false</code> to run it in the calling thread
	 * @param currentFocus    the component having the focus when the action was invoked, or <code>null</code>
	 * @param clicked         <code>true</code> if the user clicked the component: the VS focus component of the
	 *                        action, if any, then gets the focus
	 * @param target          the component the action was invoked on (e.g. in another panel), or
	 *                        <code>null</code>
	 */
	default void invoke(boolean invokeUIMethods, boolean async, UIComp currentFocus, boolean clicked, UIComp target) {
		UIComp comp = (UIComp) this;
		if (comp.isDisposed()) {
			return;
		}
		if (!comp.isEnabled() || !comp.isVisible()) {
			ILog.WARNING(comp.getClass(), "Action component is disabled or hidden, action ignored", "Reference = " + comp.getReferencePropName());
			return;
		}
		if (clicked && this instanceof IUIActionHolder holder) {
			VSComponent vsFocus = holder.getVSFocusComponent();
			if (vsFocus != null) {
				// A component of another VirtualSpace (a full reference) is virtualized for the session first
				IClientSessionGyro clientGyro = comp.getClientSessionGyro();
				String error = vsFocus.isPropVirtualized() || clientGyro == null ? vsFocus.requestFocus()
					: clientGyro.getAppSessionGyro().setVirtualizeSupportFocus(vsFocus, comp);
				if (error != null) {
					ILog.WARNING(comp.getClass(), "Failed setting focus to the VS focus component of the action: " + error,
						"Reference = " + comp.getReferencePropName());
				}
			}
		}
		if (invokeUIMethods) {
			invokeOnUIActionMethod(comp, target != null ? target : comp);
		}
		VSAction action = getTriggeredVSAction();
		if (action != null && !action.isDisposed()) {
			IClientSessionGyro clientGyro = comp.getClientSessionGyro();
			UIComp across = target != null ? target : currentFocus;
			if (async && clientGyro != null) {
				clientGyro.getAppSessionGyro().getAppWorker().post(() -> action.invoke(clientGyro, comp, across, null));
			} else {
				action.invoke(clientGyro, comp, across, null);
			}
		}
	}

	/**
	 * Calls the <code>OnUIAction</code> method of the panel class for this component, then the one for its
	 * parent container when the parent holds actions (e.g. a list group of list items).
	 *
	 * @param origin the property that triggered the action
	 * @param sender the component the action was invoked on
	 */
	default void invokeOnUIActionMethod(GProp<?> origin, UIComp sender) {
		UIComp comp = (UIComp) this;
		UIPanelBase panel = comp.getUIPanel();
		if (panel == null) {
			return;
		}
		if (this instanceof IUIActionHolder holder) {
			invokeOnUIActionMethod(panel, holder.getOnUIActionMethod(), comp, origin);
		}
		UIContainer parent = comp.getUIParent();
		if (parent != null && parent != panel && parent instanceof IUIActionHolder holder) {
			invokeOnUIActionMethod(panel, holder.getOnUIActionMethod(), parent, origin);
		}
	}

	/**
	 * Calls an <code>OnUIAction</code> method of the panel class.
	 */
	private static void invokeOnUIActionMethod(UIPanelBase panel, Method method, UIComp source, GProp<?> origin) {
		if (method == null) {
			return;
		}
		ClassReference classReference = panel.getClassReference();
		Object instance = classReference != null ? classReference.getRuntimeInstance() : null;
		if (instance == null) {
			return;
		}
		UIActionEvent event = new UIActionEvent(source, origin);
		try {
			method.invoke(instance, event);
		} catch (Throwable ex) {
			ILog.SEVERE(panel.getClass(), "Failed executing component OnUIAction method", "Event = " + event, ex);
		}
	}

	/**
	 * Sets the states of the VS action to the component: enabled, read-only, visible, selected, progress
	 * indicator delay and message.
	 */
	default void setVSActionToComponent(VSAction action) {
		UIComp comp = (UIComp) this;
		comp.setEnabled(action.isEnabledInParent(), action);
		comp.setReadOnly(action.isReadOnlyInParent(), action);
		comp.setVisible(action.isVisibleInParent(), action);
		setSelected(action.isSelected());
		setProgressIndicatorDelay(action.getProgressIndicatorDelay());
		setVSActionMessageToComponent(action, true);
	}

	/**
	 * Called when a state of the VS action of the component changed: passes the state on to the component.
	 *
	 * @param paint <code>true</code> to pass the state on
	 */
	default void onVSStateChanged(VSAction action, IVSComponentState.State state, boolean paint) {
		if (!paint || action == null || action != getTriggeredVSAction()) {
			return;
		}
		UIComp comp = (UIComp) this;
		if (!comp.enterVSProcessing(action)) {
			return;
		}
		try {
			switch (state) {
			case ENABLED:
			case PARENT_ENABLED:
				comp.setEnabled(action.isEnabledInParent(), action);
				break;
			case READONLY:
			case PARENT_READONLY:
				comp.setReadOnly(action.isReadOnlyInParent(), action);
				break;
			case VISIBLE:
			case PARENT_VISIBLE:
				comp.setVisible(action.isVisibleInParent(), action);
				break;
			case SELECTED:
				setSelected(action.isSelected());
				break;
			case MESSAGE:
				setVSActionMessageToComponent(action, true);
				break;
			default:
				// nothing to pass on
			}
		} finally {
			comp.exitVSProcessing();
		}
	}

	/**
	 * Sets the message of the VS action (when it has messages) to the component.
	 *
	 * @param ifNullClearMessage <code>true</code> to clear the message of the component when the action has none
	 * @return <code>true</code> if changed
	 */
	default boolean setVSActionMessageToComponent(VSAction action, boolean ifNullClearMessage) {
		UIComp comp = (UIComp) this;
		PlainKString message = action instanceof IVSMessageComponent messageComponent ? messageComponent.getMessage() : null;
		if (message != null) {
			return comp.setMessage(new KTooltip(message, ((IVSMessageComponent) action).getMessageCategory()));
		}
		return ifNullClearMessage ? comp.setMessage(null) : false;
	}

	/**
	 * Sets the delay before the client shows a progress indicator while the action runs.
	 *
	 * @param delay the delay in milliseconds, <code>-1</code> for the default of the client
	 * @return <code>true</code> if changed
	 */
	default boolean setProgressIndicatorDelay(int delay) {
		UIComp comp = (UIComp) this;
		if (delay < 0) {
			return comp.removeProp2(PROGRESS_INDICATOR_DELAY_ATOM);
		}
		IntProp prop = comp.getProp(PROGRESS_INDICATOR_DELAY_ATOM, IntProp.class);
		if (prop != null && prop.getInt() == delay) {
			return false;
		}
		return comp.setInt(PROGRESS_INDICATOR_DELAY_ATOM, delay);
	}
}
