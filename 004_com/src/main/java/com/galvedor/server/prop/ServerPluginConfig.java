package com.galvedor.server.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;

import java.util.ArrayList;

/**
 * Holds the application setup children of one plugin and forwards lifecycle notifications to them
 * in child order.
 */
public class ServerPluginConfig extends PropCnr {
	
	public ServerPluginConfig() {
	}
	
	public ServerPluginConfig(Atom a) {
		super(a);
	}
	
	public String getDescription() {
		return getString(Atom.DESCR);
	}

	@Override
	public ServerPluginConfig clone() {
		try {
			ServerPluginConfig cnr = (ServerPluginConfig) super.clone();
			cnr.applicationSetupCache = null;
			return cnr;
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	private IServerApplicationSetupPropCnr[] applicationSetupCache;
	
	public IServerApplicationSetupPropCnr[] getServerApplicationSetup() {
		// Collects the children that implement IServerApplicationSetupPropCnr. The cache is reset
		// only by clone.
		if (applicationSetupCache == null) {
			ArrayList<IServerApplicationSetupPropCnr> list = new ArrayList<>();
			for (GProp<?> prop : getProps()) {
				if (prop instanceof IServerApplicationSetupPropCnr) {
					list.add((IServerApplicationSetupPropCnr) prop);
				}
			}
			applicationSetupCache = list.toArray(new IServerApplicationSetupPropCnr[list.size()]);
		}
		return applicationSetupCache;
	}

	/**
	 * On application load: notifies all plugins of an application
	 * 
	 * @param appFactory The application factory to load
	 */
	void notifyApplicationLoad(AppFactory appFactory) throws ServerApplicationSetupException {
		IServerApplicationSetupPropCnr[] setup = getServerApplicationSetup();
		for (IServerApplicationSetupPropCnr plugin : setup) {
			try {
				plugin.onApplicationLoad(appFactory);
			} catch (ServerApplicationSetupException e) {
				throw e;
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed plug-in " + getPropName() + " onApplicationLoad", e);
			}
		}
	}

	/**
	 * On application unload of plugins for an application
	 * 
	 * @param appFactory The application to unload
	 */
	void notifyApplicationUnload(AppFactory appFactory) {
		IServerApplicationSetupPropCnr[] setup = getServerApplicationSetup();
		for (IServerApplicationSetupPropCnr plugin : setup) {
			try {
				plugin.onApplicationUnload(appFactory);
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed plug-in " + getPropName() + " onApplicationUnload", e);
			}
		}
	}
	
	/**
	 * On application session start: notifies all plugins
	 * 
	 * @param appGyro The host application session gyro for this session
	 */
	void notifySessionStarted(AppSessionGyro appGyro) {
		IServerApplicationSetupPropCnr[] setup = getServerApplicationSetup();
		for (IServerApplicationSetupPropCnr plugin : setup) {
			try {
				plugin.onApplicationSessionStarted(appGyro);
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed plug-in " + getPropName() + " onApplicationSessionStarted", e);
			}
		}
	}
	
	/**
	 * On application session stop: notifies all plugins
	 * 
	 * @param appGyro The host application session gyro
	 */
	void notifySessionStopped(AppSessionGyro appGyro) {
		IServerApplicationSetupPropCnr[] setup = getServerApplicationSetup();
		for (IServerApplicationSetupPropCnr plugin : setup) {
			try {
				plugin.onApplicationSessionStopped(appGyro);
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed plug-in " + getPropName() + " onApplicationSessionStopped", e);
			}
		}
	}

	/**
	 * On application session end point reached: notifies all plugins
	 * 
	 * @param endPoint The end point property container
	 * @param appGyro The application gyro
	 */
	void notifyEndPoint(EndPointPropCnr endPoint, AppSessionGyro appGyro) {
		IServerApplicationSetupPropCnr[] setup = getServerApplicationSetup();
		for (IServerApplicationSetupPropCnr plugin : setup) {
			// With no try block here, a plugin exception propagates and the remaining plugins are
			// skipped.
			plugin.onAppSessionEndPoint(endPoint, appGyro);
		}
	}
}
