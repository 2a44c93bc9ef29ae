package com.galvedor.prop.vs;

import com.galvedor.Value;

/**
 * Owner of references to VS table columns that prefers a value type for the referenced columns.
 */
public interface IVSColumnBestValueListener {

	/**
	 * @param reference
	 *            the column reference
	 * @return the preferred value type of the referenced column, or null for no preference
	 */
	Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> reference);
}
