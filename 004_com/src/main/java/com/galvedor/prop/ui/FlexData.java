package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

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

    public FlexData(Atom propName, GProp<?>[] value) throws PropException {
        super(propName, value);
    }
}
