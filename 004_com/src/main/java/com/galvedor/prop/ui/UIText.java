package com.galvedor.prop.ui;

import com.galvedor.Size;
import com.galvedor.prop.ui.text.IUIPlainTextComponent;

/**
 * A text field: the user enters a plain text, e.g. a user name or a password. Mapped to a VS field, it shows the
 * value of the field and writes the text entered into it.
 */
public class UIText extends UIComp implements IUIPlainTextComponent {

	/** public no-arg constructor */
	public UIText() {
	}

	@Override
	public UIText clone() {
		return (UIText) super.clone();
	}

	/**
	 * @return the size of a one-line field
	 */
	@Override
	public Size getApproximateSize() throws IllegalStateException {
		return new Size(160, 20);
	}
}
