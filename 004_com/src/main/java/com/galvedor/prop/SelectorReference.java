/*
 * Points a reference at a Selector, accepts only Selector targets, marks the prop private at
 * creation, and lets callers evaluate the target against environment properties.
 */
package com.galvedor.prop;

public class SelectorReference extends FixedVirtualizedAbstractReference<Selector> {
	public SelectorReference() {
		super();
	}
	public SelectorReference(Atom atom) {
		super(atom);
	}
	public SelectorReference(Atom atom, String referenceName) {
		super(atom, referenceName);
	}
	@Override
	protected boolean isPropPrivateAtCreation() {
		return true;
	}
	@Override
	public IPropReference.IRefType getReferenceType() {
		return IPropReference.RefType.Selector;
	}
	@Override
	public Class<?> getPropertyClass() {
		return Selector.class;
	}
	@Override
	public boolean isReferenceValid(GProp<?> target) {
		return target instanceof Selector;
	}
	public Selector getSelector() {
		// Stores the resolved target in fixedTarget as well as returning it.
		return fixedTarget = getTargetReference();
	}
	public boolean isSelectorSelected(EnvProps eprops) {
		Selector sel = getTargetReference();
		// An unresolved target counts as not selected.
		return sel != null && sel.isSelected(eprops);
	}

}
