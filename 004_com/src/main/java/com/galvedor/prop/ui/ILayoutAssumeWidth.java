package com.galvedor.prop.ui;

/**
 * Layout data of a component whose width can be given by the layout instead of by the layout
 * data, e.g. the north and south regions of a {@link BorderLayout} that span the width of the
 * container. A component with an assumed width has an explicit width (see
 * {@link UIComp#hasExplicitWidth()}).
 */
public interface ILayoutAssumeWidth {

    /**
     * @return <code>true</code> if the width of the component can be set in the layout data
     */
    boolean canSetWidth();

    /**
     * Tells whether the width of the component is given by the layout. By default this is the
     * case when the width cannot be set in the layout data.
     *
     * @return <code>true</code> if the layout gives the width of the component
     */
    default boolean hasAssumedWidth() {
        return !canSetWidth();
    }
}
