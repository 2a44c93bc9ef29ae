package com.galvedor.prop.ui;

import com.galvedor.Size;
import com.galvedor.prop.ui.text.IUIHTMLTextComponent;

/**
 * A label: a component showing a text, that may hold HTML. Mapped to a VS field, it shows the value of the field.
 */
public class UILabel extends UIComp implements IUIHTMLTextComponent {

	/** public no-arg constructor */
	public UILabel() {
	}

	@Override
	public UILabel clone() {
		return (UILabel) super.clone();
	}

	/**
	 * @return an approximate size from the length of the plain text, on one line
	 */
	@Override
	public Size getApproximateSize() throws IllegalStateException {
		String text = getText();
		int length = text != null ? text.length() : 0;
		return new Size(Math.max(20, length * 8), 20);
	}
}
