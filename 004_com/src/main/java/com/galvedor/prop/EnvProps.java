package com.galvedor.prop;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.Size;
import com.galvedor.device.DeviceParameter;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IRemoteSessionControl;
import com.galvedor.gyro.IRemoteSessionControlListener;
import com.galvedor.gyro.IScreenOrientationListener;
import com.galvedor.gyro.IScreenSizeListener;
import com.galvedor.gyro.IStatusBarTapListener;
import com.galvedor.gyro.IWindowCloseListener;
import com.galvedor.gyro.ScreenOrientation;
import com.galvedor.gyro.StatusBarConfig;
import com.galvedor.gyro.WindowOptions;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.text.LocaleString;

import io.github.mngsk.devicedetector.Detection;

import java.util.HashMap;

import ua_parser.Client;

/**
 * Application predefined properties related to the execution environment on the client and server side.
 * This includes the client's locale, geolocation, screen information and more.
 */
public class EnvProps extends PropCnr
{
	static DeviceParameter[] emptyParameters = new DeviceParameter[0];

	protected StringMapProp clientEnv;
	protected StringMapProp serverEnv;
	protected GeoProps geoProps;

	private LocaleInfo locale;
	private HashMap<String,Object> cachedValues;
	private double dpr = 0f;
	private String languageCode;
	
	private IRemoteSessionControlListener sessionListener;
	private IClientSessionGyro clientSession;
	private GenericListener<IStatusBarTapListener> statusBarTapListeners;
	private IWindowCloseListener windowCloseListener;

	private Size lastScreenSize;
	private GenericListener<IScreenSizeListener> screenSizeListeners;
	private boolean sizeNotifyPending;
	private int orientationLockState = -1; // 0=no, 1=yes, -1=unknown
	private ScreenOrientation screenOrientation;
	private GenericListener<IScreenOrientationListener> screenOrientationListeners;
	private String deviceUUID;

	public enum ClientCapability
	{
		Phone("Phone capabilities (smart or feature phone)",
			(envProps) -> {
				Detection det = envProps.getDeviceDetectionFromUserAgent();
				return det.isSmartphone() || det.isFeaturePhone();
			}),

		/**
		 * Battery status capabilities
		 */
		Battery("Battery status capabilities",
			(envProps) -> {
				return false;
			}),

		/**
		 * Address book - phone's "contacts" database
		 */
		Contacts("Contacts database capabilities",
			(envProps) -> {
				return false;
			}),

		/**
		 * Compass capabilities
		 */
		Compass("Compass capabilities",
			(envProps) -> {
				return false;
			}),

		Camera("Camera capabilities",
			(envProps) -> {
				return false;
			}),

		//Location capabilities

		/**
		 * Geolocation capabilities. This is synonym to GPS capabilities
		 */
		Geolocation("Geolocation capabilities",
			(envProps) -> {
				final GeoProps geoProps = envProps.getGeolocation();
				return (geoProps != null && geoProps.isSupported());
			}),

		/**
		 * GPS capabilities. This is synonym to Geolocation capabilities
		 */
		GPS("GPS capabilities",
			(envProps) -> {
				// GPS and Geolocation use the same check and always give the same answer.
				final GeoProps geoProps = envProps.getGeolocation();
				return (geoProps != null && geoProps.isSupported());
			}),

		//Platform capabilities

		/**
		 * Touch screen capabilities
		 */
		Touch("Touch capabilities",
			(envProps) -> {
				// Touch uses the same smartphone or feature phone test as Phone.
				Detection det = envProps.getDeviceDetectionFromUserAgent();
				return det.isSmartphone() || det.isFeaturePhone();
			}),

		/**
		 * Mouse capabilities. Typical for desktop devices
		 */
		Mouse("Mouse capabilities (Desktop device)",
			(envProps) -> {
			    return envProps.getDeviceDetectionFromUserAgent().isDesktop();
			}),

		/**
		 * Pen capabilities
		 */
		Pen("Pen capabilities",
			(envProps) -> {
				return false;
			}),

		/**
		 * Physical motion tracking hardware
		 */
		Motion("Motion capabilities (accelerometer)",
			(envProps) -> {
				return false;
			}),

		//Peripherals

		/**
		 * Microphone (sound capture) device.
		 */
		Microphone("Microphone (sound capture) capabilities",
			(envProps) -> {
				return false;
			}),

		VideoCapture("Video capture capabilities",
			(envProps) -> {
				return false;
			}),

		/**
		 * Music or basic sound player.
		 */
		Sound("Play music or basic sounds capabilities",
			(envProps) -> {
				return false;
			}),

		SpeechSynthesis("Speech synthesis (speech output)",
			(envProps) -> {
				return envProps.getSpeechSynthesis() != null;
			}),

		SpeechRecognition("Speech recognition (for commands and text input)",
			(envProps) -> {
				return envProps.getSpeechRecognition() != null;
			}),

		Vibration("Vibration capabilities",
			(envProps) -> {
				return false;
			});
		
		public final String textID;
		public final String description;
		private final CapabilityCheck check;
		
		ClientCapability(String description, CapabilityCheck check)
		{
			// The localization key is derived from the constant name, for example "devcap.Phone".
			// Renaming a constant therefore changes its text lookup.
			textID = "devcap."+name();
			this.description = description;
			this.check = check;
		}
		
		public final String getEnglishDescription()
		{
			return description;
		}

		public final String getLocalizedDescription()
		{
			return LocaleString.asString(textID, description);
		}
		
		/**
		 * Check if specified client capability is supported.
		 * @param envProps environment properties object to lookup the capability info in.
		 * @return true if the capability is present, false otherwise or if the detection failed
		 */
		public final boolean isSupported(EnvProps envProps)
		{
			// The checks may throw, for example when user agent detection fails. Any Throwable is
			// logged and reported as "not supported" rather than passed to the caller.
			try
			{
				return check.isSupported(envProps);
			}
			catch (Throwable t)
			{
				ILog.WARNING(getClass(), "Failed capability detection for "+name(), description, t);
				return false;
			}
		}
	}

	/**
	 * Construct empty properties container
	 */
	protected EnvProps()
	{
	}

	/**
	 * Construct empty properties container with specified NameSpace ID
	 * @param propCnrNS namespace ID to be defined for the container
	 */
	public EnvProps(Atom propCnrNS)
	{
		super(propCnrNS);
	}

	@Override //from PropCnr
	public IClientSessionGyro getClientSessionGyro() { return clientSession; }
	
	@Override //from PropCnr
	protected boolean shouldSerializeToXML(int flags) { return false; }

	/**
	 * Called internally, adds all standard pre-defined property values for this class.
	 * @throws PropException on error
	 */
	@Override
	protected void addPredefinedProps() throws PropException
	{
		super.addPredefinedProps();
		geoProps = maybeAddProp(new GeoProps(Atom.GEO));
		clientEnv = maybeAddProp(new StringMapProp(Atom.CLIENT));
		serverEnv = maybeAddProp(new StringMapProp(Atom.SERVER));
		// The time zones prop is added only if the container does not already hold one.
		if (!containsProp(Atom.ZONES))
			addProp(GDateTime.createTimeZonesProp());
	}

	/**
	 * Called internally, gets all standard pre-defined property values for this class
	 * from the existing prop container.
	 */
	@Override
	protected void getPredefinedProps()
	{
		// The field references are rebound to the props already held by the container, so the
		// getters see the loaded instances.
		super.getPredefinedProps();
		geoProps = getProp(Atom.GEO, GeoProps.class);
		clientEnv = getProp(Atom.CLIENT, StringMapProp.class);
		serverEnv = getProp(Atom.SERVER, StringMapProp.class);
	}
	
	@Override
	public EnvProps clone()
	{
		try
		{
			// The clone drops the cache and the session binding. This lets registerSession succeed
			// on it, which it refuses while sessionListener is set.
			final EnvProps clone = (EnvProps)super.clone();
			clone.cachedValues = null;
			clone.sessionListener = null;
			clone.clientSession = null;
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Get this container properties prop with server environment properties.
	 * @return the server environment properties container reference, null if not defined.
	 */
	public StringMapProp getServerEnv() { return serverEnv; }

	/**
	 * Get this container properties prop with client environment properties.
	 * These property values depend on the client side platform and aren't always available.
	 * In the case of a web client, this usually includes window.navigator object variables,
	 * such as language code, browser name, etc.
	 * @return the client environment properties container reference.
	 */
	public StringMapProp getClientEnv() { return clientEnv; }

	/**
	 * Check if the application is running from within the native run app,
	 * i.e. the client environment provides a device UUID.
	 * @return true if the application is running from within the native run app, false otherwise
	 */
	public boolean iiziRunPresent()
	{
		// The presence of a device UUID in the client environment is what marks the native run
		// app.
		StringMapProp clientEnv = getClientEnv();
		return (clientEnv != null && clientEnv.getValue("izr.uuid") != null);
	}

	/**
	 * Get geolocation related properties.
	 * @return geolocation info property reference. Null if not available
	 */
	public GeoProps getGeolocation() { return geoProps; }

	/**
	 * Get speech synthesis capabilities related properties.
	 * @return speech synthesis info property reference. Null if not available
	 */
	public SpeechSynthesisProp getSpeechSynthesis()
	{
		return getProp("SpeechSynth", SpeechSynthesisProp.class);
	}

	/**
	 * Get speech recognition capabilities (speech-to-text) related properties.
	 * @return speech recognition info property reference. Null if not available
	 */
	public SpeechRecognitionProp getSpeechRecognition()
	{
		return getProp("SpeechRecog", SpeechRecognitionProp.class);
	}

	/**
	 * Obtain information about the locale from the client environment properties.
	 * @return the locale information, based on last successful detection. Never null.
	 */
	public LocaleInfo getLocale()
	{
		// The detected locale is cached only when one of the client keys was present. Otherwise
		// the default is returned uncached, so a later call retries once the client environment
		// has been filled. With an empty client environment, nothing is looked up and the default
		// locale is returned.
		LocaleInfo locCtx = locale;
		if (locCtx == null && clientEnv.size()>0)
		{
			boolean found = false;
			boolean hasLang = false, hasVariant = false;
			String country = null, lang = null, variant = null;
			String languageID = clientEnv.getValue("languageCode");
			found = (languageID != null);
			if (languageID == null)
			{
				//try the browser navigator language values
				languageID = clientEnv.getValue("navigator.language");
				if (languageID == null)
				{
					languageID = clientEnv.getValue("navigator.userLanguage"); //IE
					if (languageID == null)
					{
						languageID = clientEnv.getValue("navigator.browserLanguage"); //IE
						if (languageID == null)
						{
							languageID = clientEnv.getValue("navigator.systemLanguage"); //IE
						}
					}
				}
				found = (languageID != null);
			}
			// This is the fallback to Java system-property style keys. It is used only if neither
			// "languageCode" nor any navigator language key is present, and a country value is
			// required. For example, "user.language"="en", "user.country"="US" and
			// "user.variant"="POSIX" build the ID "en_US_POSIX", while an empty language or
			// variant is left out ("US" alone gives "US").
			if (!found)
			{
				//try the Java system property style locale values
				country = clientEnv.getValue("user.country");
				lang = clientEnv.getValue("user.language");
				variant = clientEnv.getValue("user.variant");
				found = (country != null);
				hasLang = (lang != null && !lang.isEmpty());
				hasVariant = (variant != null && !variant.isEmpty());
				if (found)
				{
					String newID = country;
					if (hasLang)
						newID = lang+"_"+newID;
					if (hasVariant)
						newID += "_"+variant;
					languageID = newID;
				}
			}

			// A country from the property-style keys takes precedence over the assembled ID, so
			// the three parts are passed separately rather than re-parsed.
			if (country != null)
				locCtx = LocaleInfo.getLocaleInfo(country, lang, variant);
			else if (languageID != null)
				locCtx = LocaleInfo.getLocaleInfo(languageID);
			else
				locCtx = LocaleInfo.DEFAULT_LOCALEINFO;

			// The time zone is applied to whichever locale was chosen above. A missing or
			// non-integer offset leaves the time zone as it was, without failing the lookup.
			String tzOffset = clientEnv.getValue("time.zone.offset");
			if (tzOffset != null)
			{
				try
				{
					final int offset = Integer.parseInt(tzOffset);
					String tzName = clientEnv.getValue("time.zone.name"); //"Australia/Adelaide"  vs  "GMT+0930", etc
					locCtx.initializeTimeZone(offset, tzName);
				}
				catch (NumberFormatException e)
				{
					ILog.FINEST(getClass(), "Locale information for timezone is not provided in the client environment");
				}
			}

			// Only a detected locale is stored, together with its ID, into the "languageCode"
			// property. On later calls that key is then found first.
			if (found)
			{
				locale = locCtx;
				languageCode = languageID;
				setString("languageCode", languageID);
			}
		}
		return (locCtx != null) ? locCtx : LocaleInfo.DEFAULT_LOCALEINFO;
	}

	/**
	 * Set the specified locale for this environment properties.
	 * @param d the locale to set, not null
	 * @return previous locale.
	 * @throws PropTypeException if the language code property cannot be set as a string
	 */
	public LocaleInfo setLocale(LocaleInfo d) throws PropTypeException
	{
		if (d == null)
			throw new NullPointerException("locale is null");

		final LocaleInfo old = locale;
		locale = d;
		final String langCode = d.getLanguageCode();
		languageCode = langCode;
		setString("languageCode", langCode);
		return old;
	}

	/**
	 * Get client computer pixel ratio Device Pixel Ratio (DPR).
	 * @return DPR. 1.0 is the default. Note that in a retina display this should be about 2.
	 */
	public double getDPR()
	{
		// Zero means not read yet. Only a parsed ratio strictly between 0 and 4 is cached. For
		// example, "2.625" is stored, while "4", "0", "abc" or a missing value return 1.0 and are
		// read again on the next call.
		double pixRatio = dpr;
		if (pixRatio == 0)
		{
			pixRatio = 1.0; //default
			if (clientEnv.size()>0)
			{
				String s = clientEnv.getValue("DPR");
				if (s != null && !s.isEmpty())
				{
					try
					{
						final double f = Double.parseDouble(s);
						if (f>0 && f<4)
						{
							pixRatio = dpr = f;
							ILog.FINE(getClass(), "Client device pixel ratio = "+pixRatio);
						}
					}
					catch (Exception e) {}
				}
			}
		}
		return pixRatio;
	}
	
	/**
	 * Get client computer locale language code information.
	 * This is convenience method for getLocale().getLanguageCode()
	 * @return the language code, cached after the first lookup
	 */
	public String getLanguageCode()
	{
		// An explicit "languageCode" client value wins. Otherwise the code is taken from the
		// detected locale, which may itself have set languageCode as a side effect. Either way the
		// result is written back to the "languageCode" property.
		String languageID = this.languageCode;
		if (languageID == null && clientEnv.size()>0)
		{
			languageID = clientEnv.getValue("languageCode");
			if (languageID != null)
			{
				languageCode = languageID;
				ILog.FINE(getClass(), "Client language code = "+languageID);
			}
			else
			{
				languageCode = languageID = this.getLocale().getLanguageCode();
			}
			this.setString("languageCode", languageID);
		}
		return languageID;
	}

	/**
	 * Store an object into environment properties information cache.
	 * This is for internal use only.
	 * @param id ID to put the object with
	 * @param value cached value, any data object associated with specified key.
	 * Replaces previous value if present.
	 */
	public synchronized void setCachedValue(String id, Object value)
	{
		// The cache is created on first store. All access goes through this object's monitor.
		if (cachedValues == null)
			cachedValues = new HashMap<String,Object>();
		cachedValues.put(id, value);
	}

	/**
	 * Get previously stored cached value for some key ID.
	 * Type check is performed.
	 * If type doesn't match, null is returned.
	 * Uses synchronized internal mechanism.
	 * @param id the key ID to identify the object
	 * @param type assignment compatible type of cached value to retrieve
	 * @return cached information object or null if not found or of different type
	 */
	public synchronized <TYPE> TYPE getCachedValue(String id, Class<TYPE> type)
	{
		// A stored null and a value of another type both return null, so callers cannot tell them
		// apart from a missing key.
		if (cachedValues != null)
		{
			Object obj = cachedValues.get(id);
			if (type.isInstance(obj))
				return type.cast(obj);
		}
		return null;
	}

	/**
	 * Check if a client capability is available on the client side device.
	 * @param capability the capability to check for.
	 * @return true if the capability is supported, false otherwise.
	 */
	public boolean hasClientCapabilities(ClientCapability capability)
	{
		return capability.isSupported(this);
	}

	public Client getParsedUserAgent() throws Exception
	{
		return DeviceMatch.getParsedUserAgent(this);
	}
	
	public Detection getDeviceDetectionFromUserAgent() throws Exception
	{
		return DeviceMatch.getDeviceDetectionFromUserAgent(this);
	}

	/**
	 * Registers application client side session to the environment properties.
	 * An application doesn't need to worry about this.
	 * @param clientSession client session gyro instance
	 * @param browserController browser controller instance
	 * @return new remote session control instance
	 * @throws IllegalStateException if already registered or no controller is given.
	 */
	public IRemoteSessionControl registerSession(
		IClientSessionGyro clientSession,
		IRemoteSessionControlListener browserController)
	{
		// A session can be registered only once per instance, and a controller is required.
		if (sessionListener != null || browserController == null)
			throw new IllegalStateException("Only for the framework");

		sessionListener = browserController;
		this.clientSession = clientSession;
		
		return new EnvPropsRemoteSessionControl(this, clientSession);
	}

	private void sendSystemValue(int key)
	{
		PropCnr data = new PropCnr();
		data.setInt(Atom.SYSTEM, key);
		// Outgoing remote event IDs in this class are: 1 system value, 2 open window, 3 close
		// window, 4 credentials, 5 screen orientation, 6 status bar.
		triggerRemoteEvent(1, data);
	}
	
	/**
	 * Open window of specified url and optionally target and options
	 * @param url to be loaded in the window being open
	 * @param target optional target window identifier.
	 * @param options optional description of the window
	 * @param listener window closing listener that will be notified when/if the window is closed
	 * @return true if the request was sent, false if disposed
	 */
	final boolean openWindow(String url, String target,
		WindowOptions options, IWindowCloseListener listener)
	{
		if (isDisposed())
			return false;

		synchronized(this)
		{
			// Only a non-spawned window keeps a close listener. Each such call replaces the
			// previous listener without notifying it.
			if (options == null || !options.spawn)
				windowCloseListener = listener;
		}

		PropCnr data = new PropCnr();
		data.setString(Atom.SYSTEM, url);
		if (target != null)
			data.setString("t", target);
		if (options != null)
			data.setString("o", options.getOptions());
		triggerRemoteEvent(2, data);
		return true;
	}

	/**
	 * Close window and notify the registered window close listener.
	 * @param suppressLocal discard the local listener without notifying it.
	 * @param notifyClient signals close window request to the client platform
	 * @param byNativeUser passed to the window close listener
	 * @return true if handled, false if disposed
	 */
	private boolean closeWindow(boolean suppressLocal, boolean notifyClient, boolean byNativeUser)
	{
		if (isDisposed())
			return false;
		
		// The listener is taken and cleared under the lock, so concurrent or repeated closes
		// invoke it at most once. It is then called outside the lock, so a slow or re-entrant
		// listener does not hold this object's monitor.
		IWindowCloseListener listener;
		synchronized(this)
		{
			listener = (suppressLocal) ? null : windowCloseListener;
			windowCloseListener = null;
		}

		if (notifyClient)
			triggerRemoteEvent(3); //notify client side to close window

		if (listener != null)
		{
			try
			{
				listener.onWindowClosed(byNativeUser);
			}
			catch (Throwable e)
			{
				ILog.SEVERE(getClass(), "Failed invoking close window listener", e);
			}
		}
		
		return true;
	}

	/**
	 * Send credentials to the client.
	 * @param username username
	 * @param password user password
	 */
	private void sendCredentials(String username, String password)
	{
		PropCnr data = new PropCnr();
		data.setString("u", username);
		data.setString("p", password);
		triggerRemoteEvent(4, data);
	}
	
	@Override //from PropCnr
	public void onRemoteEvent(RemoteEvent remoteEvent)
	{
		switch (remoteEvent.getLocalID())
		{
			// The session listener is told before the window close listener. notifyClient is false
			// because the client already closed the window. Any parameters on the event mean the
			// close came from the native user.
			case 3: //client window closed
				IRemoteSessionControlListener listener = this.sessionListener;
				if (listener != null)
					listener.onRemoteBrowserWindowClosed();
				closeWindow(false, false, remoteEvent.getParameters() != null);
				break;
			case 6: //status bar tapped
				notifyStatusBarTapped();
				break;
		}
	}
	
	@Override
	public void onEventSelf(GEvent ev)
	{
		// Only changes that came from the client trigger notifications. Local writes to "W", "H"
		// or "SO" do not.
		if (ev.isRemoteInduced())
		{
			if (ev.isPropertyChange(this, "W")
			|| ev.isPropertyChange(this, "H"))
			{
				notifyScreenSizeChanged();
			}
			else
			if (ev.isPropertyChange(this, "SO"))
			{
				notifyScreenOrientationChanged();
			}
		}
	}

	private void notifyScreenSizeChanged()
	{
		// Nothing is queued and lastScreenSize is not updated while there are no listeners or no
		// client session.
		GenericListener<IScreenSizeListener> listeners = this.screenSizeListeners;
		if (listeners != null)
		{
			if (clientSession != null)
			{
				synchronized(this)
				{
					// A task is already queued and will read the newest size, so this event needs
					// no task of its own.
					if (sizeNotifyPending)
						return;
					sizeNotifyPending = true;
				}
				// Width and height usually change as two separate property events. The pending
				// flag allows only one queued task at a time, so both are handled by a single
				// worker run. That run reads the final size and notifies only if it differs from
				// the last size reported.
				clientSession.getClientWorker().post(() -> { //notify only if the size really changed
					final Size screenSize = getScreenSize();
					synchronized(this)
					{
						sizeNotifyPending = false;
					}
					if (!screenSize.equals(lastScreenSize))
					{
						lastScreenSize = screenSize;
						listeners.forEach((listener) -> {
							listener.onScreenSizeChanged(clientSession, screenSize);
						});
					}
				});
			}
		}
	}

	/**
	 * Add screen size change listener in the session.
	 * @param listener listener to add, not to be null
	 * @return true if added successfully, false if this instance already has been present in the callback chain.
	 */
	public synchronized boolean addScreenSizeListener(IScreenSizeListener listener)
	{
		if (screenSizeListeners == null)
			screenSizeListeners = new GenericListener<IScreenSizeListener>(IScreenSizeListener.class);
		return screenSizeListeners.addListener(listener);
	}

	public synchronized boolean removeScreenSizeListener(IScreenSizeListener listener)
	{
		return (screenSizeListeners != null) ? screenSizeListeners.removeListener(listener) : false;
	}
	
	/**
	 * @return width of screen of the remote client 
	 */
	public int getScreenWidth()
	{
		return getInt("W");
	}

	/**
	 * @return height of screen of the remote client 
	 */
	public int getScreenHeight()
	{
		return getInt("H");
	}

	/**
	 * Get remote client screen size.
	 * @return screen size, never null
	 */
	public Size getScreenSize()
	{
		return new Size(
				getInt("W"),
				getInt("H"));
	}

	private void notifyScreenOrientationChanged()
	{
		GenericListener<IScreenOrientationListener> listeners = this.screenOrientationListeners;
		if (listeners != null && clientSession != null)
		{
			// Listeners are notified only when the orientation differs from the last one reported.
			// The first real orientation always counts as a change.
			final ScreenOrientation orientation = getScreenOrientation();
			if (!orientation.equals(screenOrientation))
			{
				screenOrientation = orientation; //tiny chance for race condition here (unsynchronized) leading to double notification (to same listeners)
				listeners.forEach((listener) -> {
					listener.onScreenOrientationChanged(clientSession, orientation);
				});
			}
		}
	}

	/**
	 * Add screen orientation change listener in the session.
	 * @param listener listener to add, not to be null
	 * @return true if added successfully, false if this instance already has been present in the callback chain.
	 */
	public synchronized boolean addScreenOrientationListener(IScreenOrientationListener listener)
	{
		if (screenOrientationListeners == null)
			screenOrientationListeners = new GenericListener<IScreenOrientationListener>(IScreenOrientationListener.class);
		return screenOrientationListeners.addListener(listener);
	}

	public synchronized boolean removeScreenOrientationListener(IScreenOrientationListener listener)
	{
		return (screenOrientationListeners != null) ? screenOrientationListeners.removeListener(listener) : false;
	}
	
	/**
	 * @return true if screen orientation locking is supported by the remote client
	 */
	public boolean isScreenOrientationLockSupported()
	{
		// Lock support is decided on the first call from whether "SO" is present, and that answer
		// is kept for the lifetime of this instance.
		if (orientationLockState < 0)
			orientationLockState = (getString("SO") != null) ? 1 : 0;
		return (orientationLockState == 1);
	}

	/**
	 * @return current remote client device screen orientation
	 */
	public ScreenOrientation getScreenOrientation()
	{
		// A value that matches no clientOrientation string, including a missing one, yields
		// unknown.
		if (isScreenOrientationLockSupported())
		{
			final String o = getString("SO");
			if (o != null)
			{
				for (ScreenOrientation sso: ScreenOrientation.values())
				{
					if (o.equals(sso.clientOrientation))
						return sso;
				}
			}
		}
		return ScreenOrientation.unknown;
	}
	
	/**
	 * Attempt to set/lock screen orientation on the remote client,
	 * if orientation locking is supported by the client.
	 * @param orientation new orientation to set.
	 * Cannot be {@code unknown}.
	 * @return true if operation was supported.
	 * Cannot guarantee actual screen orientation change,
	 * though the request is forwarded to the client.
	 * @throws IllegalArgumentException if ScreenOrientation.unknown is specified.
	 */
	public boolean setScreenOrientation(ScreenOrientation orientation)
	{
		if (orientation == ScreenOrientation.unknown)
			throw new IllegalArgumentException("unknown orientation cannot be set");
		if (isScreenOrientationLockSupported())
		{
			// Only the portrait flag is sent. Event 5 with data means lock, and the same event
			// without data means unlock.
			PropCnr data = new PropCnr();
			data.setBool(Atom.SYSTEM, orientation.isPortrait);
			triggerRemoteEvent(5, data);
			return true;
		}
		return false;
	}

	/**
	 * Attempt to unlock screen orientation if previously was locked by calling setScreenOrientation(ScreenOrientation)
	 * @return true if operation was supported, false if orientation locking is not supported by the client.
	 */
	public boolean unlockScreenOrientation()
	{
		if (isScreenOrientationLockSupported())
		{
			triggerRemoteEvent(5); //no data/parameters means unlock operation
			return true;
		}
		return false;
	}

	/**
	 * Get device UUID value,
	 * or unknown or browser values for special device IDs
	 * @return client device UUID (never null)
	 */
	public String getDeviceUUID()
	{
		return getDeviceUUID(false);
	}

	/**
	 * Get device UUID value, optionally without unknown or browser values.
	 * @param nullIfUndefined true to skip unknown or browser values and return null instead.
	 * @return client device UUID, but maybe null based on specified condition
	 */
	public String getDeviceUUID(boolean nullIfUndefined)
	{
		// Only a real client UUID is cached. The "browser" and "unknown" placeholders are
		// recomputed on each call, so a UUID that arrives later is still picked up. Once cached,
		// the UUID is returned even when nullIfUndefined is true.
		if (deviceUUID != null)
			return deviceUUID;
		StringMapProp cEnv = getClientEnv();
		String id = cEnv.getValue("izr.uuid");
		if (id == null)
		{
			if (!nullIfUndefined)
				id = (cEnv.getValue("izr.device") != null) ? "browser" : "unknown";
		}
		else
		{
			deviceUUID = id;
		}
		return id;
	}
	
	/**
	 * Set/change properties of the client status bar.
	 * If there are no valid configuration parameters set, the call is ignored and false is returned.
	 * @param config desired status bar configuration
	 * @return true if the configuration was sent to the client, false if there was nothing to set.
	 */
	public boolean configureStatusBar(StatusBarConfig config)
	{
		final StatusBarConfig.Style style = config.getStyle();
		final int backgroundColor = config.getBackgroundColor();
		final int overlapWebView = config.getOverlaysWebView();
		final int visibility = config.getVisibility();
		// A negative number or a null style means that value is not to be changed. If nothing is
		// set, no event is sent.
		if (style == null && backgroundColor < 0 && overlapWebView < 0 && visibility < 0)
			return false;
		PropCnr data = new PropCnr(Atom.SYSTEM);
		if (style != null)
			data.setInt("s", style.ordinal());
		if (backgroundColor >= 0)
			data.setInt("b", backgroundColor);
		if (overlapWebView >= 0)
			data.setInt("o", overlapWebView);
		if (visibility >= 0)
			data.setInt("v", visibility);
		// Outgoing event 6 carries the status bar configuration. Incoming event 6 in onRemoteEvent
		// means the status bar was tapped.
		triggerRemoteEvent(6, data);
		return true;
	}

	/**
	 * Add a status bar tap listener
	 * @param listener listener instance, not null
	 * @return true if added successfully, false if already exists
	 */
	public synchronized boolean addStatusBarTapListener(IStatusBarTapListener listener)
	{
		if (statusBarTapListeners == null)
			statusBarTapListeners = new GenericListener<IStatusBarTapListener>(IStatusBarTapListener.class);
		return statusBarTapListeners.addListener(listener);
	}

	/**
	 * Remove a status bar tap listener, if previously added
	 * @param listener listener instance, not null
	 * @return true if removed successfully, false if not found
	 */
	public synchronized boolean removeStatusBarTapListener(IStatusBarTapListener listener)
	{
		return (statusBarTapListeners != null) ? statusBarTapListeners.removeListener(listener) : false;
	}
	
	private void notifyStatusBarTapped()
	{
		// Without a client session, taps are dropped, since listeners are always handed the
		// session.
		IClientSessionGyro session = getClientSessionGyro();
		GenericListener<IStatusBarTapListener> l = statusBarTapListeners;
		if (session != null && l != null)
		{
			l.forEach((listener) -> {
				listener.onStatusBarTapped(session);
			});
		}
	}
	
	@FunctionalInterface
	private static interface CapabilityCheck
	{
		public boolean isSupported(EnvProps envProps) throws Exception;
	}

}
