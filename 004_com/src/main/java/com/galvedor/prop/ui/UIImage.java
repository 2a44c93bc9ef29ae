package com.galvedor.prop.ui;

import com.galvedor.Size;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ImageReference;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;

/**
 * An image component: shows the image referenced by its property {@link Atom#ICON}, with the title as tooltip of
 * the image. Clicking it is an action (see {@link AbstractUIAction}): it calls the <code>OnUIAction</code> methods of
 * the panel class.
 */
public class UIImage extends AbstractUIAction implements IUIContextMenuOwner {

	/** public no-arg constructor */
	public UIImage() {
	}

	@Override
	public UIImage clone() {
		return (UIImage) super.clone();
	}

	/**
	 * @return the image or <code>null</code> if none is set
	 */
	public IImageTarget getImage() {
		ImageReference reference = getProp(Atom.ICON, ImageReference.class);
		return reference != null ? reference.getTargetReference() : null;
	}

	/**
	 * Sets the image, e.g. an image definition of the application or a runtime image.
	 *
	 * @param image the image, <code>null</code> to remove it
	 * @return <code>true</code> if changed
	 */
	public boolean setImage(IImageTarget image) {
		if (image == null) {
			return removeProp2(Atom.ICON);
		}
		boolean modified = setPropValue(Atom.ICON, new ReferenceString(image.getReferencePropName()), ImageReference.class);
		ImageReference reference = getProp(Atom.ICON, ImageReference.class);
		if (reference != null) {
			modified |= reference.setImage(image);
		}
		return modified;
	}

	@Override
	public boolean isMobileContextMenuSupported() {
		return false;
	}

	/**
	 * @return the size the image is shown with, else a default size
	 */
	@Override
	public Size getApproximateSize() throws IllegalStateException {
		IImageTarget image = getImage();
		ClientImageData data = image != null ? image.getClientImageData() : null;
		return data != null ? new Size(data.width, data.height) : new Size(100, 100);
	}
}
