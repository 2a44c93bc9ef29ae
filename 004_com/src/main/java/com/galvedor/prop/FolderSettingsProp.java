package com.galvedor.prop;

/**
 * The settings of a folder of property files ({@link FolderURIPropCnr}): its description, the selector that
 * decides if the folder contents are selected for a client environment and the UI themes of its panels.
 */
public class FolderSettingsProp extends PropCnr
{
	protected FolderSettingsProp()
	{
	}

	/**
	 * @return The description, <code>null</code> if none
	 */
	public String getDescription()
	{
		return getString(Atom.DESCR);
	}

	/**
	 * @return The reference to the selector of the folder, <code>null</code> if none
	 */
	public SelectorReference getSelectorReference()
	{
		return getProp(Atom.SELECTOR, SelectorReference.class);
	}

	/**
	 * @return If the folder has a selector
	 */
	public boolean hasSelector()
	{
		return getSelectorReference()!=null;
	}

	/**
	 * @param envProps The client environment
	 * @return If the folder contents are selected for the environment: true if there is no selector
	 */
	public boolean isSelected(EnvProps envProps)
	{
		SelectorReference selectorRef = getSelectorReference();
		return selectorRef==null||selectorRef.isSelectorSelected(envProps);
	}
}
