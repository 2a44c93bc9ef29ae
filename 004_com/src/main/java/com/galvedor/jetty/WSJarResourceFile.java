package com.galvedor.jetty;

import com.galvedor.util.IJarFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.util.jar.JarEntry;

import org.eclipse.jetty.util.resource.MemoryResource;
import org.eclipse.jetty.util.resource.Resource;

/**
 * A file of the web server that is an entry of a Jar file (for example of an application Jar).
 */
public class WSJarResourceFile
{
	private final IJarFile jarFile;
	private final JarEntry entry;
	private final long lastModified;
	private final URL url;

	/**
	 * @param jarFile the Jar file
	 * @param entry the entry in the Jar file
	 * @param lastModified the modification time in milliseconds
	 * @param url the URL of the entry
	 */
	public WSJarResourceFile(IJarFile jarFile, JarEntry entry, long lastModified, URL url)
	{
		this.jarFile = jarFile;
		this.entry = entry;
		this.lastModified = lastModified;
		this.url = url;
	}

	/**
	 * Gets the content of the entry.
	 *
	 * @return the data
	 * @throws UncheckedIOException if reading the entry failed
	 */
	public byte[] getData()
	{
		byte[] data = jarFile.getEntryData(entry);
		if (data != null)
			return data;

		// The entry is not held in memory: read it
		try (InputStream in = jarFile.getInputStream(entry))
		{
			return in.readAllBytes();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Failed reading entry " + entry.getName() + " of Jar file " + jarFile.getName(), e);
		}
	}

	/**
	 * Creates a web server resource holding the content of the entry.
	 *
	 * @return the resource
	 */
	public Resource newResource()
	{
		URI uri;
		try
		{
			uri = url.toURI();
		}
		catch (URISyntaxException e)
		{
			throw new IllegalStateException("Invalid URL of Jar entry: " + url, e);
		}

		Instant modified = Instant.ofEpochMilli(lastModified);
		return new MemoryResource(uri, getData())
		{
			@Override
			public Instant lastModified()
			{
				return modified;
			}
		};
	}

	@Override
	public String toString()
	{
		return "WSJarResourceFile[" + url + "]";
	}
}
