package com.galvedor.server.gyro;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.geo.BackgroundLocationConfiguration;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.IBackgroundLocationModeListener;
import com.galvedor.geo.ILocationListener;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionConnectionListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GeoLocation;

/**
 * The server-side implementation of background location service.
 *
 */
class AggregateLocationService implements IBackgroundLocationModeListener, ILocationListener, ILocationService,
    IClientSessionConnectionListener {
  private final AppSessionGyro appSession;
  /**
   * Both listener registries are created lazily on the first add, under this instance's lock. A
   * null registry means no listener of that kind was ever added.
   */
  private GenericListener<ILocationListener> locationListeners;
  private GenericListener<IBackgroundLocationModeListener> backgroundModeListeners;
  private BackgroundLocationConfiguration backgroundConfiguration;
  
  AggregateLocationService(AppSessionGyro appSession) {
    this.appSession = appSession;
    
    // This registration lets onClientConnection attach to sessions that connect later. Sessions
    // that are already connected are only attached when a listener is added.
    appSession.addClientConnectionListener(this);
  }
  
  @Override
  public boolean isClientSessionService() {
    //This is not specific for one client session
    return false;
  }
  
  @Override
  public GeoLocation getCurrentLocation() {
    // Return the first current location found in the client sessions
    for (ClientSessionGyro clientSession : appSession.getClientSessionGyros()) {
      // The first non-null answer wins, in the order getClientSessionGyros returns sessions. With
      // no connected session the result is null.
      GeoLocation location = clientSession.getLocationService().getCurrentLocation();
      if (location != null) {
        return location;
      }
    }
    return null;
  }

  @Override
  public boolean isBackgroundModeSupported() {
    // The capability is supported if at least one client
    // session supports it, but this can not be known if there
    // are no client session yet connected
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      if (cs.getLocationService().isBackgroundModeSupported()) {
        return true;
      }
    }
    
    return false;
  }

  @Override
  public boolean isBackgroundLocationEnabled() {
    // The capability is supported if at least one client
    // session is enabled, but this can not be known if there
    // are no client session yet connected
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      if (cs.getLocationService().isBackgroundLocationEnabled()) {
        return true;
      }
    }
    
    return false;
  }

  @Override
  public boolean showAppSettings() {
    // The settings is launched for at least one of the
    // client session and if all does not launch it will
    // return false.
    boolean launched = false;
    // There is no early return, so every session is asked to show its settings even after one has
    // succeeded.
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      if (cs.getLocationService().showAppSettings()) {
        launched = true;
      }
    }
    
    return launched;
  }

  @Override
  public int configureBackgroundLocation(BackgroundLocationConfiguration configuration) {
    // The configuration is stored before the loop, so it is kept even when no session is connected
    // and the count is 0. startBackgroundLocation and later sessions rely on it.
    backgroundConfiguration = configuration;
    int count = 0;
    // If called when client sessions exists configurate them
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      cs.getLocationService().configureBackgroundLocation(configuration);
      count++;
    }
    
    // The background configuration is now stored in this instance and
    // it is always possible to use isBackgroundLocationConfigured() 
    // and if false configureBackgroundLocation() must be called 
    // before calling startBackgroundLocation(). The configuration 
    // will be used for configuring new client session.
    
    return count;  // Number of sessions the configuration was applied to.
  }

  @Override
  public boolean isBackgroundLocationConfigured() {
    return backgroundConfiguration != null;
  }

  @Override
  public int startBackgroundLocation() {
    // The field is read once, so the null check and every session use the same configuration.
    BackgroundLocationConfiguration configuration = backgroundConfiguration;
    if (configuration == null) {
      throw new IllegalStateException("Location service is not configured yet");
    }
    int count = 0;
    // Start background location for all client sessions that are
    // currently connected
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      ILocationService lsProxy = cs.getLocationService();
      
      // Configure if missing
      if (!lsProxy.isBackgroundLocationConfigured()) {
        lsProxy.configureBackgroundLocation(configuration);
      }
      
      // Now start if configured
      try {
        lsProxy.startBackgroundLocation();
        // Only sessions whose start did not throw are counted. A failing session does not stop the
        // others from starting.
        count++;
        
      } catch (IllegalStateException ex) {
        // Not configured yet
        ILog.WARNING(getClass(), "Client session background location is not configured: " + cs.getClientSessionInfo().getConnectionID(), ex);
      }
    }
    return count;
  }

  @Override
  public int stopBackgroundLocation() {
    int count = 0;
    // Stop background location for all client sessions that are
    // currently connected
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      ILocationService lsProxy = cs.getLocationService();
      // Stop the service
      lsProxy.stopBackgroundLocation();
      // Every connected session is counted, whether or not its background location was running.
      count++;
    }
    return count;
  }

  @Override
  public DeviceLocation getLatestLocation() {
    // Return the last recorded location from the client sessions
    for (ClientSessionGyro clientSession : appSession.getClientSessionGyros()) {
      DeviceLocation location = clientSession.getLocationService().getLatestLocation();
      if (location != null) {
        return location;
      }
    }
    return null;
  }

  @Override
  public int requestLocation(ILocationListener callback) {
    if (callback == null) {
      // A null callback is rejected before any session is contacted, so nothing is partly
      // requested.
      throw new NullPointerException("callback is null");
    }

    // Invoke request for all active client sessions
    int count = 0;
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      // Start location for the client session
      cs.getLocationService().requestLocation(callback);
      count++;
    }

    return count;
  }

  @Override
  public boolean addLocationChangeListener(ILocationListener listener) {
    if (listener == null) {
      return false;
    }
    // Only the registry update is locked. The session loop below runs outside the lock.
    synchronized (this) {
      GenericListener<ILocationListener> listeners = locationListeners;
      if (listeners == null) {
        locationListeners = listeners = new GenericListener<>(ILocationListener.class);
      }

      if (!listeners.addListener(listener)) {
        return false;  // Already added
      }
    }

    // Now we need to add the listener to all client sessions to receive all events
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      // This aggregate is registered on each session, not the caller's listener, so session events
      // arrive through onLocationChanged and fan out from there. This happens on every successful
      // add.
      cs.getLocationService().addLocationChangeListener(this);
    }

    return true;
  }

  @Override
  public boolean removeLocationChangeListener(ILocationListener listener) {
    if (listener == null) {
      return false;
    }

    GenericListener<ILocationListener> listeners = locationListeners;
    if (listeners != null && listeners.removeListener(listener)) {
      // Check if we have any more to remove listeners from
      if (!listeners.hasListeners()) {
        for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
          cs.getLocationService().removeLocationChangeListener(this);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean addBackgroundModeListener(IBackgroundLocationModeListener listener) {
    if (listener == null) {
      return false;
    }
    synchronized (this) {
      GenericListener<IBackgroundLocationModeListener> listeners = backgroundModeListeners;
      if (listeners == null) {
        backgroundModeListeners = listeners = new GenericListener<>(IBackgroundLocationModeListener.class);
      }

      if (!listeners.addListener(listener)) {
        return false;  // Already added
      }
    }

    // Now we need to add the listener to all client sessions to receive all events
    for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
      // This registers the aggregate itself, in the same way as addLocationChangeListener.
      cs.getLocationService().addBackgroundModeListener(this);
    }

    return true;
  }

  @Override
  public boolean removeBackgroundModeListener(IBackgroundLocationModeListener listener) {
    if (listener == null) {
      return false;
    }

    GenericListener<IBackgroundLocationModeListener> listeners = backgroundModeListeners;
    if (listeners != null && listeners.removeListener(listener)) {
      // Check if we have any more to remove listeners from
      if (!listeners.hasListeners()) {
        for (ClientSessionGyro cs : appSession.getClientSessionGyros()) {
          cs.getLocationService().removeBackgroundModeListener(this);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public void onClientConnection(IAppSessionGyro appSession, IClientSessionGyro clientSession) {
    // Now we need to add the listener to all new client sessions to receive all events, but onlyt if events are registered
    GenericListener<ILocationListener> listeners = locationListeners;
    // A new session is attached only while someone is listening. Otherwise it stays detached until
    // the next add.
    if (listeners != null && listeners.hasListeners()) {
      clientSession.getLocationService().addLocationChangeListener(this);
    }
    GenericListener<IBackgroundLocationModeListener> modeListeners = backgroundModeListeners;
    if (modeListeners != null && modeListeners.hasListeners()) {
      clientSession.getLocationService().addBackgroundModeListener(this);
    }
  }

  @Override
  public void onClientDisposed(IAppSessionGyro appSessionGyro, IClientSessionGyro clientSession) {
    // Nothing todo
  }

  @Override
  public void onLocationChanged(IClientSessionGyro clientSession, DeviceLocation location) {
    // Forward the listener event to all listeners
    GenericListener<ILocationListener> listeners = locationListeners;
    if (listeners != null) {
      // The originating client session is passed through unchanged, so listeners can tell which
      // session reported.
      listeners.forEach(l -> l.onLocationChanged(clientSession, location));
    }
  }

  @Override
  public void onBackgroundLocationModeChanged(IClientSessionGyro clientSession, boolean active) {
    // Forward the listener event to all listeners
    GenericListener<IBackgroundLocationModeListener> listeners = backgroundModeListeners;
    if (listeners != null) {
      listeners.forEach(l -> l.onBackgroundLocationModeChanged(clientSession, active));
    }
  }

}
