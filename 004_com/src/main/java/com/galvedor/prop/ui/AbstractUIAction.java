/*
 * Base for UI components that trigger a virtual-space action. The resolved VSAction can be parked
 * in a disconnected slot and restored later, and a remote invoke event becomes a call to invoke.
 * The action arrives through the listener callbacks: onResolved stores it and pushes it to the
 * component, onBroken clears both slots, and state changes are forwarded to onVSStateChanged.
 * Reads and writes of the two action fields are guarded by this object's monitor. onPrepare looks
 * up the $OnUIAction method once so that getOnUIActionMethod can return it later.
 */
package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSRelativeReference;

import java.lang.reflect.Method;
import java.util.List;

/**
 * UIAction LayoutProp of UIComp
 */
public abstract class AbstractUIAction extends UIComp implements IUIAction, IUIActionHolder, IVSActionListener {

    /**
     * Key of the property holding the VSFocusReference that getVSFocusComponent reads and
     * setVSFocusComponent writes.
     */
    public static final Atom VS_FOCUS_ATOM = Atom.get("vsFocus");
    /**
     * The VSAction associated with this component.
     * Can be NULL before property initialization and for VSActionGroups.
     */
    protected VSAction vsAction;
    /**
     * Disconnected version of this vsAction.
     */
    protected VSAction vsDisconnectedAction;
    /**
     * Holds a reference to the $onUIAction method (UIAction component) if it exists,
     * otherwise null.
     */
    private Method uiActionMethod;

    public AbstractUIAction() {
    }

    public AbstractUIAction(Atom propName) {
        super(propName);
    }

    public AbstractUIAction(Atom propName, GProp<?>[] valueProps) throws PropException {
        super(propName, valueProps);
    }

    @Override
    public AbstractUIAction clone() {
        // A clone starts with both action slots empty, so it holds no action until it is resolved
        // again.
        AbstractUIAction clone = (AbstractUIAction) super.clone();
        clone.vsAction = null;
        clone.vsDisconnectedAction = null;
        return clone;
    }

    @Override
    public final boolean isAnimationPropPrivate() {
        return true;
    }

    /**
     * This method should be used to get the VSAction only for triggering actions.
     *
     * @return VSAction associated with this component (or null)
     */
    @Override
    public synchronized VSAction getVSAction() {
        // Prefers the connected action and falls back to the disconnected one, so a disconnected
        // component still yields an action; null only when both slots are empty.
        return vsAction != null ? vsAction : vsDisconnectedAction;
    }

    /**
     * Returns whether there is a disconnected VSAction.
     */
    public synchronized boolean isVSActionDisconnected() {
        return vsDisconnectedAction != null;
    }

    /**
     * Disconnects this action from its vsAction by saving it in vsDisconnectedAction.
     *
     * @return TRUE if it was disconnected, FALSE otherwise.
     */
    public synchronized boolean disconnectVSAction() {
        // Moves only a connected action into an empty disconnected slot; a second call returns
        // false and leaves the saved action untouched.
        if (vsAction != null && vsDisconnectedAction == null) {
            this.vsDisconnectedAction = vsAction;
            this.vsAction = null;
            return true;
        }
        return false;
    }

    /**
     * Reconnects this action to its disconnected vsAction.
     *
     * @param paint if TRUE, the component's state is immediately updated.
     * @return TRUE if was disconnected
     */
    public synchronized boolean reconnectVSAction(boolean paint) {
        VSAction action;
        synchronized (this) {
            // With nothing disconnected this returns false; otherwise the saved action becomes the
            // connected one and the disconnected slot is cleared.
            if (vsDisconnectedAction == null) {
                return false;
            }
            action = vsAction = vsDisconnectedAction;
            vsDisconnectedAction = null;
        }
        // Without paint only the field changes and setVSActionToComponent is not called.
        if (paint) {
            setVSActionToComponent(action);
        }
        return true;
    }

    @Override
    public void onResolved(VSRelativeReference<?> vsrr, VSAction action) {
        synchronized (this) {
            // Resolving to the same instance is logged and ignored, while a different instance is
            // logged and still replaces the old one.
            if (vsAction != null) {
                if (vsAction == action) {
                    ILog.WARNING(this.getClass(), "The vsAction instance is already set in this component WITH THE EXACT SAME vsAction (ignoring onResolved) " + this.getReferencePropName() + ": " + this,
                            "field = " + action.getReferencePropName() + ": " + action);
                    return;
                } else {
                    ILog.WARNING(this.getClass(), "The vsAction instance is already set in this component " + this.getReferencePropName() + ": " + this,
                            "old action = " + vsAction.getReferencePropName() + ": " + vsAction,
                            "new action = " + action.getReferencePropName() + ": " + action);
                }

            }
            this.vsAction = action;
        }
        // Runs after the synchronized block, using the action argument rather than re-reading the
        // field.
        setVSActionToComponent(action);
    }

    @Override
    public void onStateChanged(VSAction vsAction, IVSComponentState.State state, boolean paint) {
        this.onVSStateChanged(vsAction, state, paint);
    }

    @Override
    public synchronized void onBroken(VSRelativeReference<?> vsrr, VSAction action) {
        // Breaking either the connected or the disconnected action clears both slots; an unrelated
        // action leaves them as they are.
        if (vsAction == action || vsDisconnectedAction == action) {
            vsDisconnectedAction = null;
            vsAction = null;
        }
    }

    /**
     * Do nothing, to be implemented by subclasses.
     */
    @Override
    public void onActionInvoked(VSAction action, VSActionTXProcess process) {
    }

    /**
     * Do nothing, to be implemented by subclasses.
     */
    @Override
    public void onActionCompleted(VSAction action, VSActionTXProcess process, Throwable problem) {
    }

    @Override
    public void onRemoteEvent(RemoteEvent event) {
        int eventID = event.getLocalID();
        if (eventID == 1) { //1 means invoke
            boolean clicked = false;
            UIComp curFocus = null;
            UIComp target = null;
            // parameters: "c" = clicked flag, "r" = target panel reference
            PropCnr parameters = event.getParameters();
            // Without parameters or with c false, invoke gets clicked false and null focus and
            // target; a click with no client session still passes clicked true with null focus and
            // target.
            if (parameters != null && parameters.getBool("c")) {
                clicked = true;
                IClientSessionGyro clientSession = getClientSessionGyro();
                if (clientSession != null) {
                    curFocus = clientSession.getCurrentFocus();
                    String targetReferenceString = parameters.getString("r");
                    if (targetReferenceString != null && !targetReferenceString.isEmpty()) {
                        // The r value is prefixed with a fixed panel path before lookup; a missing
                        // or empty r leaves target null.
                        String fullReferenceString = "\b:/panel/" + targetReferenceString;
                        GProp<?> targetComponent = clientSession.getVirtualizedPropFromReference(fullReferenceString);
                        // A lookup result that is not a UIComp, including null, leaves target
                        // null.
                        if (targetComponent instanceof UIComp) {
                            target = (UIComp) targetComponent;
                        }
                    }
                }
            }
            invoke(true, true, curFocus, clicked, target);
        } else {
            super.onRemoteEvent(event);
        }
    }

    @Override
    public VSComponent getMappedVSComponent() {
        // Returns only the connected action, unlike getVSAction, so a disconnected component
        // reports no mapped component.
        return vsAction;
    }

    @Override
    protected void processVSComponentSelection(VSComponent vsComp) {
        // Pushes this component's current selection to the connected action, passing this
        // component as the source.
        boolean selected = isSelected();
        vsAction.setSelected(selected, AbstractUIAction.this);
    }

    /**
     * Returns the VS component referenced by the vsFocus property, or null.
     */
    @Override
    public VSComponent getVSFocusComponent() {
        VSFocusReference vsFocusRef = getProp(VS_FOCUS_ATOM, VSFocusReference.class);
        return vsFocusRef != null ? vsFocusRef.getVSTarget() : null;
    }

    @Override
    public String isBackReferenceValid(AnnotationType backPointerAnnotation, String referencePropName, boolean resolve) {
        return "Implemented in Designer only, overridden for each action component";
    }

    @Override
    protected void onPrepare(ClassReference clazzRef, List<Throwable> lazyProblems) {
        super.onPrepare(clazzRef, lazyProblems);
        // Resolves $OnUIAction against the class reference, expecting one UIActionEvent parameter;
        // lookupMethod gets lazyProblems, and without the property the field stays null.
        MethodReference method = getProp("$OnUIAction", MethodReference.class);
        if (method != null) {
            this.uiActionMethod = method.lookupMethod(clazzRef, lazyProblems, UIActionEvent.class);
        }
    }

    @Override
    public Method getOnUIActionMethod() {
        return this.uiActionMethod;
    }

    public boolean setVSFocusComponent(VSComponent vsFocusComp) {
        // Stores the focus component as its name relative to its own virtual space, via the string
        // overload.
        return this.setVSFocusComponent(vsFocusComp.getRelativePropName(vsFocusComp.getVirtualSpace()));
    }

    public boolean setVSFocusComponent(String vsFocusComponentRef) {
        // The string is stored as a VSFocusReference under vsFocus, and the result comes from
        // setPropValue.
        return setPropValue(VS_FOCUS_ATOM, vsFocusComponentRef, VSFocusReference.class);
    }

    public boolean setVSAction(VSAction action) {
        return setVSAction(action.getRelativePropName(action.getVirtualSpace()));
    }

    public boolean setVSAction(String vsActionRef) {
        // The string is stored as a VSActionReference under Atom.ACTION, and the result comes from
        // setPropValue.
        return setPropValue(Atom.ACTION, vsActionRef, VSActionReference.class);
    }
}
