package com.galvedor.prop.ui.text;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;

/**
 * A UI component whose text is a KString that may hold HTML; its VS field is read and written as a KString.
 */
public interface IUIHTMLTextComponent extends IUITextComponent {

	/**
	 * @return a new KString text property
	 */
	@Override
	default GProp<?> createTextProp() {
		return new KStringProp(Atom.TEXT);
	}
}
