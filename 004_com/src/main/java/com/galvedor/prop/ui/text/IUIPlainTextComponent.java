package com.galvedor.prop.ui.text;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.StringProp;

/**
 * A UI component whose text is a plain string; its VS field is read and written as a string.
 */
public interface IUIPlainTextComponent extends IUITextComponent {

	/**
	 * @return a new string text property
	 */
	@Override
	default GProp<?> createTextProp() {
		return new StringProp(Atom.TEXT);
	}
}
