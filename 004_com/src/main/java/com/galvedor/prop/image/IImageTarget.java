package com.galvedor.prop.image;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * An image that can be shown on the client (an image definition property, e.g. {@link SVGDefinition},
 * {@link StyledImageDefinition} or {@link RuntimeImageDefinition}): it gives the data the client needs to show it.
 */
public interface IImageTarget {

	/**
	 * @return the data of the image for the client, or <code>null</code> if the image cannot be shown (e.g. its
	 *         file is missing)
	 */
	ClientImageData getClientImageData();

	/**
	 * @return <code>true</code> if the image can be used as a target of an image reference
	 */
	boolean isImageTargetValid();

	/**
	 * @return the reference name of the image definition property
	 */
	String getReferencePropName();

	/**
	 * Looks up an image definition from a container: a reference with a module name and <code>:/</code> (as in
	 * <code>"icu:/image/icons/a"</code>) is looked up in that module, a path of property names separated by
	 * <code>/</code> below the container (see {@link GProp#getPropFromPath(String)}).
	 *
	 * @param container the container, may be <code>null</code>
	 * @param reference the reference, may be <code>null</code>
	 * @return the valid image definition found, or <code>null</code>
	 */
	static IImageTarget lookUp(PropCnr container, String reference) {
		GProp<?> prop = container != null ? container.getPropFromPath(reference) : null;
		return prop instanceof IImageTarget target && target.isImageTargetValid() ? target : null;
	}
}
