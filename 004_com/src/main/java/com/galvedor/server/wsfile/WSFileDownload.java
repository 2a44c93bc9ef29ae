/*
 * Downloads one URL into a local file on a background thread and keeps the outcome for later
 * reading. startDownload picks a thread, and download takes a file suffix from the path or the
 * Content-Type header. It then copies the stream into a temporary or cache-generated file and,
 * with a DatabaseFileCache, stores it there. The completion runnable runs after each attempt,
 * whether it succeeded or failed; afterwards getFile gives the file or getException the error.
 * dispose marks the download abandoned, and a transfer finishing after that discards its file.
 */
package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.image.ImageType;
import com.galvedor.server.ServerShell;
import com.galvedor.virtual.VirtualThreads;
import com.galvedor.wsfile.IWSFileDownload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;

public final class WSFileDownload
	implements IWSFileDownload
	{
	
	private final URL url;
	
	private final Object id;
	private final String description;
	
	private Throwable exception;
	private File file;
	
	private boolean disposed;
	
	/**
	 * The URL must not be null and id may be null; a description over 128 characters throws
	 * IllegalArgumentException and a null one throws NullPointerException.
	 */
	WSFileDownload(final URL url, final Object id, final String description)
		{
		this.url = Objects.requireNonNull(url);
		this.id = id;
		
		if(description.length() <= 128)
			this.description = description;
		else
			throw new IllegalArgumentException("description length > 128");
		}
	
	@Override
	public URL getURL()
		{
		return url;
		}
	
	@Override
	public Object getID()
		{
		return id;
		}
	
	@Override
	public String getDescription()
		{
		return description;
		}

	/**
	 * Returns at once. The download runs on a new thread from the session's app thread group when
	 * appGyro is given, and from VirtualThreads otherwise; runnable is the completion callback.
	 */
	void startDownload(final IAppSessionGyro appGyro, final File rootDir, final DatabaseFileCache fileCache,
		final Runnable runnable)
		{
		if(appGyro == null)
			{
			final VirtualThreads virtualThreads = VirtualThreads.getVirtualThreads();
			virtualThreads.startThread(
				() ->
					{
					download(rootDir, fileCache, runnable);
					}, "WSFileDownload", 4);
			}
		else
			{
			appGyro.getAppThreadGroup().startThread(
				() ->
					{
					download(rootDir, fileCache, runnable);
					}, "WSFileDownload", 4);
			}
		}
	
	private void download(final File rootDir, final DatabaseFileCache fileCache,
		final Runnable runnable)
		{
		File tempFile = null;
		
		try
			{
			final URLConnection urlConnection = url.openConnection();
			if(urlConnection instanceof HttpURLConnection)
				ServerShell.getInstance().configureProxy((HttpURLConnection)urlConnection);
				
			String suffix;
			String prefix;
			
			{
			String s = url.getPath();
			
			int ix = s.lastIndexOf('/');
			if(ix >= 0)
				s = s.substring(ix + 1);
				
			// Works on the last path segment: "/img/photo.jpg" gives suffix ".jpg" and prefix
			// "photo". A dot before index 3, as in "a.png", or no dot at all falls back to the
			// Content-Type header, and an unknown or catch-all image type throws IOException.
			ix = s.lastIndexOf('.');
			if(ix >= 3)
				{
				suffix = s.substring(ix);
				s = s.substring(0, ix);
				}
			else
				{
				final String contentType = urlConnection.getHeaderField("Content-Type");
				if(contentType != null)
					{
					final ImageType imageType = ImageType.fromMediaType(contentType.toLowerCase(Locale.ENGLISH));
					if((imageType != null) && (imageType != ImageType.ALL_IMAGES))
						suffix = '.' + imageType.firstExtension;
					else
						throw new IOException("Unknown image type '" + contentType + "' downloaded from " + url);
					}
				else
					suffix = "";
				}
				
			// File.createTempFile needs a prefix of at least three characters, so a shorter name
			// is padded, e.g. "ab" becomes "ab___".
			prefix = (s.length() >= 3) ? s : s + "___";
			}
			
			// With a cache, the cache generates the file for this id; otherwise a new temporary
			// file is created in rootDir.
			if(fileCache != null)
				tempFile = fileCache.generateUniqueFile(id, "download" + suffix);
			else
				tempFile = File.createTempFile(prefix, suffix, rootDir);
				
			try(final InputStream stream = urlConnection.getInputStream())
				{
				// REPLACE_EXISTING is needed because createTempFile has already created the target
				// empty.
				Files.copy(stream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				
				// If dispose came first, the exception path deletes the temp file. Otherwise
				// ownership passes to file, and tempFile is cleared so the cleanup below leaves it
				// alone.
				synchronized(this)
					{
					if(disposed)
						throw new InterruptedIOException("File download has been disposed of");
						
					file = tempFile;
					tempFile = null;
					}
				}
				
			// If store fails, its exception is recorded while file stays set.
			if(fileCache != null)
				fileCache.store(id, file, description, true);
			}
		catch(final Throwable e)
			{
			exception = e;
			
			ILog.WARNING(WSFileDownload.this.getClass(), "File download failed",
				"URL = " + url,
				"Root directory = " + rootDir.getPath(),
				"Error = " + e.getMessage());
				
			if(tempFile != null)
				{
				try
					{
					Files.delete(tempFile.toPath());
					}
				catch(final IOException | InvalidPathException e1)
					{
					ILog.WARNING(WSFileDownload.this.getClass(), "Failed cleaning up temporary file " +
						tempFile.getAbsolutePath() + ": " + e1.getMessage());
					}
				}
			}
		finally
			{
			// Runs after success and after failure, before the success log below.
			runnable.run();
			}
			
		if(file != null)
			ILog.FINE(getClass(), "Downloaded file " + url + ", size = " + file.length() + " bytes");
		}

	/**
	 * Only sets the flag; a running transfer continues and its file is deleted at handover.
	 */
	@Override
	public synchronized void dispose()
		{
		disposed = true;
		}
	
	@Override
	public synchronized boolean isDisposed()
		{
		return disposed;
		}
	
	@Override
	public File getFile()
		{
		return file;
		}
	
	@Override
	public Throwable getException()
		{
		return exception;
		}
	
	@Override
	public String toString()
		{
		String s = getClass().getName() +
			"[url=" + url +
			",description=" + description;
			
		if(id != null)
			s += ",id=" + id;
			
		if(file != null)
			s += ",file=" + file;
			
		if(exception != null)
			s += ",exception=" + exception;
			
		if(disposed)
			s += ",disposed";
			
		return s + "]";
		}

	}
