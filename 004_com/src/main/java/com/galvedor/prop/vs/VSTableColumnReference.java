package com.galvedor.prop.vs;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Reference to a column of the VS table of its owner (see {@link IVSTableColumnReferenceOwner}), e.g. a column
 * shown by a UI list item: its value is the name of the column header in the table. A path relative to the
 * VirtualSpace is resolved as for a {@link VSColumnReference} if the owner has no table.
 */
public class VSTableColumnReference extends VSColumnReference {

	/**
	 * Constructor
	 */
	public VSTableColumnReference() {
		// Empty
	}

	/**
	 * @return the nearest parent owning the table of the column, or null
	 */
	public IVSTableColumnReferenceOwner getTableColumnReferenceOwner() {
		for (PropCnr cnr = getParent(); cnr != null; cnr = cnr.getParent()) {
			if (cnr instanceof IVSTableColumnReferenceOwner) {
				return (IVSTableColumnReferenceOwner)cnr;
			}
		}
		return null;
	}

	/**
	 * Looks up the column header in the table of the owner.
	 */
	@Override
	protected VSColumnHeader resolveIn(VirtualSpace vs) {
		String name = getPropValue();
		IVSTableColumnReferenceOwner owner = getTableColumnReferenceOwner();
		VSTable table = owner != null
				? owner.getVSTable(this)
				: null;
		if (table == null || name == null) {
			return super.resolveIn(vs);
		}
		GProp<?> prop = table.getPropFromPath(name);
		return prop instanceof VSColumnHeader
				? (VSColumnHeader)prop
				: null;
	}

	/**
	 * @return the referenced column header, or null if not found
	 */
	public VSColumnHeader getVSColumnHeader() {
		return getVSTarget();
	}
}
