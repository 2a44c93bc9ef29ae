/*
 * Lazily derives SVG info and client image data from this definition and caches both. Both caches
 * are dropped on a clear-cache event, and a change to the file asset reference also drops them and
 * rebuilds the SVG info.
 */
package com.galvedor.prop.image;

import com.galvedor.prop.AssetReference;

public class SVGDefinition extends AbstractImageDefinition implements
		com.galvedor.prop.IAssetReferenceListener, IImageTarget {
	private SVGInfo svgInfo;
	private ClientImageData cachedClientImageData;

	public SVGDefinition() {
	}

	public SVGDefinition(com.galvedor.prop.Atom propName) {
		super(propName);
	}

	@Override
	public com.galvedor.prop.PropCnr clone() throws CloneNotSupportedException {
		// Builds the cached client data, if possible, before super.clone runs.
		getClientImageData();
		return super.clone();
	}

	@Override
	public boolean isImageTargetValid() {
		return true;
	}

	@Override
	public void onEventSelf(com.galvedor.event.GEvent event) {
		if (event.isClearCacheEvent()) {
			this.svgInfo = null;
			this.cachedClientImageData = null;
		}
		super.onEventSelf(event);
	}

	@Override
	public synchronized ClientImageData getClientImageData() {
		ClientImageData clientImageData = this.cachedClientImageData;
		// A value already cached is returned even if a property error has appeared since then;
		// only a fresh build is blocked by errors.
		if ((clientImageData == null) && (!hasPropError())) {
			SVGInfo info = getSVGInfo();
			AssetReference assetReference;
			if ((info == null)
					|| ((assetReference = getAssetReference()) == null)
					|| (!assetReference.isValid()) || (assetReference.getClientResourceString() == null) || (info.getSVGForHTML() == null)) {
				return null;
			}
			this.cachedClientImageData = (clientImageData = new ClientImageData(
					info));
		}
		return clientImageData;
	}

	public SVGInfo getSVGInfo() {
		SVGInfo info = this.svgInfo;
		if (info == null) {
			this.svgInfo = (info = SVGInfo.fromDefinition(this));
		}
		return info;
	}

	public AssetReference getAssetReference() {
		return getProp("fileName", AssetReference.class);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference) {
		this.cachedClientImageData = null;
		// A change event is fired only if SVG info existed before the change or can be built after
		// it, which avoids an event when both states lack info.
		boolean b = this.svgInfo != null;
		this.svgInfo = null;
		SVGInfo info = getSVGInfo();
		if ((info != null) || (b)) {
			Object oldValue = getPropValue();
			onEvent(new com.galvedor.event.PropValueEvent(this, oldValue, oldValue));
		}
	}
}
