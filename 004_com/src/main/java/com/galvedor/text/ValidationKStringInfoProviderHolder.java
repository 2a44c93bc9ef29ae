package com.galvedor.text;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropMgrInfoProviderAdapter;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.server.app.prop.AppPropCnr;

/**
 * Holds the provider that resolves the tags of {@link KString}s while an application is validated outside of a
 * session, e.g. by the iiziApp Distribution builder: the references of the tags (text tables, VirtualSpaces,
 * images) are resolved from the application container, without being added to it, and the URLs are relative to
 * the serving web server.
 */
public class ValidationKStringInfoProviderHolder implements IKStringInfoProviderHolder
{
	private final IKStringInfoProvider provider;

	/**
	 * @param appCnr the application container the references are resolved from
	 * @param languageCode the language code to translate the texts into, <code>null</code> to keep the texts' own
	 *        language
	 */
	public ValidationKStringInfoProviderHolder(final AppPropCnr appCnr, final String languageCode)
	{
		if (appCnr == null)
		{
			throw new IllegalArgumentException("appCnr = null");
		}
		this.provider = new PropMgrInfoProviderAdapter()
		{
			@Override
			public String getTargetLanguageCode()
			{
				return languageCode;
			}

			@Override
			public IImageTarget getImageTarget(String reference)
			{
				GProp<?> prop = appCnr.getPropFromReference(reference);
				return (prop instanceof IImageTarget) ? (IImageTarget) prop : null;
			}

			@Override
			public boolean shouldResolve()
			{
				return true;
			}

			@Override
			public GProp<?> getResolveReferenceProperty()
			{
				return appCnr;
			}

			@Override
			public String toString()
			{
				return "IKStringInfoProvider[validation of " + appCnr.getReferencePropName() + "]";
			}
		};
	}

	@Override
	public IKStringInfoProvider getKStringInfoProvider()
	{
		return provider;
	}
}
