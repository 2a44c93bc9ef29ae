package com.galvedor.prop;

/**
 * The Web Push settings of a module project, loaded from its own property file and added to the module project
 * as the child {@link #ATOM}: the VAPID keys identifying the application server to the push services.
 */
public class PushProps extends PropCnr
{
	/** The name of the push settings in the module project. */
	public static final Atom ATOM = Atom.get("push");

	/** The name of the property holding the public VAPID key (Base64 URL encoded). */
	public static final String PUBLIC_VAPID_KEY = "publicVAPIDKey";

	protected PushProps()
	{
	}

	/**
	 * @return The public VAPID key, <code>null</code> if not set
	 */
	public String getPublicVAPIDKey()
	{
		String key = getString(PUBLIC_VAPID_KEY);
		return (key==null||key.isBlank()) ? null : key.trim();
	}
}
