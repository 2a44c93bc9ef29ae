package com.galvedor.prop.vs;

/**
 * Owner of {@link VSTableColumnReference}s: names the VS table in which the columns are looked up.
 */
public interface IVSTableColumnReferenceOwner {

	/**
	 * @param reference
	 *            the column reference
	 * @return the VS table holding the referenced column, or null
	 */
	VSTable getVSTable(VSTableColumnReference reference);

	/**
	 * @return the data of the table reference of this owner
	 */
	VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData();
}
