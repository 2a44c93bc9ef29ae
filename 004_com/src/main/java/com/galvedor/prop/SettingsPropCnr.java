package com.galvedor.prop;

/**
 * A named container of settings of a module project (e.g. the settings of a builder or of a tool), kept in the
 * module project settings by {@link ModuleProjectSettings#getSettings(String)}.
 */
public class SettingsPropCnr extends PropCnr
{
	protected SettingsPropCnr()
	{
	}

	/**
	 * @param atom The name of these settings
	 */
	public SettingsPropCnr(Atom atom)
	{
		super(atom);
	}
}
