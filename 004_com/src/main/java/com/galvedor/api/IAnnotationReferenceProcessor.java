package com.galvedor.api;

/**
 * Processor of the strings marked by a reference annotation ({@link AnnotationType#FullVSRef},
 * {@link AnnotationType#VSRef}, {@link AnnotationType#UIRef}): it stands for how such a reference is resolved and
 * verified. Each of these {@link AnnotationType}s holds its processor in {@link AnnotationType#processor}.
 *
 * @param <T1> the type of the scope in which a reference is resolved
 * @param <T2> the type of the property that a reference names
 */
public interface IAnnotationReferenceProcessor<T1, T2> {
}
