package com.galvedor.prop.ui;

import com.galvedor.Size;
import com.galvedor.prop.ui.text.IUIHTMLTextComponent;

/**
 * An output field: a read-only component showing a text, that may hold HTML. Mapped to a VS field, it shows the
 * value of the field.
 */
public class UIOutput extends UIComp implements IUIHTMLTextComponent {

	/** public no-arg constructor */
	public UIOutput() {
	}

	@Override
	public UIOutput clone() {
		return (UIOutput) super.clone();
	}

	/**
	 * @return an approximate size from the length of the plain text, on one line
	 */
	@Override
	public Size getApproximateSize() throws IllegalStateException {
		String text = getText();
		int length = text != null ? text.length() : 0;
		return new Size(Math.max(40, length * 8), 24);
	}
}
