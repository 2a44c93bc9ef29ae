package com.galvedor.prop.vs;

import com.galvedor.api.vs.IVSFocusHandler;
import com.galvedor.api.vs.VS;
import com.galvedor.prop.IClassReferenceOwner;

/**
 * A VirtualSpace owning class references: its class (annotated {@link VS}), whose instance receives the
 * {@code @OnVS...} callbacks of the VirtualSpace and of its components, and its map class
 * ({@link VirtualSpace#MAP_CLASS_PROP_ATOM}), which implements {@link IVSFocusHandler}.
 */
public interface IVSClassReferenceOwner extends IClassReferenceOwner {

	/**
	 * The class of the VirtualSpace must be annotated {@link VS}.
	 */
	@Override
	default String getClassReferenceRequiredAnnotation(String annotationName) {
		return annotationName == null
				? VS.class.getName()
				: null;
	}

	/**
	 * The map class of the VirtualSpace must implement {@link IVSFocusHandler}.
	 */
	@Override
	default String getClassReferenceImplementsInterface(String annotationName) {
		return VirtualSpace.MAP_CLASS_PROP_ATOM.getAtomName().equals(annotationName)
				? IVSFocusHandler.class.getName()
				: null;
	}
}
