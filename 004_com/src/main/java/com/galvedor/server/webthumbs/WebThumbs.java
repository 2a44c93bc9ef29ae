/*
 * Keeps a per-site cache of website thumbnail images stored under a common persistent file
 * provider, and schedules retrieval of any thumbnail that has no usable file. The constructor
 * registers with the server shell's dispose listeners. When a thumbnail service API key is
 * configured, it also creates the file provider and a thread pool, then fills the cache from files
 * already on disk. requestWebThumbnail reduces a URL, email address or host text to a lower-case
 * site name. It then returns the cached WebThumbnail, or creates one and, when no usable file
 * exists, hands its retrieval task to the pool. Disposal by the shell stops the pool and disposes
 * every cached thumbnail.
 */
package com.galvedor.server.webthumbs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.server.IServerDisposeListener;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.urn.URNResourceType;
import com.galvedor.wsfile.IWSFile;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * WebThumbnail factory.
 * 
 */
public class WebThumbs
	{
	
	public static final boolean DEBUG = false;
	
	/**
	 * API key shared by all instances; the constructor sets it only when the server settings give
	 * a non-empty key.
	 */
	static String apiKey;
	
	/**
	 * Key of the {@link com.galvedor.SystemConfig} setting (system property <code>iizi.urlbox.url</code>) giving
	 * the base URL that replaces <code>https://api.urlbox.io</code> in the thumbnail requests, e.g. a local stand-in
	 * of the service. It is read at each request; when it is not set the requests go to urlbox.io.
	 */
	public static final String URLBOX_URL_SETTING = "urlbox.url";
	
	/**
	 * Quality 0 selects PNG and any other quality selects JPEG; for example ("Example.com", 200,
	 * 150, 0) gives "website-example.com-thumbnail-200x150.png" and quality 80 gives
	 * "website-example.com-thumbnail-200x150-80.jpg". Width is checked first, then height, then
	 * quality, and each throws IllegalArgumentException when out of range.
	 */
	public static String siteToFileName(final String site, final int width, final int height, final int quality)
		{
		if((width >= 10) && (width <= 1000))
			{
			if(!((height >= 10) && (height <= 1000)))
				throw new IllegalArgumentException("height (10-1000) invalid: " + height);
				
			if(!((quality >= 0) && (quality <= 100)))
				throw new IllegalArgumentException("quality (0-100) invalid: " + quality);
				
			final StringBuilder buf = new StringBuilder("website-").
				append(site.toLowerCase()).
				append("-thumbnail-").
				append(width).
				append('x').
				append(height);
			
			if(quality == 0)
				buf.append(".png");
			else
				buf.append('-').
					append(quality).
					append(".jpg");
			
			return buf.toString();
			}
		else
			throw new IllegalArgumentException("width (10-1000) invalid: " + width);
		}
	
	/**
	 * Unsized name used for the files in the root directory; fileNameToSite reverses it for
	 * lower-case site names.
	 */
	public static String siteToFileName(final String site)
		{
		return "website-" + site.toLowerCase() + "-thumbnail.png";
		}
	
	/**
	 * Returns null for any name that does not match the unsized pattern or leaves an empty site.
	 */
	public static String fileNameToSite(final String fileName)
		{
		// 23 is "website-" (8) plus "-thumbnail.png" (14) plus at least one site character, so the
		// substring cannot go negative; "website-example.com-thumbnail.png" yields "example.com".
		if(fileName.length() >= (8 + 14 + 1) &&
			fileName.startsWith("website-") && fileName.endsWith("-thumbnail.png"))
			{
			final String site = fileName.substring(8, fileName.length() - 14);
			if(!site.isEmpty())
				return site;
			}
			
		return null;
		}
	
	/**
	 * Both overloads go through stringToSite, so a URL and an email address on the same host give
	 * the same site key.
	 */
	public static String urlToSite(final URL url)
		throws MalformedURLException
		{
		return stringToSite(url.toExternalForm());
		}
	
	public static String urlToSite(final InternetAddress internetAddress)
		throws MalformedURLException
		{
		return stringToSite(internetAddress.getAddress());
		}
	
	public static String stringToSite(final String s)
		throws MalformedURLException
		{
		int ix;
		String ts;
		
		ts = s.trim();
		
		ix = ts.indexOf("//");
		if(ix >= 0)
			ts = ts.substring(ix + 2);
			
		ix = ts.indexOf('@');
		if(ix >= 0)
			{
			ts = ts.substring(ix + 1);
			
			ix = ts.indexOf('>');
			if(ix >= 0)
				ts = ts.substring(0, ix).trim();
			}
		else
			{
			ix = ts.indexOf(':');
			if(ix >= 0)
				ts = ts.substring(0, ix);
			}
			
		ix = ts.indexOf('/');
		if(ix >= 0)
			ts = ts.substring(0, ix);
			
		ix = ts.indexOf('?');
		if(ix >= 0)
			ts = ts.substring(0, ix);
			
		ts = ts.trim().toLowerCase();
		
		if(!(ts.isEmpty() || (ts.indexOf('.') < 0)))
			{
			try
				{
				// Validates the site as a URL host
				new URI("http://" + ts).toURL();
				return ts;
				}
			catch(final MalformedURLException | URISyntaxException e)
				{
				// URI and URL failures both surface as MalformedURLException, so callers handle a
				// single exception type.
				throw new MalformedURLException("Invalid website URL \"http[s]://" + ts + "\"" +
					" for thumbnails: " + e.getMessage());
				}
			}
		else
			throw new MalformedURLException("Invalid site (" + ts + ") for thumbnails: " + s);
		}
	
	
	/**
	 * Provider for the webthumbs directory; null when no API key is configured.
	 */
	final WSFileProvider fileProvider;
	
	private final File rootDir;
	/**
	 * Runs thumbnail retrieval tasks; null, like rootDir, when no API key is configured.
	 */
	private final ThreadPoolExecutor thumbnailExecutor;
	/**
	 * True once requests are refused: after dispose, or from construction when there is no API
	 * key.
	 */
	private boolean disposed;
	/**
	 * Cache keyed by site name; its monitor guards it in requestWebThumbnail and dispose.
	 */
	private HashMap<String, WebThumbnail> thumbnails = new HashMap<>();
	
	private final ServerShell shell;
	
	/**
	 * Lets the server shell dispose this instance when the shell itself is disposed of.
	 */
	private final IServerDisposeListener disposeListener = new IServerDisposeListener()
		{
		@Override
		public void onDispose(ServerShell aShell)
			{
			dispose(aShell);
			}
		
		@Override
		public void onDisposed(ServerShell aShell)
			{
			// no action
			}
		};
	
	public WebThumbs(final ServerShell shell)
		throws IOException
		{
		// If the shell does not accept the listener, construction ends with IllegalStateException.
		if(shell.addDisposeListener(disposeListener))
			{
			this.shell = shell;
			
			final ServerSettings serverSettings = shell.getServerSettings();
			
			File theRootDir = null;
			WSFileProvider theFileProvider = null;
			ThreadPoolExecutor theThumbnailExecutor = null;
			
			final int maxConcurrentThumbnailsRequests = serverSettings.getMaxConcurrentThumbnailsRequests();
			final String urlboxIOAPIKey = serverSettings.getUrlboxIOAPIKey();
			// Without an API key the instance starts disposed, so each request throws
			// IllegalStateException and dispose returns before reaching the null executor.
			if(!urlboxIOAPIKey.isEmpty())
				{
				apiKey = urlboxIOAPIKey;
				
				theFileProvider = shell.getFileProviderEngine().getCreateFileProvider(
					URNResourceType.COMMON_PERSISTENT, "WebThumbs", "webthumbs", null, true,
					shell.getServerSettings());
				theRootDir = theFileProvider.getRoot();
				
				ILog.INFO(getClass(), "Website thumnail images are loaded from " + theRootDir.getPath());
				
				// The core size min(5, max) keeps core no larger than max, which
				// ThreadPoolExecutor requires. Because the queue is unbounded, extra tasks wait in
				// it rather than starting threads beyond the core size.
				theThumbnailExecutor = new ThreadPoolExecutor(
					Math.min(5, maxConcurrentThumbnailsRequests),
					maxConcurrentThumbnailsRequests,
					20, TimeUnit.SECONDS,
					new LinkedBlockingQueue<>());
				}
			else
				disposed = true;
				
			// Assigned once here because the fields are final and both branches must set them.
			rootDir = theRootDir;
			fileProvider = theFileProvider;
			thumbnailExecutor = theThumbnailExecutor;
			
			if(!disposed)
				loadThumbnails();
			}
		else
			throw new IllegalStateException("WebThumbs must be created from the Server instance and" +
				" not directly");
		}
	
	public WSFileProvider getFileProvider()
		{
		return fileProvider;
		}
	
	/**
	 * Called only from the constructor. A non-empty file is kept only when its name round-trips
	 * through fileNameToSite and siteToFileName, which rejects names with upper-case letters, and
	 * only the first file per site is used.
	 */
	private void loadThumbnails()
		{
		int n = 0;
		
		final File[] files = rootDir.listFiles();
		if(files != null)
			{
			for(final File file : files)
				{
				if(file.isFile() && (file.length() > 0))
					{
					final String fileName = file.getName();
					
					final String site = fileNameToSite(fileName);
					if((site != null) &&
						fileName.equals(siteToFileName(site)) &&
						!thumbnails.containsKey(site))
						{
						try
							{
							final File theFile = Utilities.getCanonicalFile(file);
							final String theFileName = theFile.getName();
							
							// An already registered file is reused; otherwise one is reserved for
							// the site, and a NotFoundException skips this file without caching
							// it.
							IWSFile wsFile = fileProvider.getFileFromFileName(theFileName);
							if(wsFile == null)
								{
								try
									{
									wsFile = fileProvider.reserveFile(theFile, site, null);
									}
								catch(final NotFoundException e)
									{
									continue;
									}
								}
								
							final WebThumbnail webThumbnail = new WebThumbnail(site, theFile,
								wsFile);
							thumbnails.put(site, webThumbnail);
							
							++n;
							}
						catch(final Throwable e)
							{
							// Any other failure is logged and the loop moves on to the next file.
							ILog.SEVERE(getClass(), "This should not be happening!", e);
							}
						}
					}
				}
			}
			
		ILog.INFO(getClass(), "Loaded " + n + " Website thumbnails");
		}
	
	public WebThumbnail requestWebThumbnail(final String websiteSpec)
		throws MalformedURLException, IllegalStateException
		{
		WebThumbnail webThumbnail;
		
		// Lookup and insertion both run under the cache lock, so concurrent requests for one site
		// get the same WebThumbnail and schedule at most one retrieval.
		synchronized(thumbnails)
			{
			if(!disposed)
				{
				final String site = stringToSite(websiteSpec);
				
				webThumbnail = thumbnails.get(site);
				if(webThumbnail == null)
					{
					boolean fileExists = false;
					
					IWSFile wsFile = null;
					
					final String fileName = siteToFileName(site);
					
					// An existing non-empty file counts as present only when a file-provider entry
					// is found or reserved for it; otherwise retrieval is scheduled.
					final File file = Utilities.getCanonicalFile(new File(rootDir, fileName));
					if(file.isFile() && (file.length() > 0))
						{
						try
							{
							wsFile = fileProvider.getFileFromFileName(fileName);
							if(wsFile == null)
								{
								try
									{
									wsFile = fileProvider.reserveFile(file, site, null);
									}
								catch(final NotFoundException e)
									{
									wsFile = null;
									}
								}
							}
						catch(final Throwable e)
							{
							ILog.SEVERE(getClass(), "This should not be happening!", e);
							}
							
						fileExists = (wsFile != null);
						}
						
					webThumbnail = new WebThumbnail(site, file, wsFile);
					
					// Cached before retrieval is scheduled, so later requests return this object
					// while retrieval is pending.
					thumbnails.put(site, webThumbnail);
					
					if(!fileExists)
						{
						try
							{
							// A null task schedules nothing; scheduling failures are logged only
							// while the instance is not disposed.
							final Runnable run = webThumbnail.createRetrievalTask(shell, fileProvider);
							if(run != null)
								thumbnailExecutor.execute(run);
							}
						catch(final Throwable e)
							{
							if(!disposed)
								ILog.SEVERE(getClass(), "Failed loading the thumbnail for the Website " +
									site, e);
							}
						}
					}
				}
			else
				throw new IllegalStateException("WebThumbs instance is disposed of");
			}
			
		return webThumbnail;
		}
	
	/**
	 * Only the first call gets past the flag, which is set under this instance's monitor.
	 * shutdownNow interrupts running retrievals, and the cache is copied and cleared under its own
	 * lock before each thumbnail is disposed outside that lock.
	 */
	void dispose(final ServerShell aShell)
		{
		synchronized(this)
			{
			if(!disposed)
				disposed = true;
			else
				return;
			}
			
		thumbnailExecutor.purge();
		thumbnailExecutor.shutdownNow();
		
		aShell.removeDisposeListener(disposeListener);
		
		final WebThumbnail[] thumbnails;
		synchronized(this.thumbnails)
			{
			thumbnails = this.thumbnails.values().toArray(new WebThumbnail[this.thumbnails.size()]);
			this.thumbnails.clear();
			}
			
		for(final WebThumbnail thumbnail : thumbnails)
			thumbnail.dispose();
		}
	
	}
