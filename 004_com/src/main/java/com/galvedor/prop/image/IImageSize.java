package com.galvedor.prop.image;

import com.galvedor.Size;

/**
 * An image definition that knows the size of its image.
 */
public interface IImageSize {

	/**
	 * @return the size in pixels of one image, or <code>null</code> if the size is not defined
	 */
	Size getImageSize();
}
