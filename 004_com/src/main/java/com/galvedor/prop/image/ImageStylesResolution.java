package com.galvedor.prop.image;

/**
 * A resolution of a {@link StyledImageDefinition} for a device pixel ratio (<code>devicePixelRatio</code>): the
 * image file (<code>fileName</code>) of the size <code>width</code> x <code>height</code> holding the styles of
 * the image for that ratio, at the positions given by its {@link ImageStyleLocation} children.
 */
public class ImageStylesResolution extends AbstractImageResolution {

	/** public no-arg constructor */
	public ImageStylesResolution() {
	}
}
