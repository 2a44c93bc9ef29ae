package com.galvedor.prop.ui;

import com.galvedor.Value;
import com.galvedor.Worker;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUIPanelAnimation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GBadge;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ICustomDataProvider;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;

import java.util.Collection;
import java.util.List;

/**
 * A UI component (see {@link UIComp}): its place in the UI tree (parent container, panel, virtual space), its
 * layout, its texts, its states (enabled, read-only, visible), its messages and tooltips, and its connection to the
 * VS field that is the model of the component (the component listens to its VS field).
 */
public interface IUIComp extends IUICompRelativeTarget, IVSFieldListener, ICustomDataProvider {

	/** The name of the animation property */
	String ANIMATION_PROP_NAME = "animation";

	// ----------------------------------------------------------------------
	// UI tree
	// ----------------------------------------------------------------------

	/**
	 * @return <code>true</code> if the component is in a panel of mobile type
	 */
	boolean isMobile();

	/**
	 * @return the parent UI container, or <code>null</code> for a top-level component
	 */
	UIContainer getUIParent();

	/**
	 * @return the panel the component is in, or <code>null</code> if none
	 */
	UIPanelBase getUIPanel();

	/**
	 * @return the virtual space of the panel the component is in, or <code>null</code> if none
	 */
	VirtualSpace getVirtualSpace();

	/**
	 * The device type the component is made for: <code>0</code> for any device, <code>1</code> for desktop,
	 * <code>-1</code> for mobile. By default a component is made for any device.
	 *
	 * @return the device type of the component
	 */
	default int getDeviceType() {
		return 0;
	}

	/**
	 * @return the UI reference of the component: its path in its panel (as in the {@code @UIRef} names, e.g.
	 *         <code>$components/body/$components/list</code>), empty for the panel itself
	 */
	default String getUIRef() {
		UIComp comp = (UIComp) this;
		UIPanelBase panel = comp.getUIPanel();
		return panel != null && panel != comp ? comp.getRelativePropName(panel) : "";
	}

	/**
	 * Runs a task in a worker thread: the given worker, else the worker of the client session of the component;
	 * without a worker (the component is not in a client session) the task is run in the calling thread.
	 * A task posted to a disposed worker is dropped.
	 *
	 * @param worker the worker, or <code>null</code> for the one of the client session
	 * @param task   the task
	 */
	default void post(Worker worker, Runnable task) {
		Worker target = worker;
		if (target == null) {
			IClientSessionGyro gyro = ((UIComp) this).getClientSessionGyro();
			target = gyro != null ? gyro.getClientWorker() : null;
		}
		if (target != null) {
			target.post(task);
		} else {
			task.run();
		}
	}

	/**
	 * @return the animation of the component (property <code>animation</code>), one of the
	 *         {@link IUIPanelAnimation} constants, {@link IUIPanelAnimation#ANIMATION_UNSPECIFIED} if not set
	 */
	default int getAnimation() {
		return ((UIComp) this).getInt(ANIMATION_PROP_NAME, IUIPanelAnimation.ANIMATION_UNSPECIFIED);
	}

	/**
	 * Sets the animation of the component, {@link IUIPanelAnimation#ANIMATION_UNSPECIFIED} to remove it.
	 *
	 * @return <code>true</code> if changed
	 */
	default boolean setAnimation(int animation) {
		UIComp comp = (UIComp) this;
		if (animation == IUIPanelAnimation.ANIMATION_UNSPECIFIED) {
			return comp.removeProp2(ANIMATION_PROP_NAME);
		}
		if (animation == comp.getInt(ANIMATION_PROP_NAME, IUIPanelAnimation.ANIMATION_UNSPECIFIED)) {
			return false;
		}
		return comp.setInt(ANIMATION_PROP_NAME, animation);
	}

	/**
	 * @return <code>true</code> if the animation property of the component is private (not edited as a property
	 *         of its own); by default it is not
	 */
	default boolean isAnimationPropPrivate() {
		return false;
	}

	// ----------------------------------------------------------------------
	// Size, layout and styles
	// ----------------------------------------------------------------------

	/**
	 * @return the fixed height of the component in pixels, <code>0</code> if none
	 */
	int getFixHeight();

	/**
	 * @return the fixed width of the component in pixels, <code>0</code> if none
	 */
	int getFixWidth();

	/**
	 * @return the layout data of the component in its parent container (created if missing)
	 */
	LayoutProp getLayout();

	/**
	 * Sets the layout manager of the component, <code>null</code> to remove it.
	 *
	 * @return the previous layout manager or <code>null</code>
	 */
	LayoutMgr<?> setLayoutMgr(LayoutMgr<?> layoutMgr);

	/**
	 * @return the layout manager of the component or <code>null</code>
	 */
	LayoutMgr<?> getLayoutMgr();

	/**
	 * @return the layout manager of the component if it is of the given class, otherwise <code>null</code>
	 */
	<LAYOUT_MGR extends LayoutMgr<?>> LAYOUT_MGR getLayoutMgr(Class<LAYOUT_MGR> layoutMgrClazz);

	/**
	 * @return the styles of the component (created if missing)
	 */
	Styles getStyles();

	/**
	 * @return the CSS class names of the component, empty if none
	 */
	List<String> getCSSClassNames();

	/**
	 * Sets the CSS class names of the component, <code>null</code> or empty to remove them.
	 *
	 * @return <code>true</code> if changed
	 */
	boolean setCSSClassNames(Collection<String> cssClassNames) throws IllegalArgumentException, PropException;

	/**
	 * Sets the CSS class names of the component as {@link #setCSSClassNames(Collection)}, logging a failure.
	 *
	 * @return <code>true</code> if changed
	 */
	boolean setCSSClassNames2(Collection<String> cssClassNames) throws IllegalArgumentException;

	/**
	 * @return <code>true</code> if the component shows right-to-left
	 */
	boolean isRTL();

	// ----------------------------------------------------------------------
	// States
	// ----------------------------------------------------------------------

	boolean setEnabled(boolean enabled);

	boolean isEnabled();

	boolean setReadOnly(boolean readOnly);

	boolean isReadOnly();

	boolean setVisible(boolean visible);

	boolean isVisible();

	// ----------------------------------------------------------------------
	// Text and values
	// ----------------------------------------------------------------------

	/**
	 * @return the plain text of the component or <code>null</code>
	 */
	String getText();

	/**
	 * @return the text of the component as a KString or <code>null</code>
	 */
	KString getKStringText();

	/**
	 * Sets a plain text.
	 *
	 * @return <code>true</code> if changed
	 */
	boolean setText(String text);

	/**
	 * Sets a KString text.
	 *
	 * @return <code>true</code> if changed
	 */
	boolean setText(KString text);

	/**
	 * Sets an HTML text, when the component supports HTML texts.
	 *
	 * @return <code>true</code> if changed
	 */
	boolean setHTMLText(String html);

	/**
	 * @return the value of the value property with the given name, or <code>null</code>
	 */
	Value getValue(String name);

	/**
	 * @return the value of the value property with the given name, or <code>null</code>
	 */
	Value getValue(Atom name);

	// ----------------------------------------------------------------------
	// Tooltip, messages and badge
	// ----------------------------------------------------------------------

	boolean setTooltip(KTooltip tooltip);

	boolean setTooltip(String text);

	KTooltip getTooltip();

	String getTooltipText();

	/**
	 * @return the message (tooltip with a category) of the component or <code>null</code>
	 */
	KTooltip getMessage();

	String getMessageText();

	boolean setMessage(KTooltip message);

	boolean setMessage(String message, int category);

	boolean setErrorMessage(String message);

	boolean setErrorMessage(KString message);

	boolean clearErrorMessage();

	/**
	 * @return the error message for the conversion error of a value entered in the component
	 */
	KString getErrorMessage(ValueConversionException conversionException);

	/**
	 * @return the error message for the conversion error of a value entered in the component, introduced by the
	 *         given message
	 */
	KString getErrorMessage(ILocaleString message, ValueConversionException conversionException);

	/**
	 * Shows the error message of a conversion error of a value entered in the component.
	 */
	void setErrorMessage(ValueConversionException conversionException);

	/**
	 * Shows the error message of a conversion error of a value entered in the component, introduced by the given
	 * message.
	 */
	void setErrorMessage(ILocaleString message, ValueConversionException conversionException);

	boolean setBadge(String text);

	boolean setBadge(GBadge badge);

	GBadge getBadge();

	// ----------------------------------------------------------------------
	// Focus within the UI containers
	// ----------------------------------------------------------------------

	/**
	 * @return <code>null</code> if the containers of the component can take the focus, otherwise the reason why
	 *         not
	 */
	String canAcceptUIContainerFocus();

	/**
	 * Sets the container focus (e.g. the selected tab) up the UI tree so that the given component can be shown.
	 *
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	String setUIContainerFocus(UIComp newFocus, boolean fromInit);

	/**
	 * Requests the focus for the component.
	 *
	 * @param setContainerFocus <code>true</code> to also set the container focus (e.g. select the tab of the
	 *                          component)
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	String requestFocus(boolean setContainerFocus);

	/**
	 * Requests the focus for the component.
	 *
	 * @param setContainerFocus <code>true</code> to also set the container focus
	 * @return <code>true</code> if the focus was set
	 * @throws FocusException if the focus cannot be set
	 */
	boolean requestFocusEx(boolean setContainerFocus) throws FocusException;

	// ----------------------------------------------------------------------
	// VS field connection
	// ----------------------------------------------------------------------

	/**
	 * @return the preferred value type of the VS field referenced by the given reference, <code>null</code> for
	 *         no preference
	 */
	Value.Type getBestVSFieldValueType(VSRelativeReference<?> reference);

	/**
	 * @return the connected VS field, else the temporarily disconnected one, or <code>null</code>
	 */
	VSField getVSField();

	boolean isVSFieldDisconnected();

	/**
	 * Disconnects the connected VS field temporarily.
	 *
	 * @return <code>true</code> if disconnected
	 */
	boolean disconnectVSField();

	/**
	 * Reconnects a temporarily disconnected VS field.
	 *
	 * @param fromVSField <code>true</code> to set the field contents to the component
	 * @return <code>true</code> if reconnected
	 */
	boolean reconnectVSField(boolean fromVSField);

	/**
	 * @return the VS components the component is mapped to in its panel, or <code>null</code>
	 */
	List<VSComponent> getComponentMappings();

	/**
	 * Called when the VS field referenced by the component is resolved: the field becomes the model of the
	 * component.
	 */
	@Override
	void onResolved(VSRelativeReference<?> reference, VSField field);

	/**
	 * Called when the VS field referenced by the component is no longer available.
	 */
	@Override
	void onBroken(VSRelativeReference<?> reference, VSField field);

	/**
	 * Called when the message or the enabled, read-only or visible state of the VS field changed.
	 */
	@Override
	void onStateChanged(VSField field, IVSComponentState.State state, boolean inform);

	/**
	 * Called when a state of a parent of the VS component mapped to the component changed.
	 */
	@Override
	void onParentStateChanged(IVSComponent self, IVSComponentState.State state, boolean inform);

	/**
	 * Called when the value of the VS field changed.
	 */
	@Override
	void onValueChanged(VSField field, Value value, GProp<?> valueProp, IPostEventProcessing postProcessor);

	/**
	 * Sets the states, value and message of the VS field to the component.
	 */
	void setVSFieldToComponent(VSField vsField);

	/**
	 * Sets the message of the VS field to the component.
	 *
	 * @return <code>true</code> if changed
	 */
	boolean setVSFieldMessageToComponent(VSField vsField, boolean ifNullClearMessage);

	/**
	 * Sets the contents of the component to its VS field.
	 *
	 * @return <code>1</code> if set, <code>0</code> if nothing was set, <code>-1</code> on a conversion error
	 */
	int setComponentToVSField();

	// ----------------------------------------------------------------------
	// VS actions
	// ----------------------------------------------------------------------

	/**
	 * Called when a VS action triggered by the component is invoked. Does nothing by default.
	 */
	default void onActionInvoked(VSAction action, VSActionTXProcess process) {
	}

	/**
	 * Called when a VS action triggered by the component completed. Does nothing by default.
	 *
	 * @param error the failure of the action or <code>null</code>
	 */
	default void onActionCompleted(VSAction action, VSActionTXProcess process, Throwable error) {
	}
}
