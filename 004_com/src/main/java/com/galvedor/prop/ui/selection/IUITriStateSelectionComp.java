package com.galvedor.prop.ui.selection;

/**
 * A component with three selection states (e.g. a check box); its selection is an {@link IUITriStateSelection}.
 */
public interface IUITriStateSelectionComp extends IUISelectionComp {
}
