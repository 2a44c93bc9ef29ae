package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The container of the rows ({@link VSRow}) of a {@link VSTable}.
 */
public class VSRows extends PropCnr {

	/**
	 * Empty rows.
	 */
	public static final VSRow[] EMPTY_ROWS = new VSRow[0];

	/**
	 * Constructor
	 */
	public VSRows() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public VSRows(Atom propName) {
		super(propName);
	}

	/**
	 * @return the table of the rows, or null
	 */
	public VSTable getTable() {
		PropCnr parent = getParent();
		return parent instanceof VSTable
				? (VSTable)parent
				: null;
	}

	/**
	 * @return the rows
	 */
	public VSRow[] getRows() {
		VSRow[] rows = getProps(VSRow.class);
		return rows.length > 0
				? rows
				: EMPTY_ROWS;
	}
}
