package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GUnit;

public class UIPanelPart extends UIPanelBase {

	public UIPanelPart() {
		super();
	}

	public UIPanelPart(final Atom propName) {
		super(propName);
	}

	@Override
	public boolean isContextMenuSupported() {
		return false;
	}

	/**
	 * Returns whether the cx property of this UIPanelPart is set to a non-zero value.
	 * @return true if the cx property exists and is not zero, false otherwise.
	 * @see #hasExplicitHeight()
	 */
	@Override
	public boolean hasExplicitWidth() {
		GUnit cx = getPropValue("cx", GUnit.class);
		// A zero cx counts as no explicit width, the same as an absent one; cy below follows the
		// same rule.
		return cx != null && !cx.isZero();
	}

	/**
	 * Returns whether the cy property of this UIPanelPart is set to a non-zero value.
	 * @return true if the cy property exists and is not zero, false otherwise.
	 * @see #hasExplicitWidth()
	 */
	@Override
	public boolean hasExplicitHeight() {
		GUnit cy = getPropValue("cy", GUnit.class);
		return cy != null && !cy.isZero();
	}

}
