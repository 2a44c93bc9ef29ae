package com.galvedor.prop.image;

/**
 * An image definition that knows the size of its image.
 */
public interface IImageSize {
}
