package com.galvedor.prop.image;

import com.galvedor.Size;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.IAssetReferenceListener;
import com.galvedor.prop.PropCnr;

/**
 * The base of the resolutions of an image definition for a device pixel ratio (<code>devicePixelRatio</code>):
 * the image file (<code>fileName</code>) of the size <code>width</code> x <code>height</code> for that ratio.
 */
public abstract class AbstractImageResolution extends PropCnr implements IAssetReferenceListener {

	/** public no-arg constructor */
	public AbstractImageResolution() {
	}

	/**
	 * @return the size in pixels of the image file of this resolution, or <code>null</code> if not defined
	 */
	public Size getImageSize() {
		final int width = getInt("width");
		final int height = getInt("height");
		return width > 0 && height > 0 ? new Size(width, height) : null;
	}

	/**
	 * @return the device pixel ratio of this resolution, <code>0</code> if not defined
	 */
	public double getDevicePixelRatio() {
		return getNumber("devicePixelRatio");
	}

	/**
	 * @return the reference to the image file of this resolution, or <code>null</code> if none
	 */
	public AssetReference getAssetReference() {
		return getProp("fileName", AssetReference.class);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference) {
		Object value = getPropValue();
		onEvent(new PropValueEvent(this, value, value));
	}
}
