package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout data of a component in a {@link FlexLayout}: the width (<code>cx</code>) and height
 * (<code>cy</code>) units of the component.
 */
public class FlexData extends LayoutProp implements ILayoutUnitHeight, ILayoutUnitWidth {

    /** public no-arg constructor */
    public FlexData() {
    }

    public FlexData(Atom propName) {
        super(propName);
    }
}
