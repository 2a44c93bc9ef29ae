package com.galvedor.prop.ui;

import com.galvedor.Size;
import com.galvedor.prop.ui.text.IUIHTMLTextComponent;

/**
 * A button: invoking it calls the <code>OnUIAction</code> methods of the panel class and invokes its VS action
 * (see {@link AbstractUIAction}); its text may hold HTML; it can be selected (e.g. a button of a tab bar).
 */
public class UIButton extends AbstractUIAction implements IUIHTMLTextComponent, IUIContextMenuOwner, IUIFocusComp {

	/** public no-arg constructor */
	public UIButton() {
	}

	@Override
	public UIButton clone() {
		return (UIButton) super.clone();
	}

	@Override
	public boolean isMobileContextMenuSupported() {
		return true;
	}

	/**
	 * @return an approximate size from the length of the plain text
	 */
	@Override
	public Size getApproximateSize() throws IllegalStateException {
		String text = getText();
		int length = text != null ? text.length() : 0;
		return new Size(Math.max(60, length * 8 + 24), isMobile() ? 40 : 28);
	}
}
