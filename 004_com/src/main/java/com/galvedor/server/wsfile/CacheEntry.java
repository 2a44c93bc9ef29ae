package com.galvedor.server.wsfile;

import java.io.File;

/**
 * A file of the database file cache: the local copy of a file stored in the database, with the
 * file holding its CRC32 and description (<code>"CRC32,Description"</code>).
 */
final class CacheEntry
{
	/** The cached file. */
	final File file;

	/** The file holding the CRC32 and the description of the cached file. */
	final File crcDescrFile;

	/** The name of the cached file. */
	final String name;

	/** The time of the file in the database, in milliseconds. */
	final long dbTime;

	/** The size of the file in bytes. */
	final int size;

	/** The CRC32 of the file contents. */
	final int crc32;

	/** The description of the file. */
	final String description;

	/** The time the cached file was last accessed, in milliseconds. */
	final long lastAccess;

	/**
	 * Creates an entry.
	 *
	 * @param file the cached file
	 * @param crcDescrFile the file holding the CRC32 and the description
	 * @param dbTime the time of the file in the database, in milliseconds
	 * @param size the size of the file in bytes
	 * @param crc32 the CRC32 of the file contents
	 * @param description the description of the file
	 * @param lastAccess the time the cached file was last accessed, in milliseconds
	 */
	CacheEntry(File file, File crcDescrFile, long dbTime, int size, Integer crc32, String description, long lastAccess)
	{
		this.file = file;
		this.crcDescrFile = crcDescrFile;
		this.name = file.getName();
		this.dbTime = dbTime;
		this.size = size;
		this.crc32 = crc32;
		this.description = description;
		this.lastAccess = lastAccess;
	}

	@Override
	public String toString()
	{
		return "CacheEntry[name=" + name + ",size=" + size + ",crc32=" + Integer.toHexString(crc32) + ",descr=" + description + "]";
	}
}
