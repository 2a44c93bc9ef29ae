/*
 * Layout manager for GridData children using the same scroll-based container rules: a width or
 * height is required only for HSCROLL or VSCROLL values 1 or 2, and is implicit when not required
 * and at least one component exists. A child counts as sized along an axis when it grabs the
 * remaining space or fills along it, or else when it has a non-zero unit.
 */
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;

public class GridLayout extends LayoutMgr<GridData> {

    public GridLayout() {
    }

    public GridLayout(Atom propName) {
        super(propName);
    }

    public GridLayout(Atom propName, GProp<?>[] valueProps) throws PropException {
        super(propName, valueProps);
    }

    @Override
    public GridLayout clone() {
        return (GridLayout) super.clone();
    }

    @Override
    public GridData createDefaultLayoutProp(UIComp comp) {
        return new GridData(Atom.LAYOUT);
    }

    @Override
    public Class<GridData> getLayoutPropClass() {
        return GridData.class;
    }

    @Override
    public boolean mustHaveWidth() {
        int hScroll = this.getInt(Atom.HSCROLL, -1);
        return (hScroll == 1 || hScroll == 2);
    }

    @Override
    public boolean mustHaveHeight() {
        int vScroll = this.getInt(Atom.VSCROLL, -1);
        return (vScroll == 1 || vScroll == 2);
    }

    @Override
    protected boolean hasWidth0(GridData cld) {
        // Either the grab or the fill flag alone is enough, and the width unit is then not
        // consulted.
        if (cld.doGrabRemainingX() || cld.hasFillX()) {
            return true;
        }
        GUnit unit = cld.getWidthUnit();
        return (unit != null) && !unit.isZero();
    }

    @Override
    protected boolean hasHeight0(GridData cld) {
        // As for width, grabbing or filling vertically returns true before the height unit is
        // checked.
        if (cld.doGrabRemainingY() || cld.hasFillY()) {
            return true;
        }
        GUnit unit = cld.getHeightUnit();
        return (unit != null) && !unit.isZero();
    }

    @Override
    protected boolean hasContainerLayoutImplicitWidth() {
        return !mustHaveWidth() && (getCompsCnr().getPropCount() > 0);
    }

    @Override
    protected boolean hasContainerLayoutImplicitHeight() {
        // With an empty components container this is false whatever the VSCROLL value.
        return !mustHaveHeight() && (getCompsCnr().getPropCount() > 0);
    }
}
