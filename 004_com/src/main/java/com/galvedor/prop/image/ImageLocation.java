package com.galvedor.prop.image;

import com.galvedor.Position;
import com.galvedor.event.GEvent;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

/**
 * An image of an {@link ImagesDefinition}: the image at a position (<code>x</code>, <code>y</code>) of the image
 * file of the definition, with an alternative text (<code>alt</code>). The styles and resolutions of the definition
 * apply to it at the same position.
 */
public class ImageLocation extends PropCnr implements IImageTarget {

	private ClientImageData clientImageData;

	/** public no-arg constructor */
	public ImageLocation() {
	}

	/**
	 * @return the position in pixels of the image in the image file, or <code>null</code> if <code>x</code> or
	 *         <code>y</code> is not set or negative
	 */
	public Position getLocation() {
		IntProp x = getProp("x", IntProp.class);
		IntProp y = getProp("y", IntProp.class);
		if (x == null || y == null) {
			return null;
		}
		int px = x.getInt(-1);
		int py = y.getInt(-1);
		return px >= 0 && py >= 0 ? new Position(px, py) : null;
	}

	/**
	 * Forgets the client image data built, e.g. when the definition changes.
	 */
	public synchronized void clearCache() {
		clientImageData = null;
	}

	@Override
	public void onEventSelf(GEvent event) {
		if (event.isClearCacheEvent() || event.getEventID() == GEvent.VALUE) {
			clearCache();
		}
		super.onEventSelf(event);
	}

	/**
	 * @return <code>true</code> if the location is in an images definition
	 */
	@Override
	public boolean isImageTargetValid() {
		return getParent() instanceof ImagesDefinition;
	}

	/**
	 * Gets the data of the image: the image at the location in the file of the images definition.
	 *
	 * @return the data, or <code>null</code> if the location or the definition is not valid
	 */
	@Override
	public synchronized ClientImageData getClientImageData() {
		ClientImageData data = clientImageData;
		if (data == null && !hasPropError() && getParent() instanceof ImagesDefinition definition) {
			Position position = getLocation();
			if (position != null) {
				clientImageData = data = definition.createClientImageData(getPropAtom(), position, getString("alt"));
			}
		}
		return data;
	}
}
