package com.galvedor.prop.vs;

import com.galvedor.api.AnnotationType;
import com.galvedor.api.IAnnotationReferenceProcessor;

/**
 * Processor of the {@link AnnotationType#VSRef} references: paths of VS components relative to the VirtualSpace of
 * the enclosing {@code @VS} scope, resolved in that VirtualSpace.
 */
public class VSAnnotationReferenceProcessor implements IAnnotationReferenceProcessor<VirtualSpace, VSComponent> {

	/**
	 * Constructor.
	 */
	public VSAnnotationReferenceProcessor() {
		// Empty
	}
}
