package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Describes a VS reference of an owner: the name and class of the reference property and its owner, e.g. the VS
 * table reference of a UI list, which the references to the columns of the table depend on.
 *
 * @param <T1> the type of the referenced VS component
 * @param <T2> the type of the reference property
 */
public class VSReferenceOwnerData<T1 extends VSComponent, T2 extends VSRelativeReference<T1>> {

	private final Atom referenceAtom;
	private final Class<T2> referenceClass;
	private final PropCnr owner;

	/**
	 * Constructor.
	 *
	 * @param referenceAtom
	 *            the name of the reference property
	 * @param referenceClass
	 *            the class of the reference property
	 * @param owner
	 *            the owner of the reference property
	 */
	public VSReferenceOwnerData(Atom referenceAtom, Class<T2> referenceClass, PropCnr owner) {
		this.referenceAtom = referenceAtom;
		this.referenceClass = referenceClass;
		this.owner = owner;
	}

	/**
	 * @return the name of the reference property
	 */
	public Atom getReferenceAtom() {
		return referenceAtom;
	}

	/**
	 * @return the class of the reference property
	 */
	public Class<T2> getReferenceClass() {
		return referenceClass;
	}

	/**
	 * @return the owner of the reference property
	 */
	public PropCnr getOwner() {
		return owner;
	}

	/**
	 * @return the reference property, or null if the owner has none
	 */
	public T2 getReference() {
		return owner.getProp(referenceAtom, referenceClass);
	}

	/**
	 * @return the referenced component, or null
	 */
	public T1 getTarget() {
		T2 reference = getReference();
		return reference != null
				? reference.getVSTarget()
				: null;
	}
}
