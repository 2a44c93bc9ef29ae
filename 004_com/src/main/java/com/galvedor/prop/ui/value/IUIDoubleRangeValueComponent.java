package com.galvedor.prop.ui.value;

import com.galvedor.prop.Atom;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropCnr;

/**
 * A value component holding a double value in a range (e.g. a slider): the value is the number property
 * {@link Atom#VALUE}, the range the number properties <code>min</code> and <code>max</code>; the component gives
 * the defaults used when they are not set. Only property containers implement it.
 */
public interface IUIDoubleRangeValueComponent extends IUIValueComponent {

	/**
	 * @return the minimum value used when none is set
	 */
	double getMinimumDefault();

	/**
	 * @return the maximum value used when none is set
	 */
	double getMaximumDefault();

	/**
	 * @return the value used when none is set
	 */
	double getDefaultValue();

	/**
	 * @return the minimum value
	 */
	default double getMinimum() {
		NumberProp prop = ((PropCnr) this).getProp("min", NumberProp.class);
		return prop != null ? prop.getDouble(getMinimumDefault()) : getMinimumDefault();
	}

	/**
	 * @return the maximum value
	 */
	default double getMaximum() {
		NumberProp prop = ((PropCnr) this).getProp("max", NumberProp.class);
		return prop != null ? prop.getDouble(getMaximumDefault()) : getMaximumDefault();
	}

	/**
	 * @return the value
	 */
	default double getValue() {
		NumberProp prop = ((PropCnr) this).getProp(Atom.VALUE, NumberProp.class);
		return prop != null ? prop.getDouble(getDefaultValue()) : getDefaultValue();
	}

	/**
	 * Sets the value, kept in the range.
	 *
	 * @param value the value, <code>null</code> for the default value
	 * @return <code>true</code> if changed
	 */
	default boolean setValue(Double value) {
		PropCnr cnr = (PropCnr) this;
		if (value == null || value.isNaN()) {
			return cnr.removeProp2(Atom.VALUE);
		}
		double v = Math.max(getMinimum(), Math.min(getMaximum(), value.doubleValue()));
		return cnr.setPropValue(Atom.VALUE, Double.valueOf(v), NumberProp.class);
	}
}
