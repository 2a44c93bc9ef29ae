package com.galvedor.prop.ui.text;

import com.galvedor.prop.GProp;

/**
 * A UI component holding a text (property {@link com.galvedor.prop.Atom#TEXT}): a change of the text updates the
 * VS field the component is mapped to and calls the panel's <code>OnUITextChange</code> methods.
 */
public interface IUITextComponent {

	/**
	 * Creates the text property of the component when it has none yet.
	 *
	 * @return the new (not yet added) text property, or <code>null</code> if the component cannot have one
	 */
	GProp<?> createTextProp();
}
