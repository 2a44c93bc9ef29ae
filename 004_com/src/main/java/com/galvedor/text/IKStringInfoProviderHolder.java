package com.galvedor.text;

/**
 * An object that holds the {@link IKStringInfoProvider} to use for its {@link KString}s.
 */
public interface IKStringInfoProviderHolder
{
	/**
	 * @return the provider
	 */
	IKStringInfoProvider getKStringInfoProvider();
}
