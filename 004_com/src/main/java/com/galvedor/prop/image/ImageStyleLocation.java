package com.galvedor.prop.image;

import com.galvedor.Position;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

/**
 * A style of a {@link StyledImageDefinition} (or of one of its {@link ImageStylesResolution}s): the position
 * (<code>x</code>, <code>y</code>) in the image file of the image shown when the component is in the states set as
 * boolean properties of the location, named as in {@link IImageStyle#TYPES}. The location without any state is the
 * default image.
 */
public class ImageStyleLocation extends PropCnr {

	/** public no-arg constructor */
	public ImageStyleLocation() {
	}

	/**
	 * @return the position in pixels of the image in the image file, or <code>null</code> if <code>x</code> or
	 *         <code>y</code> is not set or negative
	 */
	public Position getLocation() {
		IntProp x = getProp("x", IntProp.class);
		IntProp y = getProp("y", IntProp.class);
		if (x == null || y == null) {
			return null;
		}
		int px = x.getInt(-1);
		int py = y.getInt(-1);
		return px >= 0 && py >= 0 ? new Position(px, py) : null;
	}

	/**
	 * Gets the states matched by this location.
	 *
	 * @return <code>0</code> for the default image (no state set), otherwise the state bits that are set (bits 0-7)
	 *         and, shifted left by 8 bits, the values required for these states (bits 8-15), as in
	 *         {@link IImageStyle#getMatchMasks()}
	 */
	public int getMatchMasks() {
		int value = 0;
		int name = 0;
		for (int i = 1; i < IImageStyle.TYPES.length; i++) {
			BoolProp prop = getProp(IImageStyle.TYPES[i], BoolProp.class);
			if (prop != null) {
				int bit = 1 << (i - 1);
				name |= bit;
				if (prop.getBool()) {
					value |= bit;
				}
			}
		}
		return value << 8 | name;
	}
}
