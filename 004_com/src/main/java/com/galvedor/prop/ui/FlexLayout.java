/*
 * Layout manager for FlexData children. The container must have a width or height only when
 * HSCROLL or VSCROLL is 1 or 2, and otherwise gets an implicit size when it holds at least one
 * component. A child counts as sized only through a non-zero width or height unit, with no minimum
 * fallback.
 */
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;

public class FlexLayout extends LayoutMgr<FlexData> {

    public FlexLayout() {
    }

    public FlexLayout(Atom propName) {
        super(propName);
    }

    public FlexLayout(Atom propName, GProp<?>[] valueProps) throws PropException {
        super(propName, valueProps);
    }

    @Override
    public FlexLayout clone() {
        return (FlexLayout) super.clone();
    }

    @Override
    public FlexData createDefaultLayoutProp(UIComp comp) {
        return new FlexData(Atom.LAYOUT);
    }

    @Override
    public Class<FlexData> getLayoutPropClass() {
        return FlexData.class;
    }

    @Override
    public boolean mustHaveWidth() {
        // An absent HSCROLL reads as -1 and requires no width.
        int hScroll = this.getInt(Atom.HSCROLL, -1);
        return (hScroll == 1 || hScroll == 2);
    }

    @Override
    public boolean mustHaveHeight() {
        int vScroll = this.getInt(Atom.VSCROLL, -1);
        return (vScroll == 1 || vScroll == 2);
    }

    @Override
    protected boolean hasWidth0(FlexData cld) {
        GUnit unit = cld.getWidthUnit();
        return (unit != null) && !unit.isZero();
    }

    @Override
    protected boolean hasHeight0(FlexData cld) {
        GUnit unit = cld.getHeightUnit();
        return (unit != null) && !unit.isZero();
    }

    @Override
    protected boolean hasContainerLayoutImplicitWidth() {
        // For example with HSCROLL 1 this is false even with children; with HSCROLL absent and one
        // child it is true.
        return !mustHaveWidth() && (getCompsCnr().getPropCount() > 0);
    }

    @Override
    protected boolean hasContainerLayoutImplicitHeight() {
        return !mustHaveHeight() && (getCompsCnr().getPropCount() > 0);
    }
}
