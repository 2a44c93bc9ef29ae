/*
 * Container that shows one child at a time, chosen by the integer "view" prop. The low 8 bits of
 * that prop hold the child index and bit 0x100 marks an animated change. setSelection and
 * setUIContainerFocus write the prop. onEventSelf notices the change, and updateSelection compares
 * it with the cached selection, then notifies listeners and the panel's $OnUISelection handler.
 * The container also qualifies group names found inside it and stores transition type, direction,
 * auto-swap interval and user interaction as props.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.RunMode;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.selection.AnimatedSingleIndexSelection;
import com.galvedor.prop.ui.selection.IUIAnimatedSingleIndexedSelectionComp;
import com.galvedor.prop.ui.selection.IUISelection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * An UISwapContainer displays one of its child components at a time. Contains a {@link com.galvedor.prop.IntProp} {@link #PN_OPEN_VIEW}.
 */
public class UISwapContainer extends UIContainer implements IUIGroupSeparator
	, IUIAnimatedSingleIndexedSelectionComp
{
/**
 * "view" packs the index (value & 0xFF) with the animation flag (0x100). For example, 0x102 is
 * child 2 shown with animation.
 */
protected static final String PN_OPEN_VIEW = "view";
public static final String PN_AUTO = "auto";
public static final String PN_USER = "user";
protected static final Atom OPEN_VIEW_ATOM = Atom.get(PN_OPEN_VIEW);

/**
 * Holds the name of the {@link com.galvedor.prop.IntProp} for a custom transition type.
 */
public static final String TRANSITION_TYPE_PROP_NAME = "trans";

/**
 * Holds the name of the {@link com.galvedor.prop.IntProp} for a custom transition direction (-1, 0 or 1).
 */
public static final String TRANSITION_DIR_PROP_NAME = "dir";

/**
 * Resolved in onPrepare from the optional $OnUISelection method reference; stays null when that
 * reference is absent.
 */
private Method onUISelectionMethod;

@Override
public void getPredefinedProps()
{
	super.getPredefinedProps();
	// Caches the initial selection so updateSelection has something to compare the first change
	// against.
	selection = getSelection();
}

private IUISelection selection;

public UISwapContainer()
{
	super();
}

public UISwapContainer(Atom tag)
{
	super(tag);
}

public UISwapContainer(Atom tag, GProp<?>[] predefinedProps) throws PropException
{
	super(tag, predefinedProps);
}

@Override
public UISwapContainer clone()
{
	// The copy starts without listeners or a cached selection. The next selection change stores a
	// fresh one.
	UISwapContainer result = (UISwapContainer) super.clone();
	result.selectionListeners = null;
	result.selection = null;

	return result;
}

@Override
public boolean mustHaveWidth()
{
	return true; // Always
}

@Override
public boolean mustHaveHeight()
{
	return true; // Always
}

@Override
public boolean mustHaveExplicitWidth()
{
	return true;
}

@Override
public boolean mustHaveExplicitHeight()
{
	return true;
}

@Override
public boolean hasImplicitAlignFillX()
{
	return true;
}

@Override
public boolean hasImplicitAlignFillY()
{
	return true;
}

@Override
public boolean canAlignX()
{
	return false;
}

@Override
public boolean canAlignY()
{
	return false;
}

@Override
public Atom getSelectionPropAtom()
{
	return OPEN_VIEW_ATOM;
}

private GenericListener<IUISelectionListener> selectionListeners;

@Override
public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create)
{
	if (selectionListeners == null && create)
		selectionListeners = new GenericListener<>(IUISelectionListener.class);

	return selectionListeners;
}

@Override
public void onEventSelf(GEvent event)
{
	super.onEventSelf(event);
	// In designer run mode, changes that arrive while props are communicating do not fire
	// selection notifications.
	if (RunMode.isDesignerRunMode() && isPropCommunicating())
		return;
	
	if (event.isPropertyChange(this, PN_OPEN_VIEW))
		updateSelection(event.getTrigger());
}

private void updateSelection(IGProp<?> trigger)
{
	// Builds the selection outside the lock; only the compare-and-store is synchronized. Unchanged
	// selections stop here without notifying anyone.
	IUISelection selection = getSelection();
	synchronized (this)
	{
		if (selection.equals(this.selection))
			return;

		this.selection = selection;
	}

	// The field is copied to a local so the null check and forEach see the same handler.
	GenericListener<IUISelectionListener> selectionListeners
		= this.selectionListeners;
	if (selectionListeners != null)
		selectionListeners.forEach(listener -> listener.onSelectionChanged(this));

	UIPanelBase uiPanel = getUIPanel();
	// The panel receives the trigger prop and the new selection; this step is skipped when the
	// container has no panel.
	if (uiPanel != null)
		uiPanel.invokeOnUISelectionMethod(this, (GProp<?>) trigger, selection);
}

@Override
public final int getDeviceType()
{
	return 0;
}

@Override
public boolean isContextMenuSupported()
{
	return false;
}

private HashMap<String, Integer> groupIds;

@Override
public int getGroupID(GroupNameProp groupProp)
{
	// IDs are handed out from 1 in order of first use: "A" gets 1, "B" gets 2, and "A" again gets
	// 1.
	if (groupIds == null)
		groupIds = new HashMap<>();

	String groupName = groupProp.getString();
	if (groupProp.getParent() instanceof UIComp comp)
		// Prefix the group name when the component is inside this container
		for (UIComp uiComp = comp; uiComp != null; uiComp = uiComp.getUIParent())
		{
			if (uiComp == this)
			{
				// The prefix is this container's own prop name plus a tab character, so group
				// names inside it get keys distinct from the same names outside it.
				groupName = uiComp.getPropName() + "\t" + groupName;
				break;
			}
		}

	Integer groupID = groupIds.get(groupName);
	if (groupID == null)
	{
		groupID = Integer.valueOf(groupIds.size() + 1);
		groupIds.put(groupName, groupID);
	}

	return groupID.intValue();
}

@Override
public int getSelectionType()
{
	return 1;
}

@Override
public int getSelectedIndex()
{
	if (getCompsCnr().getPropCount() == 0)
		return -1;

	// Returns -1 only when there are no children. Otherwise the stored index is returned without
	// checking it against the child count.
	return getInt(PN_OPEN_VIEW, 0) & 0xFF;
}

@Override
public boolean isAnimated()
{
	return (getInt(PN_OPEN_VIEW, 0) & 0x100) != 0;
}

@Override
public String setSelection(int index, boolean animated)
{
	// A negative index asks for a clear, which this container refuses with the message from
	// clearSelection.
	if (index < 0)
		return clearSelection();

	int compsCnt = getCompsCnr().getPropCount();
	// With 3 children, index 5 returns "index out of range (0-2): 5"; null means success.
	if (index >= compsCnt)
		return "index out of range (0-" + (compsCnt - 1) + "): " + index;

	if (animated)
		index |= 0x100;

	// The comparison includes the animation bit, so reselecting the same child with a different
	// animated flag still writes the prop and fires a change.
	if (getInt(PN_OPEN_VIEW, 0) != index)
		setInt(PN_OPEN_VIEW, index);

	return null;
}

@Override
public boolean isSelected()
{
	return getCompsCnr().getPropCount() > 0; // Note: the selection index is not checked for validity
}

@Override
public String clearSelection()
{
	return "Swap container cannot clear selection";
}

@Override
public AnimatedSingleIndexSelection getSelection()
{
	int indexValue = getInt(PN_OPEN_VIEW, 0);

	return new AnimatedSingleIndexSelection(
		this, indexValue & 0xFF, (indexValue & 0x100) != 0);
}

/**
 * Applies a custom transition between child components.
 *
 * @param trans Type of transition.
 */
public boolean setTransition(Transition trans)
{
	return setInt(TRANSITION_TYPE_PROP_NAME, trans.value);
}

/**
 * Sets the transition direction.
 *
 * @param dir Direction, -1, 0 or 1.
 * @throws IllegalArgumentException If dir is not -1, 0 or 1.
 */
public boolean setTransition(int dir)
{
	if (dir < -1 || dir > 1)
		throw new IllegalArgumentException("dir must be -1, 0 or 1");

	return setInt(TRANSITION_DIR_PROP_NAME, dir);
}

public Transition getTransitionType()
{
	// A missing prop defaults to 3, and negative stored values are read by their magnitude. A
	// value with no matching Transition falls back to SLIDE.
	return Transition.get(Math.abs(getInt(TRANSITION_TYPE_PROP_NAME, 3)), Transition.SLIDE);
}

/**
 * Returns the current transition direction, 0 if not specified. Supported values are -1, 0 and 1.
 */
public int getTransitionDir()
{
	int result = getInt(TRANSITION_DIR_PROP_NAME, 0);
	// For example, a stored 5 reads as 0.
	if (result < -1 || result > 1) // Robustness
		result = 0;

	return result;
}

public int getAutoTransitionTime()
{
	// Shares the "auto" prop with setAutoSwapTime; 0 when not set.
	return getInt(PN_AUTO, 0);
}

public boolean setAutoSwapTime(int interval)
{
	return setInt(PN_AUTO, interval);
}

public boolean getUserInteractionEnabled()
{
	return getBool(PN_USER, true);
}

public boolean setUserInteractionEnabled(boolean enabled)
{
	return setBool(PN_USER, enabled);
}

@Override
public String setUIContainerFocus(UIComp comp, boolean focused)
{
	String errorMsg = super.setUIContainerFocus(comp, focused);
	if (errorMsg == null)
		errorMsg = setSelection(comp.getPropIndex(), focused);

	return errorMsg;
}

@Override
protected void onPrepare(ClassReference classRef, List<Throwable> errors)
{
	super.onPrepare(classRef, errors);
	MethodReference onUISelectionRef = getProp("$OnUISelection", MethodReference.class);
	if (onUISelectionRef != null)
		onUISelectionMethod = onUISelectionRef.lookupMethod(classRef, errors, UISelectionEvent.class);
}

@Override
public Method getOnUISelectionMethod()
{
	return onUISelectionMethod;
}
}
