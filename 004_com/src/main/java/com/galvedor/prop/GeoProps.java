package com.galvedor.prop;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.event.RemoteEvent;
import com.galvedor.geo.BackgroundLocationConfiguration;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.IBackgroundLocationModeListener;
import com.galvedor.geo.ILocationListener;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.IClientSessionGyro;

import java.util.HashMap;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geolocation properties of a client environment and the location service of its client session.
 * <p>
 * The client sets the properties {@value #SUPPORTED} (geolocation available), {@value #BACKGROUND_SUPPORTED}
 * (background location mode available) and {@value #BACKGROUND_ACTIVE} (background location running).
 * <p>
 * Remote events to the client: 1 = request a location (<code>id</code>), 2 = watch the location changes
 * (<code>on</code>), 3 = configure the background location, 4 = start and 5 = stop the background location,
 * 6 = show the application settings.<br>
 * Remote events from the client: 1 = requested location (<code>id</code>, <code>loc</code>), 2 = location
 * changed (<code>loc</code>), 4 = background mode changed (<code>active</code>). A location <code>loc</code> is
 * the JSON form of a {@link GeoLocation}.
 */
public class GeoProps extends PropCnr
{
	/** Property set by the client: geolocation is available. */
	public static final String SUPPORTED = "supported";
	/** Property set by the client: the background location mode is available. */
	public static final String BACKGROUND_SUPPORTED = "bgSupported";
	/** Property set by the client: the background location is running. */
	public static final String BACKGROUND_ACTIVE = "bgActive";

	private static final int EVENT_LOCATION = 1;
	private static final int EVENT_WATCH = 2;
	private static final int EVENT_BACKGROUND_CONFIGURE = 3;
	private static final int EVENT_BACKGROUND_START = 4;
	private static final int EVENT_BACKGROUND_STOP = 5;
	private static final int EVENT_SHOW_SETTINGS = 6;
	private static final int EVENT_BACKGROUND_MODE = 4;

	private IClientSessionGyro clientSession;
	private BiConsumer<ILocationService, DeviceLocation> locationStore;
	private ClientLocationService service;

	protected GeoProps()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public GeoProps(Atom atom)
	{
		super(atom);
	}

	/**
	 * @return If the client device supports geolocation
	 */
	public boolean isSupported()
	{
		return getBool(SUPPORTED, false);
	}

	/**
	 * Creates the location service of the client session. Each location received from the device is stored
	 * through the given store.
	 *
	 * @param session The client session
	 * @param store Called with the service and each location received, may be <code>null</code>
	 * @return The location service of the client session
	 * @throws IllegalStateException If already initialized
	 */
	public ILocationService initialize(IClientSessionGyro session, BiConsumer<ILocationService, DeviceLocation> store)
	{
		synchronized(this)
		{
			if(service!=null)
				throw new IllegalStateException("Location service already initialized");
			clientSession = session;
			locationStore = store;
			service = new ClientLocationService();
			return service;
		}
	}

	@Override
	public GeoProps clone()
	throws CloneNotSupportedException
	{
		GeoProps clone = (GeoProps) super.clone();
		clone.clientSession = null;
		clone.locationStore = null;
		clone.service = null;
		return clone;
	}

	@Override
	public void onRemoteEvent(RemoteEvent remoteEvent)
	{
		ClientLocationService locationService = service;
		if(locationService==null)
		{
			super.onRemoteEvent(remoteEvent);
			return;
		}
		PropCnr parameters = remoteEvent.getParameters();
		switch(remoteEvent.getLocalID())
		{
			case EVENT_LOCATION:
				if(parameters!=null)
					locationService.onLocation(parameters.getInt("id", 0), parameters.getString("loc"));
				break;

			case EVENT_WATCH:
				if(parameters!=null)
					locationService.onLocation(0, parameters.getString("loc"));
				break;

			case EVENT_BACKGROUND_MODE:
				locationService.onBackgroundModeChanged(parameters!=null&&parameters.getBool("active", false));
				break;

			default:
				super.onRemoteEvent(remoteEvent);
		}
	}

	/**
	 * The location service of the client session, talking to the device through remote events.
	 */
	private final class ClientLocationService implements ILocationService
	{
		private final HashMap<Integer, ILocationListener> requests = new HashMap<>();
		private final GenericListener<ILocationListener> locationListeners = new GenericListener<>(ILocationListener.class);
		private final GenericListener<IBackgroundLocationModeListener> modeListeners = new GenericListener<>(IBackgroundLocationModeListener.class);
		private int lastRequestID;
		private volatile DeviceLocation latestLocation;
		private volatile BackgroundLocationConfiguration backgroundConfiguration;

		@Override
		public boolean isClientSessionService()
		{
			return true;
		}

		@Override
		public GeoLocation getCurrentLocation()
		{
			DeviceLocation location = latestLocation;
			return (location!=null) ? location.getLocation() : null;
		}

		@Override
		public DeviceLocation getLatestLocation()
		{
			return latestLocation;
		}

		@Override
		public int requestLocation(ILocationListener callback)
		{
			if(callback==null)
				throw new NullPointerException("callback is null");
			if(!isSupported())
				return 0;

			int id;
			synchronized(this)
			{
				id = ++lastRequestID;
				requests.put(Integer.valueOf(id), callback);
			}
			PropCnr data = new PropCnr();
			data.setInt("id", id);
			triggerRemoteEvent(EVENT_LOCATION, data);
			return 1;
		}

		@Override
		public boolean addLocationChangeListener(ILocationListener listener)
		{
			if(listener==null)
				return false;
			boolean first;
			synchronized(this)
			{
				first = !locationListeners.hasListeners();
				if(!locationListeners.addListener(listener))
					return false;
			}
			if(first)
				sendWatch(true);
			return true;
		}

		@Override
		public boolean removeLocationChangeListener(ILocationListener listener)
		{
			synchronized(this)
			{
				if(listener==null||!locationListeners.removeListener(listener))
					return false;
				if(locationListeners.hasListeners())
					return true;
			}
			sendWatch(false);
			return true;
		}

		private void sendWatch(boolean on)
		{
			PropCnr data = new PropCnr();
			data.setBool("on", on);
			triggerRemoteEvent(EVENT_WATCH, data);
		}

		@Override
		public boolean isBackgroundModeSupported()
		{
			return getBool(BACKGROUND_SUPPORTED, false);
		}

		@Override
		public boolean isBackgroundLocationEnabled()
		{
			return getBool(BACKGROUND_ACTIVE, false);
		}

		@Override
		public boolean isBackgroundLocationConfigured()
		{
			return backgroundConfiguration!=null;
		}

		@Override
		public int configureBackgroundLocation(BackgroundLocationConfiguration configuration)
		{
			if(configuration==null)
				throw new NullPointerException("configuration is null");
			backgroundConfiguration = configuration;
			if(!isBackgroundModeSupported())
				return 0;
			triggerRemoteEvent(EVENT_BACKGROUND_CONFIGURE);
			return 1;
		}

		@Override
		public int startBackgroundLocation()
		{
			if(backgroundConfiguration==null)
				throw new IllegalStateException("Location service is not configured yet");
			if(!isBackgroundModeSupported())
				return 0;
			triggerRemoteEvent(EVENT_BACKGROUND_START);
			return 1;
		}

		@Override
		public int stopBackgroundLocation()
		{
			if(!isBackgroundModeSupported())
				return 0;
			triggerRemoteEvent(EVENT_BACKGROUND_STOP);
			return 1;
		}

		@Override
		public boolean addBackgroundModeListener(IBackgroundLocationModeListener listener)
		{
			return listener!=null&&modeListeners.addListener(listener);
		}

		@Override
		public boolean removeBackgroundModeListener(IBackgroundLocationModeListener listener)
		{
			return listener!=null&&modeListeners.removeListener(listener);
		}

		@Override
		public boolean showAppSettings()
		{
			if(isDisposed())
				return false;
			triggerRemoteEvent(EVENT_SHOW_SETTINGS);
			return true;
		}

		/**
		 * A location received from the device.
		 *
		 * @param requestID The ID of the request, 0 for a location change
		 * @param json The JSON form of the location
		 */
		private void onLocation(int requestID, String json)
		{
			ILocationListener callback;
			synchronized(this)
			{
				callback = (requestID!=0) ? requests.remove(Integer.valueOf(requestID)) : null;
			}
			if(json==null)
				return;

			GeoLocation location;
			try
			{
				location = GeoLocation.of(new JSONObject(json));
			}
			catch(JSONException exception)
			{
				ILog.SEVERE(GeoProps.class, "Invalid location received from the client: "+json, exception);
				return;
			}
			EnvProps env = (getParent() instanceof EnvProps envProps) ? envProps : getEnvironment();
			DeviceLocation deviceLocation = new DeviceLocation( (env!=null) ? env.getDeviceUUID() : null, location);
			if(location.isAvailable)
				latestLocation = deviceLocation;

			IClientSessionGyro session = clientSession;
			if(callback!=null)
				notify(callback, session, deviceLocation);
			if(requestID==0)
				locationListeners.forEach(listener -> notify(listener, session, deviceLocation));

			BiConsumer<ILocationService, DeviceLocation> store = locationStore;
			if(store!=null&&location.isAvailable)
			{
				try
				{
					store.accept(this, deviceLocation);
				}
				catch(Throwable throwable)
				{
					ILog.SEVERE(GeoProps.class, "Failed storing location "+deviceLocation, throwable);
				}
			}
		}

		private void notify(ILocationListener listener, IClientSessionGyro session, DeviceLocation location)
		{
			try
			{
				listener.onLocationChanged(session, location);
			}
			catch(Throwable throwable)
			{
				ILog.SEVERE(GeoProps.class, "Location listener failed", throwable);
			}
		}

		private void onBackgroundModeChanged(boolean active)
		{
			IClientSessionGyro session = clientSession;
			modeListeners.forEach(listener -> {
				try
				{
					listener.onBackgroundLocationModeChanged(session, active);
				}
				catch(Throwable throwable)
				{
					ILog.SEVERE(GeoProps.class, "Background location mode listener failed", throwable);
				}
			});
		}
	}
}
