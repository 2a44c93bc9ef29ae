package com.galvedor.server;

import com.galvedor.NotFoundException;
import com.galvedor.mail.MailSender;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerProps;
import com.galvedor.text.IEnumLocaleString;
import com.galvedor.txp.ITXPCoordinator;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;

import java.io.IOException;

/**
 * Single server instance.
 * 
 * <p>IServer is inheriting IAppLoader representing loader that settles configuration and method to start the server </p>
 */
public interface IServer extends IAppLoader {

	/**
	 * A maximum number of characters that an application ID can have.
	 */
	public static final int MAX_VALID_APP_ID_LENGTH = 64;
	
	/**
	 * A list of possible errors with an application ID.
	 */
	public enum InvalidAppID implements IEnumLocaleString {
		EMPTY("App ID is empty"),
		/**
		 * The limit is built into the message when the enum is initialised, so it reads "maximum
		 * 64 characters".
		 */
		TOO_LONG("App ID is too long, maximum " + MAX_VALID_APP_ID_LENGTH + " characters is allowed"),
		INVALID_FIRST_CHAR("App ID invalid first character, must be A-Z or a-z"),
		INVALID_CHAR("App ID contains an invalid character, only A-Z, a-z, 0-9, . (dot), and _ (underscore) are allowed"), 
		;
		
		/**
		 * The key comes from the constant name, for example TOO_LONG gives
		 * "server.appid.too_long", so renaming a constant changes its text key.
		 */
		public final String textID = "server.appid." + name().toLowerCase();
		public final String englishText;

		private InvalidAppID(String englishText) {
			this.englishText = englishText; 
		}

		@Override
		public String getID() {
			return textID;
		}

		@Override
		public String getFallback() {
			// The English text is the fallback when no localized text exists for textID.
			return englishText;
		}
		
	}
	
	/**
	 * Checks if an application ID is valid. App ID must:
	 * 1. contain only letters (a-z, A-Z), digits (0-9), and special characters . (dot), _ (underscore)
	 * 2. start with a letter
	 * 3. not be longer than {@link #MAX_VALID_APP_ID_LENGTH} characters
	 * 
	 * @param appID App ID to validate
	 * @return An error describing the problem found with app ID, or null if app ID is valid.
	 */
	public static InvalidAppID validateAppID(String appID) {
		// A null appID throws NullPointerException. The checks run in order (empty, length, first
		// character, the rest) and only the first failure is returned.
		final int n = appID.length();
		if (n == 0) {
			return InvalidAppID.EMPTY;
		}
		// The limit counts UTF-16 chars, so exactly 64 characters is still accepted.
		if (n > MAX_VALID_APP_ID_LENGTH) {
			return InvalidAppID.TOO_LONG;
		}
		
		char c = appID.charAt(0);
		// Only ASCII letters pass, so "1app" gives INVALID_FIRST_CHAR, and so does a leading
		// accented letter such as 'é'.
		if (c < 'a' || c > 'z') {
			if (c < 'A' || c > 'Z') {
				return InvalidAppID.INVALID_FIRST_CHAR;
			}
		}
		
		// Starts at 1 because the first character was already checked, and i advances inside
		// charAt. For example, "a.b_c9" is valid and "app-1" gives INVALID_CHAR.
		for (int i = 1; i < n; ) {
			c = appID.charAt(i ++);
			if (c < 'a' || c > 'z') {
				if (c < 'A' || c > 'Z') {
					if (c < '0' || c > '9') {
						if (c != '.' && c != '_') {
							return InvalidAppID.INVALID_CHAR;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Adds listener called when server is disposed.
	 * @param listener to add
	 * @return false if listener already exists or the server is disposed already.
	 */
	public boolean addDisposeListener(IServerDisposeListener listener);
	
	/**
	 * Removes dispose listener.
	 * @param listener to remove.
	 * @return true if successfully removed. 
	 */
	public boolean removeDisposeListener(IServerDisposeListener listener);
	
	/**
	 * Starts the server.
	 * 
	 * @throws Throwable When server cannot start.
	 */		
	public void startServer() throws Throwable;
	
	/**
	 * Called when the server configuration is completed and log is set, so the applications 
	 * can be read and allocated.
	 * @throws Throwable When server cannot start.
	 */		
	public void onStartServer() throws Throwable;

	/**
	 * Registers services, queues, tasks and other objects from all loaded applications.
	 * @throws Throwable When server cannot start.
	 */		
	public void loadApplications() throws Throwable;
	
	/**
	 * Register server application definition.
	 */
	public AppDefinition registerApplication(String serverID, final AppDefinition appDefinition) throws ServerApplicationSetupException;

	/**
	 * Method will dispose the server (if it is running).
	 * @return true if disposed properly.
	 */
	public boolean dispose();
	
	/**
	 * Different server states:
	 * <ul>
	 * <li> {@link State#NOT_STARTED} - server has not yet started working;
	 * <li> {@link State#STARTING} - server is in the process of starting, applications are being loaded, services being initialized etc.;
	 * <li> {@link State#STARTED} - server is started and can serve requests;
	 * <li> {@link State#STOPPING} - server is in the process of stopping of.
	 * <li> {@link State#STOPPED} - server is stopped and cannot operate.
	 * </ul>
	 */
	public State getState();
	
	/**
	 * ordinal() follows this declaration order, so reordering the constants changes their ordinal
	 * values.
	 */
	public enum State {
		NOT_STARTED,
		STARTING,
		STARTED,
		STOPPING,
		STOPPED
	}
	
	/**
	 * Returns properties of server, which are defined for this node.
	 * @return server properties
	 */
	public ServerProps getServerProperties();
	
	/** 
	 * @return MailSender for separate object which can change the default mail server 
	 */
	public MailSender getDefaultMailSender() throws NotFoundException, AddressException, NoSuchProviderException, IOException;
	
	/** 
	 * @return MailSender for separate object which can change the mail server 
	 */
	public MailSender getMailSender(final String senderName) throws NotFoundException, AddressException, NoSuchProviderException, IOException;
		
	/**
	 * Adds server module.
	 * @param module to add.
	 * @return true when successfully added
	 */
	public boolean addModule(IServerModule<?> module);
	
	/**
	 * Removes server module.
	 * @param module to remove
	 * @return true when successfully removed 
	 */
	public boolean removeModule(IServerModule<?> module);
	
	/**
	 * Returns current instances of end points registered at this server. The set of end points is temporal and 
	 * can change immediately. 
	 * @return end points. 
	 */
	public IEndPoint[] getEndPointsInstances();
	
	/**
	 * Called when an end point has been disposed.
	 * @param endpoint the disposed end point.
	 */
	public void onEndPointDisposed(IEndPoint endpoint);
	
	/**
	 * Adds {@link IEndPointListener} listener to the shell.
	 *
	 * @param listener to add, not null
	 * @return array of end points already in collection. 
	 */
	public IEndPoint[] addEndPointListener(IEndPointListener listener);
	
	/**
	 * Removes {@link IEndPointListener} listener from the shell.
	 *
	 * @param listener to remove, not null
	 * @return false when listener not found
	 */
	public boolean removeEndPointListener(IEndPointListener listener);
	
	/**
	 * Returns coordinator taking care of managing transaction for this node.
	 */
	public ITXPCoordinator getTXPCoordinator();
	
	/**
	 * Return directory of the server files
	 * @return root directory
	 */
	public String getRootDirectory();
	
	public boolean registerRequestPrinter(String printerName, IWebServerRequestPrinter printer);
	
	public boolean unregisterRequestPrinter(String printerName, IWebServerRequestPrinter printer);

}
