package com.galvedor.server.app;

/**
 * Listener of the changes of an application definition, added with {@link AppDefinition#addListener}.
 */
public interface IAppChangedListener {

	/**
	 * Called when the application has been (re)loaded.
	 *
	 * @param definition the application definition
	 * @param factory the loaded application
	 * @param previous the application replaced by the reload, or null
	 */
	public void onAppLoaded(AppDefinition definition, AppFactory factory, AppFactory previous);

	/**
	 * Called when the application definition is disposed.
	 *
	 * @param definition the application definition
	 * @param factory the application, or null if none was loaded
	 */
	public void onAppDisposed(AppDefinition definition, AppFactory factory);
}
