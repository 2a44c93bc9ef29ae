package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout data of a component in a {@link GridLayout}: besides the width (<code>cx</code>) and height
 * (<code>cy</code>) units, the alignment of the component in its cell (<code>alignX</code>, <code>alignY</code>;
 * {@link #ALIGN_FILL} makes the component fill its cell) and whether its column or row grabs the space remaining
 * in the container (<code>grabX</code>, <code>grabY</code>).
 */
public class GridData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY, ILayoutUnitHeight, ILayoutUnitWidth {

    /** The name of the horizontal alignment property. */
    public static final String ALIGN_X = "alignX";

    /** The name of the vertical alignment property. */
    public static final String ALIGN_Y = "alignY";

    /** The name of the property telling that the column grabs the remaining horizontal space. */
    public static final String GRAB_X = "grabX";

    /** The name of the property telling that the row grabs the remaining vertical space. */
    public static final String GRAB_Y = "grabY";

    /** The alignment making the component fill its cell (the default of {@link UIComp#getForcedAlignX()}). */
    public static final int ALIGN_FILL = 4;

    /** public no-arg constructor */
    public GridData() {
    }

    public GridData(Atom propName) {
        super(propName);
    }

    /**
     * @return <code>true</code> if the column of the component grabs the horizontal space remaining in the container
     */
    public boolean doGrabRemainingX() {
        return getBool(GRAB_X);
    }

    /**
     * @return <code>true</code> if the row of the component grabs the vertical space remaining in the container
     */
    public boolean doGrabRemainingY() {
        return getBool(GRAB_Y);
    }

    /**
     * @return <code>true</code> if the component fills the width of its cell
     */
    public boolean hasFillX() {
        return getInt(ALIGN_X) == ALIGN_FILL;
    }

    /**
     * @return <code>true</code> if the component fills the height of its cell
     */
    public boolean hasFillY() {
        return getInt(ALIGN_Y) == ALIGN_FILL;
    }
}
