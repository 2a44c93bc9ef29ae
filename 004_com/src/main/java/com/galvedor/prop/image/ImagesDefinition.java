/*
 * Builds the client-side description of a multi-image asset from its size properties, its file
 * reference and its child style and resolution properties. Both sizes are computed lazily and
 * cached until a clear-cache event, which also clears the caches of child ImageLocation
 * properties. createClientImageData ties these together: it needs a valid asset, both sizes and no
 * property error. It then adds one entry for each usable child style, builds one multi-resolution
 * variant for each usable child resolution with its own styles, and commits the result.
 */
package com.galvedor.prop.image;

import com.galvedor.prop.AssetReference;

public class ImagesDefinition extends AbstractImageDefinition implements
		com.galvedor.prop.IAssetReferenceListener, IImageSize {
	/**
	 * Null until computed, and stays null while the size properties are missing or not positive,
	 * so lookups retry each time.
	 */
	private com.galvedor.Size cachedImageSize;
	private com.galvedor.Size cachedMultipleImageSize;

	public ImagesDefinition() {
	}

	public ImagesDefinition(com.galvedor.prop.Atom propName) {
		super(propName);
	}

	@Override
	public void onEventSelf(com.galvedor.event.GEvent event) {
		if (event.isClearCacheEvent()) {
			this.cachedImageSize = null;
			this.cachedMultipleImageSize = null;
			// Child locations keep their own caches, and these would otherwise survive the reset
			// of this definition.
			clearLocations();
		}
		super.onEventSelf(event);
	}

	public com.galvedor.Size getMultipleImageSize() {
		com.galvedor.Size size = this.cachedMultipleImageSize;
		if (size == null) {
			int width = getInt("width");
			int height = getInt("height");
			// A zero or negative dimension leaves the cache empty and makes the method return
			// null, which createClientImageData treats as unusable.
			if (width > 0 && height > 0) {
				this.cachedMultipleImageSize = (size = new com.galvedor.Size(width, height));
			}
		}
		return size;
	}

	@Override
	public com.galvedor.Size getImageSize() {
		com.galvedor.Size size = this.cachedImageSize;
		if (size == null) {
			int width = getInt("imageWidth");
			int height = getInt("imageHeight");
			if (width > 0 && height > 0) {
				this.cachedImageSize = (size = new com.galvedor.Size(width, height));
			}
		}
		return size;
	}

	public AssetReference getAssetReference() {
		return getProp("fileName", AssetReference.class);
	}

	@Override
	public void onAssetReferenceChanged(
			com.galvedor.prop.AssetReference assetReference) {
		Object oldValue = getPropValue();
		onEvent(new com.galvedor.event.PropValueEvent(this, oldValue, oldValue));
	}

	private void clearLocations() {
		for (com.galvedor.prop.GProp prop : getProps()) {
			if ((prop instanceof ImageLocation)) {
				((ImageLocation) prop).clearCache();
			}
		}
	}

	/**
	 * Returns null instead of throwing whenever a needed input is missing or invalid; position
	 * supplies the base offset that each resolution scales.
	 */
	synchronized ClientImageData createClientImageData(com.galvedor.prop.Atom aid,
			com.galvedor.Position position, String cid) {
		AssetReference assetReference = getAssetReference();
		com.galvedor.Size size = getImageSize();
		com.galvedor.Size mSize = getMultipleImageSize();
		if ((assetReference == null) || (!assetReference.isValid())
				|| (size == null) || (mSize == null) || (hasPropError())) {
			return null;
		}
		// A valid reference can still yield no client string, and that case is also treated as
		// unusable.
		String uri = assetReference.getClientResourceString();
		if (uri == null) {
			return null;
		}

		ClientImageData clientImageData = new ClientImageData(uri, cid,
				size.width, size.height, mSize.width, mSize.height,
				position.x, position.y);

		// The child list is fetched once and walked twice, first for styles and then for
		// resolutions, so all style entries are added before any resolution variant is created.
		com.galvedor.prop.GProp[] props = getProps();
		for (com.galvedor.prop.GProp prop : props)
			if (((prop instanceof ImagesStyle)) && (!prop.hasPropError())) {
				ImagesStyle style = (ImagesStyle) prop;
				AssetReference styleAssetReference = style.getAssetReference();
				if ((styleAssetReference != null) && (styleAssetReference.isValid())) {
					int masks = style.getMatchMasks();
					// A mask of 0 means the style sets none of the types, so no entry is added.
					if (masks != 0) {
						clientImageData.addMulti(uri, masks, position.x,
								position.y);
					}
				}
			}
		for (com.galvedor.prop.GProp prop : props) {
			if (((prop instanceof ImagesResolution)) && (!prop.hasPropError())) {
				ImagesResolution resolution = (ImagesResolution) prop;
				com.galvedor.Size rSize = resolution.getImageSize();
				com.galvedor.Size rmSize = resolution.getImageSize();
				double dpr = resolution.getDevicePixelRatio();
				AssetReference assetReference2 = resolution.getAssetReference();
				// A ratio of 0 or less would give scaled offsets of zero or reversed sign, so such
				// a resolution is skipped.
				if ((rSize != null) && (rmSize != null) && (assetReference2 != null) && (assetReference2.isValid()) && (dpr > 0.0D)) {
					String uri2 = assetReference2.getClientResourceString();
					if (uri2 != null) {
						// Offsets are scaled by the device pixel ratio and truncated; e.g. x = 15
						// with dpr 1.5 gives 22.
						int x = (int) (position.x * dpr);
						int y = (int) (position.y * dpr);
						ClientImageData mClientImageData = clientImageData
								.createMultiResolution(dpr, uri2, rmSize.width, rmSize.height, x,
										y);
						for (com.galvedor.prop.GProp subprop : resolution.getProps()) {
							if (((subprop instanceof ImagesStyle))
									&& (!subprop.hasPropError())) {
								ImagesStyle style = (ImagesStyle) subprop;
								AssetReference styleAssetReference = style.getAssetReference();
								if ((styleAssetReference != null)
										&& (styleAssetReference.isValid())) {
									int masks = style.getMatchMasks();
									if (masks != 0) {
										mClientImageData.addMulti(uri2, masks,
												x, y);
									}
								}
							}
						}
					}
				}
			}
		}
		// Commit is called only after every style and resolution entry has been added.
		clientImageData.commit();
		return clientImageData;
	}
}
