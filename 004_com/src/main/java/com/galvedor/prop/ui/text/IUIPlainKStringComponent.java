package com.galvedor.prop.ui.text;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PlainKStringProp;

/**
 * A UI component whose text is a plain (no HTML) KString; its VS field is read and written as a string.
 */
public interface IUIPlainKStringComponent extends IUITextComponent {

	/**
	 * @return a new plain KString text property
	 */
	@Override
	default GProp<?> createTextProp() {
		return new PlainKStringProp(Atom.TEXT);
	}
}
