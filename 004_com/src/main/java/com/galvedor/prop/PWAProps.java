package com.galvedor.prop;

/**
 * The Progressive Web App settings of a module project (web app manifest, icons, ...), loaded from its own
 * property file and added to the module project as the child {@link #ATOM}.
 */
public class PWAProps extends PropCnr
{
	/** The name of the PWA settings in the module project. */
	public static final Atom ATOM = Atom.get("pwa");

	protected PWAProps()
	{
	}
}
