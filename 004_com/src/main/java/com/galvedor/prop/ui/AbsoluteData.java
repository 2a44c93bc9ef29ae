package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout data of a component in an {@link AbsoluteLayout}: the width (<code>cx</code>) and height
 * (<code>cy</code>) units of the component and its minimum width (<code>cxMin</code>) and height
 * (<code>cyMin</code>) units, which {@link AbsoluteLayout} also takes as a given size.
 */
public class AbsoluteData extends LayoutProp implements ILayoutUnitHeight, ILayoutUnitWidth {

    /** public no-arg constructor */
    public AbsoluteData() {
    }

    public AbsoluteData(Atom propName) {
        super(propName);
    }
}
