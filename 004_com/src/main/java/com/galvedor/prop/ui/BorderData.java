/*
 * Layout data for a child of a border layout, keyed by an integer read from the region prop with 8
 * as default. The region decides which dimension may be set: width for 4, 6, 44 and 66, height for
 * 2 and 8, and neither for any other value. setSize applies the same checks and writes the cx or
 * cy unit props through an IComplexOperation.
 */
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropException;
import com.galvedor.prop.UnitProp;

public class BorderData extends LayoutProp implements ILayoutAssumeHeight, ILayoutAssumeWidth, ILayoutDataAlignX, ILayoutDataAlignY, ILayoutUnitHeight, ILayoutUnitWidth {

    public BorderData() {
    }

    public BorderData(Atom propName) {
        super(propName);
    }

    public BorderData(Atom propName, GProp<?>[] value) throws PropException {
        super(propName, value);
    }

    public int getRegion() {
        return getInt( "region", 8 );
    }

    @Override
    public boolean canSetWidth() {
        int region = getRegion();
        return (region == 4 || region == 6 || region == 44 || region == 66);
    }

    @Override
    public boolean canSetHeight() {
        int region = getRegion();
        // With the default region 8 a height can be set but a width cannot.
        return (region == 2 || region == 8);
    }

    @Override
    public boolean setSize(GUnit width, GUnit height, IComplexOperation co) {
        boolean changed = false;
        int region = getRegion();
        if (width != null && (region == 4 || region == 6 || region == 44 || region == 66)) {
            UnitProp uprop = getProp( "cx", UnitProp.class );
            // changed is true when the prop is missing or holds a different unit; an equal unit is
            // still passed to setPropValue.
            changed |= uprop == null || !width.equals(uprop.getPropValue());
            if (uprop != null) {
                IComplexOperation.setPropValue(co, uprop, width);
            } else {
                // With no cx prop yet, a new UnitProp is added through the operation instead of
                // setting a value.
                IComplexOperation.addProp(co, this, new UnitProp( Atom.get( "cx" ), width ));
            }
        }
        if (height != null && (region == 2 || region == 8)) {
            UnitProp uprop = getProp( "cy", UnitProp.class );
            changed |= uprop == null || !height.equals(uprop.getPropValue());
            if (uprop != null) {
                IComplexOperation.setPropValue(co, uprop, height);
            } else {
                IComplexOperation.addProp(co, this, new UnitProp( Atom.get( "cy" ), height ));
            }
        }
        return changed;
    }
}
