/*
 * Reads boolean style properties and packs them into a cached int mask pair, which stays cached
 * until a clear-cache event resets it. It also re-announces its own value as a property event
 * whenever its file asset reference changes.
 */
package com.galvedor.prop.image;

import com.galvedor.prop.AssetReference;

public class ImageStyle extends com.galvedor.prop.PropCnr implements
		com.galvedor.prop.IAssetReferenceListener, IImageStyle {
	/**
	 * -2 means not yet computed; -1 is the result for a default style, and any other value is a
	 * packed mask pair.
	 */
	private int cachedMatchMasks = -2;

	public ImageStyle() {
	}

	public ImageStyle(com.galvedor.prop.Atom propName) {
		super(propName);
	}

	@Override
	public void onEventSelf(com.galvedor.event.GEvent event) {
		if (event.isClearCacheEvent())
			this.cachedMatchMasks = -2;
	}

	@Override
	public int getMatchMasks() {
		int matchMasks = this.cachedMatchMasks;
		if (matchMasks == -2) {
			if (getBool("default")) {
				matchMasks = -1;
			} else {
				int value = 0;
				int name = 0;

				// The loop runs from the last index down to 1, so TYPES[0] never gets a bit, and
				// index i maps to bit i-1.
				int i = IImageStyle.TYPES.length;
				while (--i > 0) {
					com.galvedor.prop.BoolProp prop = getProp(IImageStyle.TYPES[i], com.galvedor.prop.BoolProp.class);
					if (prop != null) {
						// Shift binds looser than minus, so this is 1 << (i - 1).
						int bit = 1 << i - 1;
						name |= bit;
						if (prop.getBool())
							value |= bit;
					}
				}

				// Low byte marks which types are set, and the next byte holds their values; e.g.
				// only TYPES[2] set to true gives 2 << 8 | 2 = 514.
				matchMasks = value << 8 | name;
			}
		}
		this.cachedMatchMasks = matchMasks;
		return matchMasks;
	}

	public AssetReference getAssetReference() {
		return getProp("fileName", AssetReference.class);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference) {
		Object oldValue = getPropValue();
		onEvent(new com.galvedor.event.PropValueEvent(this, oldValue, oldValue));
	}
}
