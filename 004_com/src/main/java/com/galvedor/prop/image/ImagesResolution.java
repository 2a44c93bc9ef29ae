package com.galvedor.prop.image;

/**
 * A resolution of an {@link ImagesDefinition} for a device pixel ratio (<code>devicePixelRatio</code>): the image
 * file (<code>fileName</code>) holding the images of the definition laid out as in the file of the definition,
 * scaled by the ratio, of the size <code>width</code> x <code>height</code>. Its {@link ImagesStyle} children are
 * the style files of this resolution.
 */
public class ImagesResolution extends AbstractImageResolution {

	/** public no-arg constructor */
	public ImagesResolution() {
	}
}
