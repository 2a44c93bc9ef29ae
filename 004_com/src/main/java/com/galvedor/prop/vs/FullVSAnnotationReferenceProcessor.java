package com.galvedor.prop.vs;

import com.galvedor.api.AnnotationType;
import com.galvedor.api.IAnnotationReferenceProcessor;
import com.galvedor.prop.PropCnr;

/**
 * Processor of the {@link AnnotationType#FullVSRef} references: full references of VirtualSpaces (or of their
 * components) including their Module, resolved from the root of the application.
 */
public class FullVSAnnotationReferenceProcessor implements IAnnotationReferenceProcessor<PropCnr, VirtualSpace> {

	/**
	 * Constructor.
	 */
	public FullVSAnnotationReferenceProcessor() {
		// Empty
	}
}
