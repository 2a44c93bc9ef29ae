/*
 * Represents a file that a provider can publish under a URL name, with a description and an
 * optional id. The AtomicBoolean published flag makes publish and unpublish call the provider only
 * on a state change, so repeated calls return false without side effects. delete first
 * unpublishes, then asks the provider to delete and removes the local file, throwing the first
 * failure with any later one attached as suppressed.
 */
package com.galvedor.server.wsfile;

import com.galvedor.wsfile.IWSFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.concurrent.atomic.AtomicBoolean;

class WSFileImpl implements IWSFile
{
	private final WSFileProvider provider;
	private final String urlName;
	private String fullTargetUrl;
	private final String descr;
	private final Object id;

	private File file;
	private AtomicBoolean published = new AtomicBoolean();

	WSFileImpl(WSFileProvider provider, File file, String urlName, String descr, Object id)
	{
		if (descr == null) {
			throw new NullPointerException("descr is null");
		}
		this.provider = provider;
		this.file = file;
		this.urlName = urlName;
		this.descr = descr;
		this.id = id;
	}

	@Override
	public File getFile() {
		return this.file;
	}

	@Override
	public String getFileName() {
		return this.file.getName();
	}

	@Override
	public String getURLName() {
		return this.urlName;
	}

	@Override
	public String getDescription() {
		return this.descr;
	}

	@Override
	public Object getID() {
		return this.id;
	}

	@Override
	public File getPublishedFile()
	{
		File file = this.file;
		// A file is reported only while it is published and still exists as a regular file;
		// otherwise the result is null.
		return this.published.get() && file != null && file.isFile() ? file : null;
	}

	@Override
	public boolean publish() throws IOException {
		final File file = this.file;
		// The file is checked before the flag is set, so a missing file throws and leaves the
		// object unpublished.
		if (!file.exists()) {
			throw new IOException("File does not exist: "+ this.file.getPath());
		}
		if (!file.isFile()) {
			throw new IOException("File is not a file: "+ this.file.getPath());
		}
		// getAndSet lets only one of several concurrent callers reach the provider. The others get
		// false.
		if (this.published.getAndSet(true)) {
			return false;
		}
		return this.provider.publishFile(this);
	}

	@Override
	public boolean unpublish() {
		// Returns false without contacting the provider when the file was not published.
		if (!this.published.getAndSet(false)) {
			return false;
		}
		return this.provider.unpublishFile(this);
	}

	@Override
	public boolean isPublished() {
		return this.published.get();
	}

	@Override
	public boolean delete() throws IOException 
	{
		// The result is whether the file was published before this call, which is what delete
		// returns.
		final boolean isPublished = unpublish();

		IOException excThrow = null;
		try {
			this.provider.deleteFile(this);
		}
		catch (IOException e) {
			excThrow = e;
		}
		File file = this.file;
		try {
			Files.deleteIfExists(file.toPath());
		}
		catch (InvalidPathException e) {
			// An invalid path is wrapped as an IOException and added as suppressed when the
			// provider already failed.
			IOException e2 = new IOException("Invalid path \""+ file +"\": "+ e.getMessage());
			if (excThrow != null) {
				excThrow.addSuppressed(e2);
			}
			else {
				excThrow =e2;
			}
		}
		if (excThrow != null) {
			throw excThrow;
		}
		return isPublished;
	}

	@Override
	public String getFullTargetURL()
	{
		String ret = null;
		if (this.published.get() && this.file.isFile()) {
			// The URL is built lazily from the provider's path plus the URL name, then cached. It
			// is returned only while the file is published and exists.
			if (this.fullTargetUrl == null) {
				this.fullTargetUrl = this.provider.getURLPath() + this.urlName;
			}
			ret = this.fullTargetUrl;
		}
		return ret;
	}

	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder(getClass().getName());
		ret.append("[descr=");
		ret.append(this.descr);
		ret.append(",file=");
		ret.append(this.file.getAbsolutePath());
		ret.append(",urlName=");
		ret.append(this.urlName);
		ret.append(",published=");
		ret.append(this.published.get());
		ret.append(",path=");
		// Includes the full target URL, which is null unless the file is published and exists.
		ret.append(getFullTargetURL());
		if (this.id != null) {
			ret.append(",id=").append(this.id);
		}
		ret.append(']');
		return ret.toString();
	}
}
