package com.galvedor.prop;

import com.galvedor.RunMode;

/**
 * A property container holding properties that only the designer (iiziGo) uses. It is marked as editor-only
 * (see {@link #isPropForEditor()}): it is not created from XML nor kept outside of the designer.
 */
public class EditorPropCnr extends PropCnr
{
	/** The XML element name of an editor property container. */
	public static final String TAG_NAME = "editorProps";

	protected EditorPropCnr()
	{
		setPropForEditor(true);
	}

	/**
	 * Tells if the properties of an XML element must be created: the editor property containers are only created
	 * when running the designer.
	 *
	 * @param elementName The XML element name
	 * @return False for an editor property container outside of the designer, otherwise true
	 */
	public static boolean shouldCreateEditorProps(String elementName)
	{
		return RunMode.isDesignerRunMode()||!TAG_NAME.equals(elementName);
	}
}
