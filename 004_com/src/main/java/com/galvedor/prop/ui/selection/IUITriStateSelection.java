package com.galvedor.prop.ui.selection;

/**
 * A three state selection (unselected, selected, third state), e.g. {@link TriStateSelection}.
 */
public interface IUITriStateSelection extends IUISelection {

	/**
	 * @return the component of the selection
	 */
	IUISelectionComp getSource();

	/**
	 * @return the state: <code>0</code> unselected, <code>1</code> selected, <code>2</code> third state
	 */
	int getCheckState();
}
