package com.galvedor.server.prop;

import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;

/**
 * A server plug-in configuration property container notified of the applications and their sessions, as a child of
 * a {@link ServerPluginConfig}.
 */
public interface IServerApplicationSetupPropCnr {

	/**
	 * Called when an application is loaded.
	 *
	 * @param appFactory the application
	 * @throws ServerApplicationSetupException when the application must not be loaded
	 */
	public void onApplicationLoad(AppFactory appFactory) throws ServerApplicationSetupException;

	/**
	 * Called when an application is unloaded.
	 *
	 * @param appFactory the application
	 */
	public void onApplicationUnload(AppFactory appFactory);

	/**
	 * Called when an application session starts.
	 *
	 * @param appGyro the application session
	 */
	public void onApplicationSessionStarted(AppSessionGyro appGyro);

	/**
	 * Called when an application session stops.
	 *
	 * @param appGyro the application session
	 */
	public void onApplicationSessionStopped(AppSessionGyro appGyro);

	/**
	 * Called when an end point of an application session is shown in the server monitor.
	 *
	 * @param endPoint the end point properties
	 * @param appGyro the application session
	 */
	public void onAppSessionEndPoint(EndPointPropCnr endPoint, AppSessionGyro appGyro);
}
