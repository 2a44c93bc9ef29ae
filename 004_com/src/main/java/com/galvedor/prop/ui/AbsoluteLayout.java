/*
 * Supplies the layout manager for AbsoluteData children and creates a default AbsoluteData named
 * Atom.LAYOUT for any component. It answers LayoutMgr's size queries. The container must carry a
 * width or height only because of its HSCROLL or VSCROLL value. A child counts as sized when its
 * width or height unit is non-zero, or else when its cxMin or cyMin minimum is non-zero.
 */
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;

public class AbsoluteLayout extends LayoutMgr<AbsoluteData> {

    public AbsoluteLayout() {
    }

    public AbsoluteLayout(Atom propName) {
        super(propName);
    }

    public AbsoluteLayout(Atom propName, GProp<?>[] valueProps) throws PropException {
        super(propName, valueProps);
    }

    @Override
    public AbsoluteLayout clone() {
        return (AbsoluteLayout) super.clone();
    }

    @Override
    public AbsoluteData createDefaultLayoutProp(UIComp comp) {
        return new AbsoluteData(Atom.LAYOUT);
    }

    @Override
    public Class<AbsoluteData> getLayoutPropClass() {
        return AbsoluteData.class;
    }

    @Override
    public boolean mustHaveWidth() {
        // A missing HSCROLL reads as -1, so only the values 1 and 2 demand a width; any other
        // value gives false.
        int hScroll = this.getInt(Atom.HSCROLL, -1);
        return (hScroll == 1 || hScroll == 2);
    }

    @Override
    public boolean mustHaveHeight() {
        int vScroll = this.getInt(Atom.VSCROLL, -1);
        return (vScroll == 1 || vScroll == 2);
    }

    @Override
    protected boolean hasWidth0(AbsoluteData ag) {
        GUnit unit = ag.getWidthUnit();
        if (((unit != null) && !(unit.isZero()))) {
            return true;
        } else {
            // Falls back to the cxMin minimum when the width unit is null or zero; a null or zero
            // minimum also gives false.
            unit = ag.getPropValue("cxMin", GUnit.class);
            return (unit != null) && !unit.isZero();
        }
    }

    @Override
    protected boolean hasHeight0(AbsoluteData ag) {
        GUnit unit = ag.getHeightUnit();
        if (((unit != null) && !(unit.isZero()))) {
            return true;
        } else {
            unit = ag.getPropValue("cyMin", GUnit.class);
            return (unit != null) && !unit.isZero();
        }
    }

    @Override
    protected boolean hasContainerLayoutImplicitWidth() {
        // Implicit only when no explicit width is required and the components container holds at
        // least one prop, so with no children this is false.
        return !mustHaveWidth() && (getCompsCnr().getPropCount() > 0);
    }

    @Override
    protected boolean hasContainerLayoutImplicitHeight() {
        return !mustHaveHeight() && (getCompsCnr().getPropCount() > 0);
    }
}
