package com.galvedor.text;

/**
 * Holds the {@link IKStringInfoProviderHolder} whose provider resolves the tags of {@link KString}s used without
 * session context (see {@link IKStringInfoProvider#getKStringInfoProviderInstance()}), e.g. the application
 * being validated by the iiziApp Distribution builder.
 */
public final class DefaultInfoHolder
{
	private static volatile IKStringInfoProviderHolder holder;

	private DefaultInfoHolder()
	{
	}

	/**
	 * Sets the holder of the provider to use without session context.
	 * 
	 * @param infoProviderHolder the holder, <code>null</code> for the provider without any context
	 */
	public static void setKStringInfoProviderHolder(IKStringInfoProviderHolder infoProviderHolder)
	{
		holder = infoProviderHolder;
	}

	/**
	 * @return the provider of the holder set, <code>null</code> if none
	 */
	static IKStringInfoProvider getKStringInfoProvider()
	{
		IKStringInfoProviderHolder h = holder;
		return (h != null) ? h.getKStringInfoProvider() : null;
	}
}
