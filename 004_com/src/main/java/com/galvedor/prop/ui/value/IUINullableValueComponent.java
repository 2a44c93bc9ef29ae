package com.galvedor.prop.ui.value;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A value component whose value may be <code>null</code> (empty) when its VS field allows it. The flag is the
 * boolean property {@link Atom#NULL}, the value the property {@link Atom#VALUE}. Only property containers
 * implement it.
 */
public interface IUINullableValueComponent {

	/**
	 * @return <code>true</code> if the value may be <code>null</code>
	 */
	default boolean isNullAllowed() {
		return ((PropCnr) this).getBool(Atom.NULL);
	}

	/**
	 * Sets whether the value may be <code>null</code>.
	 *
	 * @return <code>true</code> if changed
	 */
	default boolean setNullAllowed(boolean nullAllowed) {
		PropCnr cnr = (PropCnr) this;
		if (nullAllowed == cnr.getBool(Atom.NULL)) {
			return false;
		}
		// save only boolean value if it is true
		return nullAllowed ? cnr.setBool(Atom.NULL, true) : cnr.removeProp2(Atom.NULL);
	}

	/**
	 * Sets the value to <code>null</code> by removing the value property.
	 *
	 * @return <code>true</code> if changed
	 */
	default boolean setValueToNull() {
		return ((PropCnr) this).removeProp2(Atom.VALUE);
	}
}
