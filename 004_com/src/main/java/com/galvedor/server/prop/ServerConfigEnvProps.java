package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Server configuration environment: parallel session and client limits, application timeout,
 * custom settings, plugin configs, allowed domains and TLS requirement.
 */
public class ServerConfigEnvProps extends PropCnr {
	
	public static final String ALLOW_PARALLEL_SESSIONS = "allowParallelSessions";
	public static final String MAX_CLIENTS_PER_APP_SESSION = "maxClientsPerAppSession";
	public static final String APP_TIMEOUT = "appTimeout";
	public static final String CUSTOM_APP_SETTINGS = "customApp";
	public static final String ALLOWED_DOMAINS = "allowedDomains";
	public static final String REQUIRE_TLS = "requireTLS";

	public ServerConfigEnvProps() {
	}
	
	public ServerConfigEnvProps(Atom a) {
		super(a);
	}
	
	@Override
	public ServerConfigEnvProps clone() {
		try {
			ServerConfigEnvProps cnr = (ServerConfigEnvProps) super.clone();
			cnr.pluginConfigsCache = null;
			cnr.allowedDomainsCache = null;
			// -1 marks the TLS flag as not yet computed.
			cnr.tlsRequiredCache = -1;
			return cnr;
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	@Override
	protected void onPropInvalidateCache() {
		allowedDomainsCache = null;
		tlsRequiredCache = -1;
	}
	
	public String getDescription() {
		return getString(Atom.DESCR);
	}
	
	private ServerPluginConfig[] pluginConfigsCache;

	public ServerPluginConfig[] getPluginConfigs() {
		// Built on the first call and kept afterwards.
		if (pluginConfigsCache == null) {
			pluginConfigsCache = getProps(ServerPluginConfig.class);
		}
		return pluginConfigsCache;
	}

	public IServerApplicationSetupPropCnr[] getServerApplicationSetup(String propName) {
		for (ServerPluginConfig cnr : getPluginConfigs()) {
			if (cnr.getPropName().equals(propName)) {
				return cnr.getServerApplicationSetup();
			}
		}
		// null when no plugin config has that property name.
		return null;
	}
	
	/**
	 * @return The flag indicating that a user can enter the same application code multiple times in parallel
	 */
	public boolean isUserParallelSessionsAllowed() {
		return getBool(ALLOW_PARALLEL_SESSIONS, true);
	}

	/**
	 * @return The maximum number of clients that can share a same application context
	 */
	public int getMaxClientsPerAppSession() {
		// Negative values are clamped to 0, which is also the default.
		return Math.max(0, getInt(MAX_CLIENTS_PER_APP_SESSION, 0));
	}

	/**
	 * @return The application timeout in milliseconds, at least -1
	 */
	public long getAppTimeout() {
		// The default 3600000 ms is one hour. Any value below -1 becomes -1.
		return Math.max(-1L, getLong(APP_TIMEOUT, 3600000L));
	}
	
	/**
	 * @param key The unique key of the value to get
	 * @return The custom application value associated to <code>key</code>, or <code>null</code> if none
	 */
	public String getCustomAppValue(String key) {
		StringMapProp mapProp = getProp(CUSTOM_APP_SETTINGS, StringMapProp.class);
		return mapProp != null ? mapProp.getValue(key) : null;
	}

	/**
	 * On application load: notifies all plugins
	 * @param appFactory The application factory used to create new application instances in each session
	 * @throws ServerApplicationSetupException If load of plugin fails
	 */
	void loadApplication(AppFactory appFactory) throws ServerApplicationSetupException {
		// A ServerApplicationSetupException from any plugin stops the loop, so later plugins are
		// not notified of the load.
		for (ServerPluginConfig plugin : getPluginConfigs()) {
			plugin.notifyApplicationLoad(appFactory);
		}
	}

	/**
	 * On application unload: notifies all plugins
	 * @param appFactory The application to unload
	 */
	void unloadApplication(AppFactory appFactory) {
		for (ServerPluginConfig plugin : getPluginConfigs()) {
			plugin.notifyApplicationUnload(appFactory);
		}
	}

	/**
	 * On application session starts
	 * @param appGyro The host application session gyro for this session
	 */
	void startSession(AppSessionGyro appGyro) {
		for (ServerPluginConfig plugin : getPluginConfigs()) {
			plugin.notifySessionStarted(appGyro);
		}
	}

	/**
	 * On application session stops
	 * @param appGyro The host application session gyro
	 */
	void stopSession(AppSessionGyro appGyro) {
		for (ServerPluginConfig plugin : getPluginConfigs()) {
			plugin.notifySessionStopped(appGyro);
		}
	}

	/**
	 * On application session end point reached: notifies all plugins
	 * @param endPointPropCnr The end point property container
	 * @param appGyro The application gyro
	 */
	public void onAppSessionEndPoint(EndPointPropCnr endPointPropCnr, AppSessionGyro appGyro) {
		// notifyEndPoint does not catch plugin exceptions, so one failure propagates and skips the
		// remaining plugins.
		for (ServerPluginConfig plugin : getPluginConfigs()) {
			plugin.notifyEndPoint(endPointPropCnr, appGyro);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Security: Allowed domains
	/////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return The allowed domains for host verification (trimmed, lower case) or <code>null</code> if all domains are allowed
	 */
	public String getAllowedDomains() {
		String domains = getString(ALLOWED_DOMAINS);
		return domains != null ? domains.trim().toLowerCase() : null;
	}
	
	/**
	 * @return The set of allowed domains
	 */
	public Set<String> getAllowedDomainSet() {
		// Keeps insertion order, drops empty entries and stores duplicates once. A null property
		// gives an empty set.
		LinkedHashSet<String> allowedDomains = new LinkedHashSet<>();
		String domains = getAllowedDomains();
		if (domains != null) {
			StringTokenizer st = new StringTokenizer(domains, ",");
			while (st.hasMoreTokens()) {
				String domain = st.nextToken().trim();
				if (!domain.isEmpty()) {
					allowedDomains.add(domain);
				}
			}
		}
		return allowedDomains;
	}

	private AllowedDomains allowedDomainsCache;
	// -1: not initialized, 0: false, 1: true
	private int tlsRequiredCache = -1;

	/**
	 * Built once under the instance lock. Invalidation sets it to null so the next call rebuilds
	 * it from the current property.
	 */
	private AllowedDomains getAllowedDomainsFilter() {
		AllowedDomains allowedDomains = allowedDomainsCache;
		if (allowedDomains == null) {
			synchronized (this) {
				if (allowedDomainsCache == null) {
					allowedDomainsCache = new AllowedDomains(getAllowedDomains());
				}
				allowedDomains = allowedDomainsCache;
			}
		}
		return allowedDomains;
	}

	/**
	 * @return <code>true</code> if the HTTP server requires the use of TLS, <code>false</code> if both insecure HTTP and secure HTTPS can be used
	 */
	public boolean isTLSRequired() {
		int v = tlsRequiredCache;
		if (v < 0) {
			// Concurrent first calls may both compute the flag, but they store the same value.
			v = tlsRequiredCache = getBool(REQUIRE_TLS) ? 1 : 0;
		}
		return v == 1;
	}

	/**
	 * @param requestHost The request host string (IPv4 IP, IPv6 IP in brackets, or domain name)
	 * @param isHTTPS <code>true</code> if HTTPS, <code>false</code> if HTTP
	 * @return <code>true</code> if the requested IP, or domain name is allowed, according to server configuration, and given the security protocol (HTTP or HTTPS)
	 */
	public boolean isDomainAccessAllowed(String requestHost, boolean isHTTPS) {
		// The TLS check comes first, so plain HTTP is refused whatever the domain list says.
		if (isTLSRequired() && !isHTTPS) {
			return false;
		}
		AllowedDomains domains = getAllowedDomainsFilter();
		// IP hosts are compared as literal strings, IPv6 brackets included.
		return domains.isDomainAllowed(requestHost);
	}
}
