package com.galvedor.prop.ui;

import com.galvedor.image.ImageType;
import com.galvedor.prop.GRect;
import com.galvedor.prop.image.IImageTarget;

/**
 * Listener of a {@link UIImage2} component: notified when the image of the component changes, when the user
 * selects an image file and when the user modifies the crop, orientation or zoom of the image.
 * All methods do nothing by default.
 */
public interface IUIImage2Listener {

	/**
	 * Called when the image of the component changed.
	 *
	 * @param image the new image or <code>null</code> if removed
	 */
	default void onImageChanged(UIImage2 component, IImageTarget image) {
	}

	/**
	 * Called when the user selected an image file.
	 *
	 * @param name           the file name
	 * @param imageType      the image type
	 * @param imageFileData  the image file contents
	 * @param originalWidth  the width of the image before orientation
	 * @param originalHeight the height of the image before orientation
	 * @param orientation    the orientation of the image
	 * @param zoom           the zoom factor
	 * @param rect           the crop rectangle
	 * @param circle         <code>true</code> if cropped as a circle
	 */
	default void onImageSelection(UIImage2 component, String name, ImageType imageType, byte[] imageFileData,
			int originalWidth, int originalHeight, ImageOrientation orientation, double zoom, GRect rect, boolean circle) {
	}

	/**
	 * Called when the user modified the crop rectangle, the orientation or the zoom of the image.
	 */
	default void onImageModified(UIImage2 component, ImageOrientation orientation, double zoom, GRect rect) {
	}
}
