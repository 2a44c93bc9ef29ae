package com.galvedor.prop.image;

/**
 * A style of an {@link ImagesDefinition} or of one of its {@link ImagesResolution}s: the image file
 * (<code>fileName</code>) holding the images of the definition laid out as in the file of the definition, shown
 * when the component is in the states set as boolean properties of the style (see {@link IImageStyle}).
 */
public class ImagesStyle extends ImageStyle {

	/** public no-arg constructor */
	public ImagesStyle() {
	}
}
