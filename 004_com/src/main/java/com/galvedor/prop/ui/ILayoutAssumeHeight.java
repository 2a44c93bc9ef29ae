package com.galvedor.prop.ui;

/**
 * Layout data of a component whose height can be given by the layout instead of by the layout
 * data, e.g. the west, east and center regions of a {@link BorderLayout} that span the height
 * left between the north and south regions. A component with an assumed height has an explicit
 * height (see {@link UIComp#hasExplicitHeight()}).
 */
public interface ILayoutAssumeHeight {

    /**
     * @return <code>true</code> if the height of the component can be set in the layout data
     */
    boolean canSetHeight();

    /**
     * Tells whether the height of the component is given by the layout. By default this is the
     * case when the height cannot be set in the layout data.
     *
     * @return <code>true</code> if the layout gives the height of the component
     */
    default boolean hasAssumedHeight() {
        return !canSetHeight();
    }
}
