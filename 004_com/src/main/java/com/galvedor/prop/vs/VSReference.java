package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.StringProp;

/**
 * Reference to a VirtualSpace: its value is the full reference of the VirtualSpace, including its Module, e.g.
 * <code>"icu:/vs/main"</code>. A virtualized reference (e.g. of a virtualized panel) targets the VirtualSpace
 * virtualized for the application session.
 */
public class VSReference extends StringProp {

	/**
	 * The reference resolved last, and the VirtualSpace it resolved to.
	 */
	private transient String resolvedReference;
	private transient VirtualSpace resolvedSpace;

	/**
	 * Constructor
	 */
	public VSReference() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public VSReference(Atom propName) {
		super(propName);
	}

	@Override
	public VSReference clone() throws CloneNotSupportedException {
		VSReference clone = (VSReference)super.clone();
		clone.resolvedReference = null;
		clone.resolvedSpace = null;
		return clone;
	}

	/**
	 * @return the referenced (non-virtualized) VirtualSpace, or null if the reference is not valid
	 */
	private synchronized VirtualSpace resolve() {
		String reference = getPropValue();
		if (reference == null || reference.isEmpty()) {
			return null;
		}
		VirtualSpace vs = resolvedSpace;
		if (vs == null || vs.isDisposed() || !reference.equals(resolvedReference)) {
			GProp<?> target = getPropFromReference(reference);
			vs = target instanceof VirtualSpace
					? ((VirtualSpace)target).getNonVirtualized()
					: null;
			resolvedSpace = vs;
			resolvedReference = reference;
		}
		return vs;
	}

	/**
	 * @param virtualized
	 *            true to get the VirtualSpace virtualized for the current application session
	 * @return the referenced VirtualSpace, or null
	 */
	private VirtualSpace getVirtualSpace(boolean virtualized) {
		VirtualSpace vs = resolve();
		if (vs != null && virtualized) {
			VirtualSpace virtualizedSpace = vs.getVirtualized();
			if (virtualizedSpace != null) {
				return virtualizedSpace;
			}
		}
		return vs;
	}

	/**
	 * @return the referenced VirtualSpace: the one virtualized for the application session if this reference is
	 *         virtualized, or null if the reference is not valid
	 */
	public VirtualSpace getVirtualSpace() {
		return getVirtualSpace(isPropVirtualized());
	}

	/**
	 * @return true if the reference targets a VirtualSpace
	 */
	public boolean isValid() {
		return resolve() != null;
	}

	/**
	 * @return the referenced VirtualSpace, see {@link #getVirtualSpace()}
	 */
	public IPropCnr getTargetReference() {
		return getVirtualSpace();
	}

	/**
	 * @param referer
	 *            the property using the reference
	 * @return the referenced VirtualSpace as seen by the referer: the virtualized one if the referer is virtualized
	 */
	public IPropCnr getTargetReference(GProp<?> referer) {
		return getVirtualSpace(referer != null
				? referer.isPropVirtualized()
				: isPropVirtualized());
	}
}
