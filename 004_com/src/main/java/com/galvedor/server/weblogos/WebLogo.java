package com.galvedor.server.weblogos;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.server.ServerShell;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.wsfile.IWSFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;

public class WebLogo
{
	/**
	 * Guards state, listeners, wsFile and exception. Every state change under it is followed by
	 * notifyAll.
	 */
	private final Object lock = new Object ();
	private final String site;
	/**
	 * Starts as the canonical form of the given path and is replaced after a fetch, possibly with
	 * a different extension.
	 */
	private File file;
	private IWSFile wsFile;
	WebLogoState state = WebLogoState.INITIALIZING;
	private Throwable exception;
	/**
	 * Null when there are no listeners. It is detached and set to null before notification, so
	 * each listener is called at most once.
	 */
	private GenericListener <IWebLogoListener> listeners;

	/**
	 * When a WS file is already supplied, the logo starts in SUCCESS and createRetrievalTask
	 * returns null.
	 */
	WebLogo (String site, File file, IWSFile wsFile)
	{
		this.site = site;
		this.file = Utilities.getCanonicalFile (file);
		this.wsFile = wsFile;
		if (wsFile != null)
			this.state = WebLogoState.SUCCESS;
	}

	public boolean isDisposed ()
	{
		return this.state == WebLogoState.DISPOSED;
	}

	/**
	 * Sets DISPOSED whatever the current state, wakes all waiters, then notifies the detached
	 * listeners outside the lock with no exception.
	 */
	void dispose ()
	{
		WebLogoState state;
		GenericListener <IWebLogoListener> listeners;
		synchronized (this.lock)
		{
			this.state = state = WebLogoState.DISPOSED;
			this.lock.notifyAll ();  // Wake up all waiting threads
			listeners = this.listeners;
			this.listeners = null;
		}
		if (listeners != null)
			listeners.forEach ((listener) -> listener.onCompleted (this, state, null));
	}

	Runnable createRetrievalTask (ServerShell serverShell, WSFileProvider wsFileProvider)
	{
		synchronized (this.lock)
		{
			// Only the first call from INITIALIZING yields a task. Later calls, or calls after
			// dispose, return null.
			if (this.state != WebLogoState.INITIALIZING)
				return null;
			this.state = WebLogoState.PENDING;
			this.lock.notifyAll ();  // Wake up all waiting threads
		}

		return () ->
		{
			WebLogoState state = WebLogoState.SUCCESS;
			IOException exception = null;
			GenericListener <IWebLogoListener> listeners = null;
			IWSFile wsFile = null;
			// If the provider or this logo was disposed before the task ran, nothing is fetched
			// and the current listeners get DISPOSED.
			if (wsFileProvider.isDisposed () || this.isDisposed ())
			{
				state = WebLogoState.DISPOSED;
				synchronized (this.lock)
					{ listeners = this.listeners; }
			}
			else
			{
				synchronized (this.lock)
				{
					this.state = WebLogoState.RETRIEVING;
					this.lock.notifyAll ();  // Wake up all waiting threads
				}
				String site = this.site;
				try
				{
					this.file = fetchLogo (serverShell, site, site);
					wsFile = wsFileProvider.reserveFile (this.file, site, null);
					ILog.INFO (this.getClass (),
						"Generated website " + site + " logo, size = "
										+ Utilities.getEnglishSize (this.file.length ())
										+ ", file " + this.file.getPath ());
				}
				catch (IOException e)
				{
					exception = e;
					state = WebLogoState.ERROR;
					ILog.WARNING (this.getClass (),
									"Failed loading logo for website " + site + ": " + e.getMessage ());
				}
				catch (NotFoundException | InvalidPathException e)
				{
					exception = new IOException (e);
					state = WebLogoState.ERROR;
					ILog.WARNING (this.getClass (),
									"Unexpected error loading logo for Website "+ site);
				}
				synchronized (this.lock)
				{
					// A dispose during the fetch wins: state stays DISPOSED and the stored
					// exception becomes null.
					if (this.state == WebLogoState.DISPOSED)
					{
						state = WebLogoState.DISPOSED;
						exception = null;
					}
					else
						this.state = state;
					this.wsFile = wsFile;
					this.exception = exception;
					this.lock.notifyAll ();  // Wake up all waiting threads
					listeners = this.listeners;
					this.listeners = null;
				}
			}
			// Listeners run outside the lock so they can call back into this object.
			if (listeners != null)
			{
				final WebLogoState stateFinal = state;
				final IOException exceptionFinal = exception;
				listeners.forEach ((listener) -> listener.onCompleted (this,
																	stateFinal, exceptionFinal));
			}
		};
	}

	/**
	 * Waits while the state is PENDING or RETRIEVING, in 30-second slices, ignoring interrupts. It
	 * then runs the runnable for SUCCESS, ERROR or DISPOSED. INITIALIZING returns at once without
	 * running it. A failure inside the runnable is logged, and the state is read again afterwards
	 * without the lock.
	 */
	public WebLogoState waitForCompletion (Runnable runnable)
	{
		try
		{
			synchronized (this.lock)
			{
				for (;;)
				{
					switch (this.state)
					{
						case INITIALIZING: return this.state;
						case SUCCESS:
						case DISPOSED:
						case ERROR: break;

						case PENDING:
						case RETRIEVING:
							try
								{ this.lock.wait (30000); }
							catch (InterruptedException e)
								{  } // Ignore
							continue;

						default:
							continue;
					}
					break;
				}
			}
			runnable.run ();
		}
		catch (Throwable e)
		{
			ILog.SEVERE (this.getClass (), "The \"runnable\" callback failed", e);
		}
		return this.state;
	}

	/**
	 * INITIALIZING, SUCCESS, DISPOSED and ERROR return at once without running the runnable.
	 * PENDING or RETRIEVING causes a single wait of up to 30 seconds, or until a notify, after
	 * which the runnable runs whatever the new state is.
	 */
	public WebLogoState addCompletionListener (Runnable runnable)
	{
		try
		{
			synchronized (this.lock)
			{
				for (;;)
				{
					switch (this.state)
					{
						case INITIALIZING:
						case SUCCESS:
						case DISPOSED:
						case ERROR: return this.state;

						case PENDING:
						case RETRIEVING:
							try
								{ this.lock.wait (30000); }
							catch (InterruptedException e)
								{ } // Ignore
							break;

						default:
							continue;
					}
					break;
				}
			}
			runnable.run ();
		}
		catch (Throwable e)
		{
			ILog.SEVERE (this.getClass (), "The \"runnable\" callback failed", e);
		}
		return this.state;
	}

	public File getFile ()
	{
		return this.file;
	}

	public IWSFile getWSFile ()
	{
		return this.wsFile;
	}

	public WebLogoState getState ()
	{
		return this.state;
	}

	public Throwable getException ()
	{
		return this.exception;
	}

	public String getSite ()
	{
		return this.site;
	}

	private File fetchLogo (ServerShell serverShell, String site, String domain)
												throws IOException, InvalidPathException
	{
		// A non-null result from the cache lookup in the logo directory is returned without any
		// HTTP request.
		File logoDir = this.file.getParentFile ();
		File cachedFile = WebLogos.siteToFileName (logoDir, domain);
		if (cachedFile != null)
			return cachedFile;

		HttpURLConnection httpConnection;
		URL url;
		int respCode = -1;
		boolean canRetry =  ! domain.startsWith ("www.");
		String requestUrl = SystemConfig.getSetting (WebLogos.CLEARBIT_URL_SETTING, "http://logo.clearbit.com") + "/" + URLEncoder.encode (domain,
																	StandardCharsets.UTF_8);
		try
		{
			try
				{ url = new URI (requestUrl).toURL (); }
			catch (URISyntaxException e)
			{
				throw new IOException ("The request " + requestUrl + " has a syntax error", e);
			}
			httpConnection = (HttpURLConnection) url.openConnection ();
			serverShell.configureProxy (httpConnection);

			// For error status codes, getInputStream throws an IOException, which leads to the
			// retry check below. For a non-200 success code nothing is copied and the current file
			// is returned.
			respCode = httpConnection.getResponseCode ();
			try (InputStream inputStream = httpConnection.getInputStream ())
			{
				if (respCode == 200)
				{
						// Response 200 = OK
					String contentType = httpConnection.getContentType ();
					if (contentType == null || contentType.isEmpty ())
					{
						throw new IOException ("Content encoding not specified for logo for " +
							"Website '" + this.site + "' at '" + url + "'");
					}
					String ext;
					contentType = contentType.toLowerCase ();
					// The match is exact after lowercasing, so a type that carries parameters
					// falls to the default case and is rejected.
					switch (contentType)
					{
						case "image/jpeg":
						case "image/jpg":  ext = ".jpg";  break;
						case "image/png":  ext = ".png";  break;
						case "image/gif":  ext = ".gif";  break;
						case "image/bmp":  ext = ".bmp";  break;

						case "image/webp":
						case "image/tiff":
						case "image/svg":
						case "image/svg+xml":
							throw new IOException ("Website '" + this.site
								+ "' logo is in " + contentType + " format: currently unsupported");

						default:
							throw new IOException ("Content encoding '" + contentType
								+ "' logo for Website '" + this.site + "' at '" + url
								+ "' is either not supported");
					}

					String fname = this.file.getName ();
					if (!fname.endsWith (ext))
					{
							// Need to take care of changing the file ext
						int extPos = fname.lastIndexOf ('.');
						if (extPos < 0)
							throw new IOException ("Website '" + domain
															+ "' for file name is invalid: " + fname);

						String fext = fname.substring (extPos).toLowerCase ();

						boolean diffExt = false, supportedExt = false;
						// Example: for "logo.gif" receiving ".png", diffExt is true, the old file
						// is deleted and the new target is "logo.png". For "logo.PNG" receiving
						// ".png", fext equals ".png", so nothing is deleted and the target becomes
						// "logo.png".
						for (String extX: WebLogos.FILE_EXTS)
						{
							if (extX.equals (ext))
							{
								supportedExt = true;
								if (!fext.equals (extX))
								{
									diffExt = true;
									break;
								}
							}
						}
						if (!supportedExt)
							throw new IOException ("Website '" + site
									+ "' logo format has a file that cannot be processed: " + fname);

						if (diffExt && this.file.isFile ())
						{
								// Delete the logo file with the old extension
							if (!this.file.delete ())
								ILog.WARNING (this.getClass (), "Failed deleting the old Website '"
												+ this.site + "' logo file: " + this.file.getPath ());
						}
						this.file = Utilities.getCanonicalFile (new File (logoDir,
									fname.substring (0, extPos) + ext));
					}
					// Any existing file at the target path is overwritten.
					Files.copy (inputStream, this.file.toPath (), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (IOException ioe)
		{
			if (canRetry && (respCode >= 0 && (respCode < 400 || respCode >= 500)))
				canRetry = false;
			if (canRetry)
			{
				String domain2 = "www." + domain;
				ILog.INFO (this.getClass (), "Failed loading logo for Website " + site + ", attempting " + domain2 + ": " + ioe.getMessage ());
				try
					{ return this.fetchLogo (serverShell, site, domain2); }
				catch (IOException ioe2)
					{ ioe.addSuppressed (ioe2); }
			}
			throw ioe;
		}
		return this.file;
	}

	/**
	 * Returns false outside PENDING and RETRIEVING; the caller can then read the state directly,
	 * since no notification will come.
	 */
	public boolean addListener (IWebLogoListener listener)
	{
		synchronized (this.lock)
		{
			if (this.state != WebLogoState.PENDING && this.state != WebLogoState.RETRIEVING)
				return false;
			if (this.listeners == null)
				this.listeners = new GenericListener <> (IWebLogoListener.class);
			return this.listeners.addListener (listener);
		}
	}

	public boolean removeListener (IWebLogoListener listener)
	{
		synchronized (this.lock)
		{
			return this.listeners != null ? this.listeners.removeListener (listener) : false;
		}
	}
}
