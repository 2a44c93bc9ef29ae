package com.galvedor.prop;

/**
 * A container owning references to Java classes ({@link ClassReference} children), e.g. the class of a panel or
 * a VirtualSpace whose instance receives the annotated callbacks. The references are named by an annotation name;
 * the default (null) name is {@link Atom#CLASS}.
 */
public interface IClassReferenceOwner extends IPropCnr {

    /** Marks an instance of the class reference that is not yet retrieved */
    Object RETRIEVE_CLASS_REFERENCE_INSTANCE = new Object() {
        @Override
        public String toString() {
            return "RETRIEVE_CLASS_REFERENCE_INSTANCE";
        }
    };

    /**
     * @param annotationName the annotation name, null for the default class reference
     * @return the name of the class reference property
     */
    default Atom getClassReferenceAtom(final String annotationName) {
        return annotationName == null ? Atom.CLASS : Atom.get(annotationName);
    }

    /**
     * Gets a class reference.
     *
     * @param annotationName  the annotation name, null for the default class reference
     * @param createNewIfNULL true to create the reference if missing
     * @return the class reference, null if none
     */
    default ClassReference getClassReference(final String annotationName, final boolean createNewIfNULL) {
        final Atom atom = getClassReferenceAtom(annotationName);
        ClassReference classRef = getProp(atom, ClassReference.class);
        if (classRef == null && createNewIfNULL) {
            classRef = new ClassReference(atom);
            addProp2(classRef);
        }
        return classRef;
    }

    /**
     * @return the default class reference, null if none
     */
    default ClassReference getClassReference() {
        return getClassReference(null, false);
    }

    /**
     * @return the runtime instance of the class of the default class reference, null if none
     */
    default Object getClassReferenceRuntimeInstance() {
        final ClassReference classRef = getClassReference();
        return classRef != null ? classRef.getRuntimeInstance() : null;
    }

    /**
     * Gets the runtime instance of the class of the default class reference (the panel or VirtualSpace class
     * instance whose annotated methods are called) as an instance of a type.
     *
     * @param type the type, e.g. a base class of the panel classes
     * @return the instance, or <code>null</code> if there is no class or it is not of the type
     */
    default <T> T getRuntimeClassInstance(final Class<T> type) {
        final ClassReference classRef = getClassReference();
        return classRef != null ? classRef.getRuntimeInstance(type) : null;
    }

    /**
     * @param annotationName the annotation name, null for the default class reference
     * @return true if the referenced class must refer back to this owner with its annotation
     */
    default boolean isClassReferenceAnnotationBackReferenceRequired(final String annotationName) {
        return annotationName == null;
    }

    /**
     * @param annotationName the annotation name, null for the default class reference
     * @return the name of the interface the referenced class must implement, null if none
     */
    default String getClassReferenceImplementsInterface(final String annotationName) {
        return null;
    }

    /**
     * @param annotationName the annotation name, null for the default class reference
     * @return the name of the annotation the referenced class must have, null if none
     */
    default String getClassReferenceRequiredAnnotation(final String annotationName) {
        return null;
    }
}
