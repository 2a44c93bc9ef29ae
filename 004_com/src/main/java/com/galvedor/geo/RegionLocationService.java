package com.galvedor.geo;

import com.galvedor.HostNameOrAddress;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Abstract class supporting asynchronous (background) IP address geo location resolving.
 * <p>A provider implements {@code request(String)} (and optionally {@code isAvailable()})
 * and registers itself with {@code RegionLocationService.initialize(provider)}.</p>
 */
public abstract class RegionLocationService {

	/**
	 * Encoding for parsing the server's response(s).
	 */
	public static final Charset ENCODING = StandardCharsets.UTF_8;

	/**
	 * CharSet name for setting "Accept-Charset" request parameter.
	 */
	public static final String ENCODING_NAME = ENCODING.name();

	/**
	 * Instantiated GeoLoc Service providers.
	 */
	private static final LinkedHashMap<String, RegionLocationService> providers = new LinkedHashMap<>();

	/**
	 * Global cache for recently requested geo-location information.
	 */
	private static final LinkedHashMap<String, RegionLocation> globalCache = new LinkedHashMap<>();

	/**
	 * Default global geo-location cache size, this can be updated.
	 */
	private static int globalCacheSize = 20000;

	/**
	 * Name of the default Service Provider.
	 */
	private static String defaultName;

	/**
	 * Sets the global cache size.
	 *
	 * @param size Minimum global cache size must be >= 100
	 *
	 * @throws IllegalArgumentException Method argument if too small
	 */
	public static void setGlobalCacheSize(final int size) {
		if (size < 100) {
			throw new IllegalArgumentException("size is smaller than 100");
		}

		// The new limit and the trim happen under the cache lock. LinkedHashMap iterates in
		// insertion order, so the oldest entries go first; for example, 25000 entries with a size
		// of 20000 drops the 5000 oldest.
		synchronized (RegionLocationService.globalCache) {
			RegionLocationService.globalCacheSize = size;
			if (RegionLocationService.globalCache.size() > size) {
				Iterator<String> iter = RegionLocationService.globalCache.keySet().iterator();
				while ((RegionLocationService.globalCache.size() > size) && iter.hasNext()) {
					iter.next();
					iter.remove();
				}
			}
		}		
	}

	/**
	 * Initializes a specific RegionLocationService provider implementation.
	 * Returns immediately if the provider is not available.
	 *
	 * @param provider The RegionLocationService provider implementation.
	 *
	 * @throws NullPointerException Method argument is {@code null}
	 * @throws IllegalStateException The provider's name is not unique
	 */
	public static void initialize(RegionLocationService provider) {
		Objects.requireNonNull(provider);

		// An unavailable provider is skipped silently: it is not registered and does not become
		// the default.
		if (provider.isAvailable()) {
			synchronized (RegionLocationService.providers) {
				String name = provider.getName();
				// The first provider registered since startup or the last shutdown becomes the
				// default.
				if (RegionLocationService.defaultName == null) {
					RegionLocationService.defaultName = name;
				}
				
				if (RegionLocationService.providers.containsKey(name)) {
					throw new IllegalStateException("RegionLocationService " + name
							+ " is already initialized");
				} else {
					RegionLocationService.providers.put(name, provider);
				}
			}
		}
	}

	/**
	 * Shutdown all the RegionLocationService providers.
	 */
	public static void shutdown() {
		
		if (!RunMode.isAnyServerRunMode()) {
			// Not running in server
			throw new IllegalStateException("Not called from the server");
		} else {
			Class<?> clazz = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();

			while(! clazz.getName().equals("com.galvedor.server.ServerShell")) {
				// Spins unless the caller is com.galvedor.server.ServerShell.
			}
		}
		
		// Stop all instantiated providers
		RegionLocationService[] instantiated;
		// Providers are snapshotted and the registry cleared under the lock, then disposed outside
		// it. Catching Throwable per provider lets the others still be disposed when one fails.
		synchronized (RegionLocationService.providers) {
			instantiated = RegionLocationService.providers.values().toArray(
					new RegionLocationService[RegionLocationService.providers.size()]);
			RegionLocationService.providers.clear();
			RegionLocationService.defaultName = null;
		}
		for(RegionLocationService iter: instantiated) {
			// Dispose/Destroy
			try {
				iter.dispose();
			} catch (Throwable th) {
				ILog.SEVERE(iter.getClass(), "Provider failed dispose", th);
			}
		}
	}

	/**
	 * Returns an array of RegionLocationService provider's names, as returned by
	 * each provider's getName() method.
	 *
	 * @return Array of RegionLocationService provider's names
	 */
	public static String[] getNames() {
		synchronized (RegionLocationService.providers) {
			return RegionLocationService.providers.keySet().toArray(
					new String[RegionLocationService.providers.size()]);
		}
	}

	/**
	 * Returns the name of the default service backend. The default service
	 * backend is the first provider that was initialized.
	 *
	 * @return The name of the default service backend.
	 */
	public static String getDefaultName() {
		synchronized (RegionLocationService.providers) {
			return RegionLocationService.defaultName;
		}
	}

	/**
	 * Returns a RegionLocationService for the specified RegionLocationService provider name.<br>
	 * 
	 * @param name Name of the RegionLocationService provider or null for the 
	 * RegionLocationService default provider.
	 * 
	 * @return instance of the RegionLocationService provider
	 * 
	 * @throws IllegalStateException Argument name is null and no default provider is available.
	 * @throws IllegalArgumentException No provider is found for the name.
	 */
	public static RegionLocationService getInstance(String name) {

		synchronized (RegionLocationService.providers) {
			// A null name selects the default provider.
			if (name == null) {
				name = RegionLocationService.defaultName;
				if (name == null) {
					throw new IllegalStateException("Default service is not available");
				}
			}
			RegionLocationService provider = RegionLocationService.providers.get(name);
			if (provider == null) {
				throw new IllegalArgumentException("Service \"" + name + "\" is not found");
			} else {
				return provider;
			}
		}
	}
	
	/**
	 * Local cache size limit. 
	 */
	private int localCacheSize;
	
	/** 
	 * Local cache, null when the local cache size is zero.
	 */
	private LinkedHashMap<String, RegionLocation> localCache;

	/**
	 * Name of the instantiated service provider.
	 */
	private final String serviceName;

	/**
	 * Default timeout value in milliseconds.
	 */
	private final long timeout;

	/**
	 * Determine whether or not to read the globalCache.
	 */
	private boolean readsGlobalCache;
	
	/**
	 * Determine whether or not to update the globalCache.
	 */
	private boolean storesGlobalCache;

	/**
	 * Pending asynchronous request(s).
	 */
	private final LinkedHashMap<String, RegionLocationRequests> pendingRequests = new LinkedHashMap<>();

	/**
	 * Running request thread(s), one for each pending request.
	 */
	private final ArrayList<Thread> requestThreads = new ArrayList<>();

	/**
	 * Constructs a service instance.
	 *
	 * @param name The service name.
	 * @param timeout Default response timeout in milliseconds.
	 * 
	 * @throws NullPointerException Method argument is {@code null}.
	 * @throws IllegalArgumentException Method argument {@code timeout} is less than 5000 milliseconds.
	 */
	protected RegionLocationService(String name, long timeout) {
		this.serviceName = Objects.requireNonNull(name);
		// The same value is also used as the read timeout in parse and passed to every
		// HostNameRegionLocation.
		if (timeout < 5000) {
			throw new IllegalArgumentException("Default timeout value is too low: minimum 5000ms");
		}
		
		this.timeout = timeout;
	}
	
	/**
	 * Configures the caching of this service.
	 * 
	 * @param localCacheSize Local cache size, 0 for no local cache.
	 * @param readsGlobalCache Whether the global cache is read.
	 * @param storesGlobalCache Whether results are stored in the global cache.
	 * 
	 * @throws IllegalArgumentException {@code localCacheSize} is negative.
	 */
	public final void configure(final int localCacheSize, final boolean readsGlobalCache, 
			final boolean storesGlobalCache) {
		
		if (localCacheSize < 0) {
			throw new IllegalArgumentException("localCacheSize is negative: " + localCacheSize);
		}
		
		this.localCacheSize = localCacheSize;
		this.readsGlobalCache = readsGlobalCache;
		this.storesGlobalCache = storesGlobalCache;
		
		if (localCacheSize > 0) {
			this.localCache = new LinkedHashMap<>();
		}
	}
	
	/**
	 * Returns {@code true} if the RegionLocationService provider is available. 
	 *
	 * @return {@code true} if the RegionLocationService provider is available.
	 */
	protected boolean isAvailable() {
		return true;
	}
	
	/**
	 * Returns the service provider's name.
	 *
	 * @return The service provider's name.
	 */
	public final String getName() {
		return this.serviceName;
	}

	/**
	 * Creates a region location object for the IP address.
	 * 
	 * @param address The InetAddress.
	 *
	 * @return The region location.
	 */
	public final HostNameRegionLocation createRegionLocation(InetAddress address) {
		return this.resolve(new HostNameRegionLocation(
				address, this.timeout));
	}

	/**
	 * Creates a region location object for the IP address.
	 * 
	 * @param address Host name or address string.
	 *
	 * @return The region location.
	 *
	 * @throws UnknownHostException Invalid Host Name address.
	 */
	public final HostNameRegionLocation createRegionLocation(String address)
			throws UnknownHostException {
		return this.resolve(new HostNameRegionLocation(
				address, this.timeout));
	}

	/**
	 * Creates a region location object for the IP address.
	 *
	 * @param address The host name or address.
	 *
	 * @return The region location.
	 */
	public final HostNameRegionLocation createRegionLocation(HostNameOrAddress address) {
		return this.resolve(new HostNameRegionLocation(
				address, this.timeout));
	}

	/**
	 * Resolve the an IP address. Uses a cached RegionLocation or a pending request
	 * for the address if present, else adds to the pendingRequests queue and initiates
	 * a request thread.
	 *
	 * @param location The region location information
	 */
	private HostNameRegionLocation resolve(HostNameRegionLocation location) {

		String address = location.getAddress().getHostAddress();
		RegionLocation info = null;
		RegionLocationRequests requests = null;

		synchronized (this.pendingRequests) {
			// disposed is written while this lock is held, so no new request is queued once
			// dispose has run.
			if (RegionLocationService.this.disposed) {
				// Service is disposed of
				location.setRegionLocation(new RegionLocation(address, this.serviceName + " is disposed of"));
				return location;
			}
			
			// Lock order here is pendingRequests, then globalCache, then localCache.
			// publishLocation takes them in the same order.
			if (this.readsGlobalCache) {
				synchronized (RegionLocationService.globalCache) {
					info = RegionLocationService.globalCache.get(address);
				}
			}
			
			if ((info == null) && (this.localCache != null)) {
				synchronized(this.localCache) {
					info = this.localCache.get(address);
				}
			}

			if (info != null) {
				// Use the RegionLocation from a cache.
				location.setRegionLocation(info);
				return location;
			}
			
			// Check pending queue
			RegionLocationRequests pending = this.pendingRequests.get(address);
			// The entry can still be present after its result is set, because publishLocation
			// calls setInfo before removing it. In that case addRequestor returns the result
			// directly.
			if (pending != null) {
				info = pending.addRequestor(location);
				if (info != null) {
					// info is valid
					location.setRegionLocation(info);
				}
				return location;
			}
			
			// Add new pending request then start the request
			requests = new RegionLocationRequests(address, location);
			this.pendingRequests.put(address, requests);
		}
		
		// Start the request in a new thread
		this.startRequest(requests);
		return location;
	}

	/**
	 * Start processing a Region Location request.
	 *
	 * @param requests RegionLocationRequests entry on the pending queue.
	 */
	private void startRequest(RegionLocationRequests requests) {
		
		synchronized (this.requestThreads) {
			// This check shares the requestThreads lock with dispose, so a thread is never added
			// after dispose has taken its snapshot to interrupt. When disposed, the request is
			// answered at once and no thread is started.
			if (RegionLocationService.this.disposed) {
				// Service is disposed of
				this.publishLocation(requests, new RegionLocation(requests.address, this.serviceName + " is disposed of"));
			} else {
				// Start a new request thread
				Thread requestThread = VirtualThreads.getVirtualThreads().startThread(() -> this.performRequest(requests), this.serviceName + "-request");
				this.requestThreads.add(requestThread);
			}
		}
	}	

	/**
	 * RegionLocationService.performRequest() runs in its own thread. Performs the request using the 
	 * request method and then publishes the result using RegionLocationService.publishLocation().
	 * 
	 * @param requests The requests
	 */
	private void performRequest(RegionLocationRequests requests) {

		// issue request to interface
		String address = requests.address;
		RegionLocation location = null;
		try {
			// Make the request
			location = this.request(address);
		} catch (IOException | JSONException e) {
			ILog.WARNING(this.getClass(), "RegionLocationService " + RegionLocationService.this.serviceName + " request failed for IP address " + address, e);
			location = new RegionLocation(address, RegionLocationService.this.serviceName + " failed: " + e);
		} catch (Throwable th) {
			// No retries, anything out of the ordinary indicates a failed location
			ILog.SEVERE(this.getClass(), "RegionLocationService " + RegionLocationService.this.serviceName + " request failed for IP address " + address, th);
			location = new RegionLocation(address, RegionLocationService.this.serviceName + " failed: " + th);
		} finally {
			// Every request is published exactly once, even when request returns null or throws,
			// so the waiting requestors and the pending entry are always released.
			this.publishLocation(requests, 
					(location != null) ? location : new RegionLocation(address,
							RegionLocationService.this.serviceName + " failed"));
			
			synchronized(this.requestThreads) {
				// The finished thread drops itself from the list so dispose only interrupts
				// threads still running.
				this.requestThreads.remove(Thread.currentThread());
			}
		}
	}

	/**
	 * Actually make the request (url) to the service.
	 *
	 * @param address IP address string i.e., "203.0.113.20"
	 *
	 * @return A location region if successfully parsed.
	 *
	 * @throws InterruptedException Request was externally canceled.
	 * @throws IOException I/O related failure.
	 * @throws InterruptedIOException I/O related failure.
	 */
	protected abstract RegionLocation request(String address) throws IOException,
			InterruptedIOException, InterruptedException;
	
	/**
	 * Parses a HttpURLConnection response from the service backend into JSON.
	 *
	 * @param connection HttpURLConnection Response.
	 *
	 * @return A JSON return objected parsed from the input stream
	 *
	 * @throws IOException I/O related failure.
	 */
	protected final JSONObject parse(URLConnection connection) throws IOException {
		// A non-HTTP connection fails here with ClassCastException.
		HttpURLConnection c = (HttpURLConnection) connection;
		c.setRequestProperty("Accept-Charset", RegionLocationService.ENCODING_NAME);
		c.setRequestProperty(this.serviceName, RegionLocationService.defaultName);
		c.setReadTimeout((int) this.timeout);

		int responseCode = c.getResponseCode();
		switch (responseCode) {
		// The body is read in 4096-char chunks. flip exposes what was just read and clear readies
		// the buffer for the next read.
		case HttpURLConnection.HTTP_OK: // 200
			// OK
			String json = null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					c.getInputStream(), RegionLocationService.ENCODING));) {
				CharBuffer buffer = CharBuffer.allocate(4096);
				StringBuilder builder = new StringBuilder();
				while (reader.read(buffer) >= 0) {
					buffer.flip();
					builder.append(buffer.toString());
					buffer.clear();
				}

				// A byte order mark (U+FEFF) is stripped so the JSON tokener does not see it as a
				// stray leading character.
				json = builder.toString().replaceAll("\uFEFF", "");
				return new JSONObject(new JSONTokener(json));
			} catch (JSONException ex) {
				// A parse failure is logged with the raw text and rethrown as IOException, which
				// performRequest turns into a failed RegionLocation.
				String msg = "Failed parsing JSON: " + ex.getMessage();
				ILog.SEVERE(this.getClass(), msg, "String =\n" + json);
				throw new IOException(msg);
			}
		case HttpURLConnection.HTTP_MOVED_PERM: // 301
		case HttpURLConnection.HTTP_MOVED_TEMP: // 302
		case HttpURLConnection.HTTP_SEE_OTHER: // 303
		case 307: // HTTP_TEMP_REDIRECT
		case 308: // HTTP_PERM_REDIRECT (RFC 7538)
			String redirect = c.getHeaderField("location");
			// A redirect with no location header falls through to the generic failure below. With
			// a header, the target is included in the message.
			if (redirect == null) {
				break; // Just continue throwing IOException below.
			} else {
				throw new IOException("Request failed: " + responseCode + " "
					+ c.getResponseMessage() + " --> " + redirect);
			}
		case HttpURLConnection.HTTP_USE_PROXY: // 305
			throw new IOException("Request failed - USE PROXY: " + responseCode + " "
					+ c.getResponseMessage());
		}

		throw new IOException("Request failed: " + responseCode + " " + c.getResponseMessage());
	}

	/**
	 * Commit a locationInfo object to the global and/or local cache(s). 
	 *
	 * @param requests The RegionLocationRequests.
	 * @param location The immutable location returned by the service's request().
	 */
	private void publishLocation(RegionLocationRequests requests, RegionLocation location) {

		// Notify the requestor(s)
		requests.setInfo(location);
		String address = requests.address;
		
		synchronized(this.pendingRequests) {
			this.pendingRequests.remove(address);
			if (this.storesGlobalCache) {
				synchronized (RegionLocationService.globalCache) {
					RegionLocation existing = RegionLocationService.globalCache.get(address);
					// A cached entry is replaced only if there is none, the new result is valid,
					// or the old one had an error. A failed lookup therefore never overwrites a
					// good cached location.
					if ((existing == null) || location.isValid() || existing.hasError()) {
						// Removing before putting moves the key to the end of the insertion order,
						// because re-putting an existing key keeps its old position. The trim
						// below then evicts the oldest.
						RegionLocationService.globalCache.remove(address);
						RegionLocationService.globalCache.put(address, location);
						// Is the global location cache full ?
						if (RegionLocationService.globalCache.size() > RegionLocationService.globalCacheSize) {
							Iterator<String> iter = RegionLocationService.globalCache.keySet().iterator();
							while ((RegionLocationService.globalCache.size() > RegionLocationService.globalCacheSize) && iter.hasNext()) {
								iter.next();
								iter.remove();
							}
						}
					}
				}	
			}
			
			if (this.localCache != null) {
				synchronized(this.localCache) {
					RegionLocation existing = this.localCache.get(address);
					// The same replacement rule and eviction order apply to the local cache,
					// limited by localCacheSize.
					if ((existing == null) || location.isValid() || existing.hasError()) {
						this.localCache.remove(address);
						this.localCache.put(address, location);
						if (this.localCache.size() > this.localCacheSize) {
							Iterator<String> iter = this.localCache.keySet().iterator();
							while ((this.localCache.size() > this.localCacheSize) && iter.hasNext()) {
								iter.next();
								iter.remove();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Service disposed flag. Values: true and false
	 */
	private boolean disposed;
	
	/**
	 * Determines whether or not the object is disposed.
	 *
	 * @return true if disposed
	 */
	public boolean isDisposed() {
		return this.disposed;
	}

	/**
	 * Dispose of this instance, called by shutdown(). Interrupts the running
	 * request threads without waiting for them to complete.
	 */
	private void dispose() {

		Thread[] threads = null;
		synchronized (this.requestThreads) {
			synchronized (this.pendingRequests) {
				// A repeat call returns here, so threads are interrupted and onDisposed runs only
				// once.
				if (this.disposed) {
					return;
				} else {
					this.disposed = true;
				}
			}
			
			threads = this.requestThreads.toArray(new Thread[this.requestThreads.size()]);
		}
		
		// Interrupted threads are not waited for. Each one still publishes a result through its
		// finally block.
		for(Thread thread: threads) {
			thread.interrupt();
		}
		
		this.onDisposed();
	}
	
	/**
	 * When overridden, called by dispose() and used to handle any additional clean up.
	 */
	protected void onDisposed() {
		// HOOK
	}
}
