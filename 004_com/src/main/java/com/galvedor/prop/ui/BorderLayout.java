/*
 * Layout manager for BorderData children whose container always requires both a width and a
 * height. A child counts as sized in any dimension its region cannot set. For a region that can
 * set width (4, 6, 44, 66) or height (2, 8), the child needs a non-zero unit, or else this
 * layout's minSize must be non-zero.
 */
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;

public class BorderLayout extends LayoutMgr<BorderData> {

    public BorderLayout() {
    }

    public BorderLayout(Atom propName) {
        super(propName);
    }

    public BorderLayout(Atom propName, GProp<?>[] valueProps) throws PropException {
        super(propName, valueProps);
    }

    @Override
    public BorderLayout clone() {
        return (BorderLayout) super.clone();
    }

    @Override
    public BorderData createDefaultLayoutProp(UIComp comp) {
        return new BorderData(Atom.LAYOUT);
    }

    @Override
    public Class<BorderData> getLayoutPropClass() {
        return BorderData.class;
    }

    @Override
    public boolean mustHaveWidth() {
        return true;
    }

    @Override
    public boolean mustHaveHeight() {
        return true;
    }

    @Override
    protected boolean hasWidth0(BorderData cld) {
        // For example region 8 cannot set a width, so it counts as having one without any unit.
        int region = cld.getRegion();
        // only regions with a settable width need an explicit one
        if (region != 4 && region != 44 && region != 6 && region != 66) {
            return true;
        }
        GUnit unit = cld.getWidthUnit();
        if ((unit != null) && !unit.isZero()) {
            return true;
        } else {
            // The fallback reads minSize from this layout, not the child, so one non-zero minSize
            // satisfies every child in those regions.
            unit = getPropValue("minSize", GUnit.class);
            return (unit != null) && !unit.isZero();
        }
    }

    @Override
    protected boolean hasHeight0(BorderData cld) {
        int region = cld.getRegion();
        // only regions with a settable height need an explicit one
        if (region != 2 && region != 8) {
            // For example a child in region 4 has no settable height and returns true here without
            // any unit.
            return true;
        }
        GUnit unit = cld.getHeightUnit();
        if ((unit != null) && !unit.isZero()) {
            return true;
        } else {
            unit = getPropValue("minSize", GUnit.class);
            return (unit != null) && !unit.isZero();
        }
    }
}
