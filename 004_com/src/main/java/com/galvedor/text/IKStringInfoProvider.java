package com.galvedor.text;

/**
 * The context in which the tags of a {@link KString} are resolved into text: server and resource references,
 * language.
 */
public interface IKStringInfoProvider
{
	/**
	 * Gets the provider to use when no session context is given: the one set by
	 * {@link DefaultInfoHolder#setKStringInfoProviderHolder(IKStringInfoProviderHolder)}, if any; otherwise one with
	 * no HTTP server, no resource prefix and no target language, i.e. references stay relative to the serving web
	 * server and texts are not translated.
	 * 
	 * @return the provider, never <code>null</code>
	 */
	static IKStringInfoProvider getKStringInfoProviderInstance()
	{
		IKStringInfoProvider provider = DefaultInfoHolder.getKStringInfoProvider();
		return (provider != null) ? provider : NoContextKStringInfoProvider.INSTANCE;
	}

	/**
	 * Gets the HTTP server prefixed to resource URLs, e.g. <code>"https://host:port"</code>.
	 * 
	 * @return the server, <code>""</code> when URLs are relative to the serving web server
	 */
	String getHTTPServer();

	/**
	 * Gets the path prefix of the application's resources on the web server.
	 * 
	 * @return the prefix, <code>""</code> if none
	 */
	String getResourcePrefix();

	/**
	 * Gets the language code to translate texts into.
	 * 
	 * @return the language code, <code>null</code> to keep the texts' own language
	 */
	String getTargetLanguageCode();
}

/**
 * The provider without session context, see {@link IKStringInfoProvider#getKStringInfoProviderInstance()}.
 */
final class NoContextKStringInfoProvider implements IKStringInfoProvider
{
	static final NoContextKStringInfoProvider INSTANCE = new NoContextKStringInfoProvider();

	private NoContextKStringInfoProvider()
	{
	}

	@Override
	public String getHTTPServer()
	{
		return "";
	}

	@Override
	public String getResourcePrefix()
	{
		return "";
	}

	@Override
	public String getTargetLanguageCode()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return "IKStringInfoProvider[no context]";
	}
}
