/*
 * Container that shows a tab per child and tracks the open tab in the integer "tab" prop. That
 * prop holds the child index in its low 8 bits and an animation flag in bit 0x100. setSelection
 * and setUIContainerFocus write the prop, while getSelection, getSelectedIndex and isAnimated
 * decode it. addPredefinedProps adds a "tabsStyles" Styles prop built by the overridable
 * createTabsStyles. getGroupID qualifies group names by the tab that contains them, and onPrepare
 * resolves the optional $OnUISelection handler.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.selection.AnimatedSingleIndexSelection;
import com.galvedor.prop.ui.selection.IUIAnimatedSingleIndexedSelectionComp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * A container which shows a tab for each contained item. Contains a {@link com.galvedor.prop.IntProp} {@link #OPEN_TAB_ATOM}.
 */
public class UITabContainer extends UIContainer implements IUIGroupSeparator
	, IUIAnimatedSingleIndexedSelectionComp
{
protected static final String PN_OPEN_TAB = "tab";
protected static final Atom OPEN_TAB_ATOM = Atom.get(PN_OPEN_TAB);

protected static final String TABS_STYLES_NAME = "tabsStyles";
protected static final Atom TABS_STYLES_ATOM = Atom.get(TABS_STYLES_NAME);

private Method onUISelectionMethod;

public UITabContainer()
{
	super();
}

public UITabContainer(Atom tag)
{
	super(tag);
}

public UITabContainer(Atom tag, GProp<?>[] predefinedProps) throws PropException
{
	super(tag, predefinedProps);
}

@Override
public UITabContainer clone()
{
	// Listeners are not shared with the copy; getSelectionListenerHandler makes a new handler on
	// demand.
	UITabContainer result = (UITabContainer)super.clone();
	result.selectionListeners = null;

	return result;
}

@Override
public Atom getSelectionPropAtom()
{
	return OPEN_TAB_ATOM;
}

private GenericListener<IUISelectionListener> selectionListeners;

@Override
public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create)
{
	// Lazily created under the object lock; returns null when create is false and no handler
	// exists yet.
	if (selectionListeners == null && create)
		selectionListeners = new GenericListener<>(IUISelectionListener.class);

	return selectionListeners;
}

protected Styles createTabsStyles()
{
	// Subclasses can override this to supply their own styles; addPredefinedProps adds the result
	// through maybeAddProp.
	return new Styles(TABS_STYLES_ATOM);
}

@Override
protected void addPredefinedProps() throws PropException
{
	super.addPredefinedProps();
	Styles tabsStyles = createTabsStyles();
	maybeAddProp(tabsStyles);
}

@Override
public final int getDeviceType()
{
	return 1;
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
public boolean isContextMenuSupported()
{
	return false;
}

private HashMap<String, Integer> groupIds;

@Override
public int getGroupID(GroupNameProp groupProp)
{
	// IDs start at 1 and follow first-use order; a repeated name gets its earlier ID.
	if (groupIds == null)
		groupIds = new HashMap<>();

	String groupName = groupProp.getString();
	if (groupProp.getParent() instanceof UIComp groupComp)
	{
		// Make a unique group ID per tab in this UITabContainer.
		// Different tabs in this UITabContainer may have the same group header names. A non-unique group ID is not good here.
		UIComp uiComp = groupComp;
		// Walks up from the group's component until the parent is this container, at which point
		// uiComp is the tab holding the group. A group "Header" in tab "page1" gets the key
		// "page1", a tab character, then "Header". Reaching a null parent leaves the name
		// unprefixed.
		for (;;)
		{
			UIComp parentComp = uiComp.getUIParent();
			if (parentComp == this)
			{
				groupName = uiComp.getPropName() + "\t" + groupName;
				break;
			}
			if (parentComp == null)
				break;
			uiComp = parentComp;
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
	// Returns -1 for no tabs; otherwise the low 8 bits of "tab", so 0x103 gives 3.
	if (getCompsCnr().getPropCount() == 0)
		return -1;

	return getInt(PN_OPEN_TAB, 0) & 0xFF;
}

@Override
public boolean isAnimated()
{
	return (getInt(PN_OPEN_TAB, 0) & 0x100) != 0;
}

@Override
public String setSelection(int index, boolean animated)
{
	// Negative indexes route to clearSelection, which refuses with a message for tabs.
	if (index < 0)
		return clearSelection();

	int compsCnt = getCompsCnr().getPropCount();
	// Bounds follow the current child count. The prop is written only when the packed value,
	// animation bit included, differs.
	if (index >= compsCnt)
		return "index out of range (0-" + (compsCnt - 1) + "): " + index;

	if (animated)
		index |= 0x100;

	if (getInt(PN_OPEN_TAB, 0) != index)
		setInt(PN_OPEN_TAB, index);

	return null;
}

@Override
public boolean isSelected()
{
	return getCompsCnr().getPropCount() > 0; // Does NOT check that the selection index is valid
}

@Override
public String clearSelection()
{
	return "Tab container cannot clear selection";
}

@Override
public AnimatedSingleIndexSelection getSelection()
{
	int indexValue = getInt(PN_OPEN_TAB, 0);

	return new AnimatedSingleIndexSelection(
		this, indexValue & 0xFF, (indexValue & 0x100) != 0);
}

@Override
public String setUIContainerFocus(UIComp comp, boolean focused)
{
	String errorMsg = super.setUIContainerFocus(comp, focused);
	// Focusing a child opens its tab, animated when focused is true.
	if (errorMsg == null)
		errorMsg = setSelection(comp.getPropIndex(), focused);

	return errorMsg;
}

@Override
protected void onPrepare(ClassReference classRef, List<Throwable> errors)
{
	super.onPrepare(classRef, errors);
	// Lookup failures are appended to errors. The field stays null when no $OnUISelection
	// reference exists.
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
