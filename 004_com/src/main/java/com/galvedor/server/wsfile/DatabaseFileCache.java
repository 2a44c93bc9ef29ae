/*
 * Keeps a local directory of files that mirror rows of one resource type's database table, where
 * each row holds a file's bytes, size, CRC32, description and name. At construction a background
 * thread scans the directory and keeps each file whose ".crc32_descr" side file parses. It orders
 * these by most recent access and evicts by age and count, and the constructor waits for this
 * scan. store copies a file in, inserts or updates its row, writes the side file and puts the
 * entry first; delete removes row, files and entry. generateUniqueFile reserves a placeholder row,
 * and dispose removes placeholders and stray files, after which the public operations throw.
 */
package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNResourceType;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.zip.CRC32;

class DatabaseFileCache
{
	/**
	 * Characters not allowed in file names. 
	 */
	private static final char[] ILLEGAL_FILE_CHARS = {
			'\'', '"', '*', '?', '^', '´', '`'
	};
	/**
	 * Bound as the data column of the placeholder rows that generateUniqueFile inserts before any
	 * content exists.
	 */
	private static byte[] EMPTY_DATA = new byte[0];
	
	private final URNResourceType resourceType;
	private final File cacheDir;
	private final int maxFileCount;
	private final long maxFileAge;
	/**
	 * Kept ordered with the most recently accessed entry first, so trimming by count removes from
	 * the tail; store, delete and trimCache lock the list itself while changing it.
	 */
	private final ArrayList<CacheEntry> entries;

	/**
	 * Set once by dispose under the instance lock; store, delete and generateUniqueFile check it
	 * and throw when it is set.
	 */
	private boolean disposed;

	/**
	 * Database file cache for one {@link URNResourceType}. <br><br>
	 * 
	 * @param cacheBaseDir is the base directory under which the sub directory of the resource type
	 *                     is created if it does not exist yet.
	 */
	DatabaseFileCache(URNResourceType resourceType, File cacheBaseDir, ServerSettings settings)
			throws IOException
	{
		this.resourceType = resourceType;
		// The canonical form matters because store compares it with the canonical parent of an
		// incoming file to decide whether a copy is needed.
		this.cacheDir = Utilities.getCanonicalFile(new File(cacheBaseDir, resourceType.internalSubDirectory));
		if (!this.cacheDir.isDirectory()) {
			Files.createDirectories(this.cacheDir.toPath());
		}
		this.maxFileCount = settings.getDBCacheMaxFileCount();
		this.maxFileAge = settings.getDBCacheMaxFileAge();
		this.entries = new ArrayList<>();

		// The constructor holds the cacheDir lock while starting the loader, so loadEntries can
		// only enter its block once wait releases the lock, and its notifyAll cannot be missed.
		// Because loadEntries keeps the lock until its scan ends, wait returns only after the
		// whole directory has been loaded.
		synchronized(this.cacheDir) {
			VirtualThreads.getVirtualThreads().startThread(() -> loadEntries(), 
					"WSDatabaseFileBase-" + resourceType);

			try {
				// On interrupt, construction proceeds even though the scan may not have finished.
				this.cacheDir.wait();
			} catch (InterruptedException e) {
				// continue without waiting further
			}
		}
	}
	
	/**
	 * Disposes this cache: removes generated database entries that have no data yet and
	 * deletes files in the cache directory that are not cached entries.
	 */
	void dispose(boolean forHsqlDb) throws SQLException
	{
		// Only the first call proceeds; later calls return without touching the database or files.
		synchronized (this) {
			if (this.disposed) {
				return;
			}
			this.disposed = true;
		}
		// Trimming first shrinks the entry list, so files of entries dropped here are no longer
		// protected by the name set built below.
		trimCache();
		
		try (Connection con = DBUtilities.getPooledConnection()) {
			con.setAutoCommit(false);
			try (Statement stat = con.createStatement()) {
				// Rows with created=0 are the placeholders from generateUniqueFile that store
				// never filled, since store binds the file's creation time as created.
				int deleted = stat.executeUpdate("DELETE FROM "+ this.resourceType.tableName
						+" WHERE created=0");
				if (deleted > 0) {
					ILog.INFO(getClass(), "Cleaned up "+ deleted +" generated database file entries for "
							+ this.resourceType.name());
				}
			}
			con.commit();
		}

		// Names are copied under the list lock so that the directory sweep below runs without
		// holding it.
		final HashSet<String> cachedFiles = new HashSet<>();
		synchronized (this.entries) {
			for (CacheEntry ce : this.entries) {
				cachedFiles.add(ce.name);
			}
		}
		
		File[] cacheDirFiles = this.cacheDir.listFiles();
		if (cacheDirFiles != null) {
			for (File f : cacheDirFiles) {
				if (f.isFile()) {
					try {
						String name = f.getName();
						// A side file is named "<cached name>.crc32_descr"; stripping the
						// 12-character suffix gives the cached name, so a side file survives only
						// with its data entry. Example: "a.pdf.crc32_descr" is kept only when
						// "a.pdf" is an entry.
						if (name.endsWith(".crc32_descr")) {
							if (!cachedFiles.contains(name.substring(0, name.length()-12))) {
								Files.delete(f.toPath());
							}
						}
						else {
							if (!cachedFiles.contains(name)) {
								Files.delete(f.toPath());
							}
						}
					}
					catch (IOException e) {
						// A failed delete is logged and the sweep continues with the next file.
						ILog.WARNING(getClass(), "Failed deleting uncached file for database backup of URN "
								+ "resource type "+ this.resourceType +": "+ e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Runs on the thread started by the constructor.
	 */
	private void loadEntries()
	{
		synchronized (this.cacheDir)
		{
			// Notifying first is harmless, because the waiting constructor cannot resume until
			// this block releases the lock after the scan.
			this.cacheDir.notifyAll();
			
			HashSet<File> deleteFiles = new HashSet<>();
			File[] cacheDirFiles = this.cacheDir.listFiles();
			if (cacheDirFiles != null)
			{
				StringBuilder descr = new StringBuilder();
				for (File cf : cacheDirFiles)
				{
					if (cf.isFile())
					{
						String cn = cf.getName();
						File cfDescr = new File(this.cacheDir, cn+".crc32_descr");
						if (cn.endsWith(".crc32_descr")) {
							deleteFiles.add(cfDescr);
						}
						else
						{
							// The buffer is reused, so it is cleared to keep one file's
							// description from carrying into the next.
							descr.setLength(0);
							CacheEntry ce = null;
							// A null result covers a missing side file, unreadable content and a
							// non-numeric CRC32; in each case the data file is treated as defunct.
							Integer checkCRC32 = readCrcDescr(cfDescr, descr);
							if (checkCRC32 != null)
							{
								try {
									BasicFileAttributes attribs = Files.readAttributes(
											cf.toPath(), BasicFileAttributes.class);
									// Size, creation and last-access times come from the file
									// system, and CRC32 and description come from the side file;
									// the size is narrowed to int.
									ce = new CacheEntry(
											cf, 
											cfDescr, 
											attribs.creationTime().toMillis(), 
											(int)attribs.size(), 
											checkCRC32, 
											descr.toString(), 
											attribs.lastAccessTime().toMillis());
									this.entries.add(ce);
								}
								catch (IOException|InvalidPathException e) {
									// ignore and handle as defunct cached file
								}
							}
							// Both the data file and its side file are removed, so neither is
							// scanned again on the next start.
							if (ce == null) {
								cf.delete();
								cfDescr.delete();
								ILog.FINE(getClass(), "Cached database file \""+
										cf +"\" contents does not match database CRC32 "
										+ "value and Description: evicting cached file");
							}
						}
					}
				}
				// Example: entries last accessed at 500 and 900 sort as 900 then 500; equal access
				// times fall back to the larger dbTime first, then to name in ascending order.
				Collections.sort(this.entries, (ce1, ce2) -> {
					// Sort -> first have those with the most recent lastAccess time.
					// In case of same lastAccess time, sort by dbTime.
					// In case of same dbTime, sort by file name.
					long lastAccessDiff = ce2.lastAccess - ce1.lastAccess;
					if (lastAccessDiff < 0) {
						return -1;
					}
					if (lastAccessDiff > 0) {
						return 1;
					}
					long dbTimeDiff = ce2.dbTime - ce1.dbTime;
					if (dbTimeDiff < 0) {
						return -1;
					}
					if (dbTimeDiff > 0) {
						return 1;
					}
					return ce1.name.compareTo(ce2.name);
				});
				// Times are in milliseconds: with maxFileAge 3600000, an entry last accessed
				// 3600001 ms ago is removed and both its files are deleted, while one at exactly
				// 3600000 stays.
				long now = System.currentTimeMillis();
				for (Iterator<CacheEntry> it = this.entries.iterator(); it.hasNext();) {
					CacheEntry ce = it.next();
					if (now - ce.lastAccess > this.maxFileAge) {
						it.remove();
						deleteFiles.remove(ce.crcDescrFile);
						removeEntry(ce);
					}
				}
				// now we have the entries sorted, most recent first
				// Check if maximum number of cache entries is exceeded:
				int index = this.entries.size();
				// Count eviction works from the tail, the least recently accessed entries: with
				// maxFileCount 100 and 103 entries, the last three are removed and their files
				// deleted.
				while (index > this.maxFileCount) {
					CacheEntry ce = this.entries.remove(--index);
					removeEntry(ce);
				}
				
				// Files collected during the scan are deleted only after all entries are settled.
				for (File f : deleteFiles) {
					deleteCrcFile(f);
				}
			}
		}
	}

	/**
	 * Reads the side file as "CRC32,Description", split at the first comma so the description may
	 * itself contain commas. Example: "-12345,scan, page 2" yields -12345 and appends "scan, page
	 * 2" to descrOut. A missing side file returns null without other effects.
	 */
	private Integer readCrcDescr(File crcDescrFile, StringBuilder descrOut) 
	{
		if (crcDescrFile.isFile()) 
		{
			Path filePath = crcDescrFile.toPath();
			try {
				String crcDescrV = Files.readString(filePath, StandardCharsets.UTF_8);
				int descrSep = crcDescrV.indexOf(',');
				if (descrSep < 0) {
					ILog.WARNING(getClass(), "Cached database CRC32 and Description file \""+
							crcDescrFile +"\" does not have valid contents \"CRC32,Description\"");
				}
				else {
					try {
						// The value is a signed int as written by store, so negative numbers are
						// valid.
						int retVal = Integer.parseInt(crcDescrV.substring(0, descrSep));
						descrOut.append(crcDescrV.substring(descrSep+1));
						return retVal;
					}
					catch (NumberFormatException e) {
						ILog.WARNING(getClass(), "Failed reading cached database CRC32 and Description file \""+
								crcDescrFile +"\", getting CRC32 from \"CRC32,Description\" "
								+ "(\""+ crcDescrV +"\") error: "+ e.getMessage());
					}
				}
			}
			catch (IOException e) {
				ILog.WARNING(getClass(), "Failed reading cached database CRC32 and "
						+ "Description file \""+ crcDescrFile +"\" error: "+ e.getMessage());
			}
			// remove invalid file.
			try {
				Files.deleteIfExists(filePath);
			}
			catch (IOException e) {
				ILog.WARNING(getClass(), "Failed deleting cached database CRC32 and "
						+ "Description file \""+ crcDescrFile +"\", error: "+ e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Deletes the cached file and its CRC32/Description file.
	 */
	private void removeEntry(CacheEntry ce)
	{
		// Each delete logs and continues on failure, so the side file is still attempted when the
		// data file cannot be removed.
		deleteFile(ce.file);
		deleteCrcFile(ce.crcDescrFile);
	}
	
	private void deleteFile(File cacheFile)
	{
		try {
			// deleteIfExists makes an already missing file a no-op rather than an error.
			Files.deleteIfExists(cacheFile.toPath());
		}
		catch (IOException|InvalidPathException e) {
			ILog.WARNING(getClass(), "Failed deleting cached database file \""+
				cacheFile +"\": "+ e.getMessage());
		}
	}

	private void deleteCrcFile(File cacheFileCrcDescr)
	{
		try {
			Files.deleteIfExists(cacheFileCrcDescr.toPath());
		}
		catch (IOException|InvalidPathException e) {
			ILog.WARNING(getClass(), "Failed deleting cached database CRC32/Description file \""+
					cacheFileCrcDescr +"\": "+ e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param template untrustworthy file name, will be sanitized.
	 * @return a File in the cache directory with a name not found yet in the corresponding database table.
	 */
	public File generateUniqueFile(Object optionalFKID, String template)
			throws SQLException
	{
		Class<?> idClass = null;
		// The id rules match store and delete: an id is required, and must be of the exact class,
		// when the type has an id column; otherwise it is ignored.
		if (this.resourceType.idColumn != null) {
			if (optionalFKID == null) {
				throw new NullPointerException("id must be specified but is null");
			}
			idClass = optionalFKID.getClass();
			if (!idClass.equals(this.resourceType.idClass)) {
				throw new IllegalArgumentException("id class must be "+
						this.resourceType.idClass.getCanonicalName() +
						" but is "+ idClass.getCanonicalName());
			}
		}
		// At most 224 characters (256-32), so a name plus a retry marker stays within the
		// 256-character limit that store enforces.
		if (template.length() > 256-32) {
			throw new IllegalArgumentException("template too long: "+ template.length());
		}
		String fileName = template;
		for (char fc : ILLEGAL_FILE_CHARS) {
			if (fileName.indexOf(fc) >= 0) {
				throw new IllegalArgumentException("Illegal file name character: "+ fc);
			}
		}
		// Keeps only the part after the last '/', then the last '\\', then the last ':', so only
		// the final name component is used. Example: "C:\\tmp\\report.tar.gz" becomes
		// "report.tar.gz".
		int fileSep = fileName.lastIndexOf('/');
		if (fileSep >= 0) {
			fileName = fileName.substring(fileSep+1);
		}
		fileSep = fileName.lastIndexOf('\\');
		if (fileSep >= 0) {
			fileName = fileName.substring(fileSep+1);
		}
		fileSep = fileName.lastIndexOf(':');
		if (fileSep >= 0) {
			fileName = fileName.substring(fileSep+1);
		}
		int indDot = fileName.lastIndexOf('.');
		// The stored extension is taken after the last dot ("gz" in the example), while the suffix
		// below starts at the first dot (".tar.gz"), so retry markers go before the whole suffix.
		String fileNameType = indDot < 0 ? "" : fileName.substring(indDot+1);
		int lenFNT = fileNameType.length();
		if (lenFNT > 16) {
			throw new IllegalArgumentException("fileName extension max length = 16 (is "+
					lenFNT +"): \""+ fileNameType +"\"");
		}
		if (this.disposed) {
			throw new SQLException("Database storage for URN type "+ this.resourceType +" is disposed");
		}

		String suffix = "";
		indDot = fileName.indexOf('.');
		if (indDot >= 0) {
			suffix = fileName.substring(indDot);
			fileName = fileName.substring(0, indDot);
		}
		File cacheFile = null;
		
		System.err.println("> generate unique file name in table "+ this.resourceType.tableName +" using "+ template);

		String additional = "";
		try (Connection con = DBUtilities.getPooledConnection()) {
			con.setAutoCommit(false);
			
			String sql_uniaue_name = "SELECT size FROM " + this.resourceType.tableName
					+ " WHERE filename=?";
			if (this.resourceType.idColumn != null) {
				sql_uniaue_name += " AND "+ this.resourceType.idColumn +"=?";
			}
			try (PreparedStatement stat = con.prepareStatement(
					sql_uniaue_name +" FOR UPDATE")) 
			{
				int countTries = 0;
				for (;;) {
					// The first attempt uses the plain name, such as "report.tar.gz"; later
					// attempts look like "report-417.tar.gz".
					String tryFileName = fileName + additional + suffix;
					
					System.err.println("   - attempting: "+ tryFileName);

					stat.setString(1, tryFileName);
					if (idClass != null) {
						if (idClass == Long.class) {
							stat.setLong(2, (Long)optionalFKID);
						}
						else {
							stat.setString(2, (String)optionalFKID);
						}
					}
					// No row with this name, and this id where there is an id column, exists, so
					// the placeholder row (created, size and crc32 all 0, empty data) is inserted
					// and committed. A later store of the same name with createIfNotExists set
					// finds this row and updates it.
					if (!stat.executeQuery().next()) 
					{
						String sql_insert_entry = "INSERT INTO " + this.resourceType.tableName
								+" (created,size,crc32,data,filename,extension";
						if (this.resourceType.idColumn != null) {
							sql_insert_entry += ","+ this.resourceType.idColumn +") VALUES(0,0,0,?,?,'"+ 
									fileNameType +"',?)";
						}
						else {
							sql_insert_entry += ") VALUES(0,0,0,?,?,'"+ 
									fileNameType +"')";
						}
						
						try (PreparedStatement statIns = con.prepareStatement(sql_insert_entry)) {
							statIns.setBytes(1, EMPTY_DATA);
							statIns.setString(2, tryFileName);
							if (idClass != null) {
								if (idClass == Long.class) {
									statIns.setLong(3, (Long)optionalFKID);
								}
								else {
									statIns.setString(3, (String)optionalFKID);
								}
							}
							try {
								statIns.execute();

								System.err.println("< generated unique file name in table "+ this.resourceType.tableName +": "+ tryFileName);

								cacheFile = new File(this.cacheDir, tryFileName);
								con.commit();
								break;
							}
							catch (SQLException e) {
								System.err.println("      *** Failed "+ tryFileName +" --> "+ e);
								// An insert failure ends the method with the exception, and no
								// further names are tried.
								throw e;
							}
						}
					}
					// Ends the transaction of a taken name, releasing its lock, before the next
					// name is tried.
					con.commit();
					
					// Counts taken names; the 501st one throws, so at most 501 names are checked.
					if (++countTries > 500) {
						throw new SQLException("Tried "+ countTries +" to generate unique file name");
					}
					
					// The random range grows with the attempt count: after the first taken name
					// the number is below 1000000, after the second below 2000000.
					additional = "-" + Utilities.getSecureRandom().nextInt(countTries*1000000);
				}
			}
		}
		// The returned path lies in the cache directory, but no file has been created there.
		return cacheFile;
	}

	/**
	 * 
	 * @param optionalFKID for the id column reference, required when the URNResourceType has an id column.
	 * @param file is the local file to create a backed up version for, this must {@link File#isFile()}
	 *        and will be copied to the cache directory and processed to create the CRC32 and back it
	 *        up into a database entry.
	 * @param descr the description, max 256 characters.
	 * @return true if a new entry was inserted, otherwise false if an existing entry was updated.
	 */
	public final boolean store(Object optionalFKID, File file, 
			String descr, boolean createIfNotExists)
			throws IOException, SQLException
	{
		if (file == null) {
			throw new NullPointerException("file is null");
		}
		if (descr == null) {
			throw new NullPointerException("descr is null");
		}
		Class<?> idClass = null;
		
		if (this.resourceType.idColumn != null) {
			if (optionalFKID == null) {
				throw new NullPointerException("id must be specified but is null");
			}
			idClass = optionalFKID.getClass();
			if (!idClass.equals(this.resourceType.idClass)) {
				throw new IllegalArgumentException("id class must be "+
						this.resourceType.idClass.getCanonicalName() +
						" but is "+ idClass.getCanonicalName());
			}
		}
		
		// Only the final name component is kept, so files from different directories with the same
		// name share one row and one cached file.
		file = Utilities.getCanonicalFile(file);
		String fileName = file.getName();
		if (fileName.isEmpty()) {
			throw new IllegalArgumentException("fileName is empty");
		}
		if (fileName.length() > 256) {
			throw new IllegalArgumentException("fileName max length = 256");
		}
		int indDot = fileName.lastIndexOf('.');
		String fileNameType = indDot < 0 ? "" : fileName.substring(indDot+1);
		int lenFNT = fileNameType.length();
		if (lenFNT > 16) {
			throw new IllegalArgumentException("fileName extension max length = 16 (is "+
					lenFNT +"): \""+ fileNameType +"\"");
		}
		if (descr.length() > 256) {
			throw new IllegalArgumentException("descr max length = 256");
		}
		if (this.disposed) {
			throw new IOException("Database storage for URN type "+ this.resourceType +" is disposed");
		}
		
		File cacheFile = new File(this.cacheDir, fileName);

		// copy into the cache directory unless the file is already located there.
		if (!this.cacheDir.equals(file.getParentFile())) {
			try {
				Files.copy(
						file.toPath(), 
						cacheFile.toPath(), 
						StandardCopyOption.REPLACE_EXISTING
						);
			}
			catch (IOException e) {
				ILog.WARNING(getClass(), "Failed copying file \""+
						file +"\" to database cache directory ("+ this.resourceType +") \"" + 
						this.cacheDir +"\"", e);
				throw e;
			}
			catch (InvalidPathException e) {
				String emsg = "Failed copying file \""+ file +"\" to database cache directory "+
				"("+ this.resourceType +") \""+ this.cacheDir +"\"";
				ILog.WARNING(getClass(), emsg, e); 
				throw new IOException(emsg, e);
			}
		}
		final String sql_exists = "SELECT size FROM " + this.resourceType.tableName +
				" WHERE filename=?";
		String sql_exists_full = sql_exists;

		if (this.resourceType.idColumn != null) {
			sql_exists_full += " AND " + this.resourceType.idColumn +"=?";
		}
		boolean createNew = true;
		int crc = 0;
		sql_exists_full += " FOR UPDATE";
		try (Connection con = DBUtilities.getPooledConnection()) {
			con.setAutoCommit(false);
			
			// When false, no existence check is made and an INSERT is always attempted, so the
			// method returns true if it completes.
			if (createIfNotExists) {
				try (PreparedStatement stat = con.prepareStatement(sql_exists_full)) 
				{
					stat.setString(1, fileName);
					if (idClass != null) {
						if (idClass == Long.class) {
							stat.setLong(2, (Long)optionalFKID);
						}
						else {
							stat.setString(2, (String)optionalFKID);
						}
					}
					try (ResultSet entry = stat.executeQuery()) {
						if (entry.next()) {
							createNew = false;
							String sql_update_entry = "UPDATE " + this.resourceType.tableName
									+" SET created=?,size=?,crc32=?,descr=?,data=? WHERE filename=?";
							if (this.resourceType.idColumn != null) {
								sql_update_entry += " AND "+ this.resourceType.idColumn +"=?";
							}
							try (PreparedStatement stat2 = con.prepareStatement(sql_update_entry)) 
							{
								// Parameters 6 and 7 are bound here; bindFileData fills 1 to 5 and
								// executes the statement.
								stat2.setString(6, fileName);
								if (idClass != null) {
									if (idClass == Long.class) {
										stat2.setLong(7, (Long)optionalFKID);
									}
									else {
										stat2.setString(7, (String)optionalFKID);
									}
								}
								crc = bindFileData(stat2, file, descr);
								// Committed right after the update; createNew stays false, so the
								// insert branch below is skipped.
								con.commit();
							}
						}
					}
				}
			}

			if (createNew)
			{
				String sql_insert_entry = "INSERT INTO " + this.resourceType.tableName
						+" (created,size,crc32,descr,data,filename,extension";
				if (this.resourceType.idColumn != null) {
					sql_insert_entry += ","+ this.resourceType.idColumn +") VALUES(?,?,?,?,?,?,?,?)";
				}
				else {
					sql_insert_entry += ") VALUES(?,?,?,?,?,?,?)";
				}
				try (PreparedStatement stat = con.prepareStatement(sql_insert_entry)) {
					// Filename, extension and optional id take parameters 6 to 8, after the five
					// that bindFileData binds.
					stat.setString(6, fileName);
					stat.setString(7, fileNameType);
					if (idClass != null) {
						if (idClass == Long.class) {
							stat.setLong(8, (Long) optionalFKID);
						} else {
							stat.setString(8, (String) optionalFKID);
						}
					}
					crc = bindFileData(stat, file, descr);
					con.commit();
				}
			}
		}
		// the copy is a cached entry, with its CRC32 and description file
		File cacheFileCrcDescr = new File(this.cacheDir, fileName+".crc32_descr");
		// Written after the database commit with the CRC32 returned by bindFileData; the startup
		// scan accepts a cached file only through this side file.
		Files.writeString(cacheFileCrcDescr.toPath(), crc + "," + descr, StandardCharsets.UTF_8);
		BasicFileAttributes attribs = Files.readAttributes(cacheFile.toPath(), BasicFileAttributes.class);
		synchronized (this.entries) {
			// An older entry of the same name is replaced, and the new one goes first as most
			// recently accessed, making it the last to be trimmed by count.
			this.entries.removeIf(ce -> ce.name.equals(fileName));
			this.entries.add(0, new CacheEntry(cacheFile, cacheFileCrcDescr, attribs.creationTime().toMillis(),
					(int)attribs.size(), crc, descr, System.currentTimeMillis()));
		}
		// This may evict other entries if the insertion pushed the list past maxFileCount.
		trimCache();
		return createNew;
	}

	/**
	 * Reads the file twice: once to compute the CRC32 and count bytes, then as the stream bound to
	 * the data parameter. Comparing the count with the attribute size detects a file whose size
	 * changed after its attributes were read.
	 */
	private int bindFileData(PreparedStatement stat, File localFile, String fileDescr)
			throws IOException, SQLException
	{
		// bind created, size, crc32, descr and data as parameters 1 to 5, then execute; returns the crc32.
		long fileCreated;
		long fileSize;
		byte[] buffer = new byte[8192];
		CRC32 crc32 = new CRC32();
		int nread;
		try {
			BasicFileAttributes attribs = Files.readAttributes(localFile.toPath(), BasicFileAttributes.class);
			fileCreated = attribs.creationTime().toMillis();
			fileSize = attribs.size();
		}
		catch (InvalidPathException e) {
			throw new IOException("Invalid path", e);
		}
		
		// Checked before any reading, so an oversized file is rejected before anything is sent to
		// the database.
		if (fileSize > this.resourceType.maxSize) {
			throw new IOException("File is too large ("+ fileSize +", max "+ this.resourceType.maxSize +")");
		}
		
		int totalRead = 0;
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(localFile))) {
			while ((nread = in.read(buffer)) >= 0) {
				crc32.update(buffer, 0, nread);
				totalRead += nread;
			}
		}
		if (totalRead != fileSize) {
			throw new IOException("Invalid read size = "+ totalRead +", file size = "+ fileSize);
		}

		stat.setLong(1, fileCreated);
		stat.setInt(2, totalRead);
		// CRC32.getValue returns an unsigned 32-bit value in a long; narrowing keeps the same 32
		// bits as a signed int, so 4294967295 becomes -1, matching the side file text that
		// readCrcDescr parses.
		stat.setInt(3, (int)crc32.getValue());
		stat.setString(4, fileDescr);
		try (BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(localFile))) {
			// The stream stays open until execute returns, because the driver reads it during
			// execution.
			stat.setBinaryStream(5, in2);
			stat.execute();
		}
		return (int)crc32.getValue();
	}

	public final boolean deleteByName(Object optionalFKID, String fileName)
			throws IOException, SQLException
	{
		// The name is resolved against the cache directory; delete canonicalizes it and uses only
		// its final component.
		return delete(optionalFKID, new File(this.cacheDir, fileName));
	}

	public final boolean delete(Object optionalFKID, File file) throws IOException, SQLException 
	{
		Class<?> idClass = null;
		if (this.resourceType.idColumn != null) {
			if (optionalFKID == null) {
				throw new NullPointerException("id must be specified but is null");
			}
			idClass = optionalFKID.getClass();
			if (!idClass.equals(this.resourceType.idClass)) {
				throw new IllegalArgumentException("id class must be "+
						this.resourceType.idClass.getCanonicalName() +
						" but is "+ idClass.getCanonicalName());
			}
		}
		file = Utilities.getCanonicalFile(file);
		String fileName = file.getName();
		if (fileName.isEmpty()) {
			throw new IllegalArgumentException("fileName is empty");
		}
		if (fileName.length() > 256) {
			throw new IllegalArgumentException("fileName max length = 256");
		}
		if (this.disposed) {
			throw new SQLException("Database storage for URN type "+ this.resourceType +" is disposed");
		}
		
		int countDeleted = 0;
		String sql_delete = "DELETE FROM " + this.resourceType.tableName +
				" WHERE filename=?";
		if (this.resourceType.idColumn != null) {
			sql_delete += " AND "+ this.resourceType.idColumn +"=?";
		}
		try (Connection con = DBUtilities.getPooledConnection()) {
			// The delete is a single statement, so autocommit is enough.
			con.setAutoCommit(true);
			
			try (PreparedStatement stat = con.prepareStatement(sql_delete))
			{
				stat.setString(1, fileName);
				if (idClass != null) {
					if (idClass == Long.class) {
						stat.setLong(2, (Long)optionalFKID);
					}
					else {
						stat.setString(2, (String)optionalFKID);
					}
				}
				countDeleted = stat.executeUpdate();
			}
		}
		
		// Remove the cache entry if it exists in this DatabaseFileCache:
		synchronized (this.entries)
		{
			// At most one entry matches, since store replaces entries by name, so the loop stops
			// at the first match.
			for (Iterator<CacheEntry> it = this.entries.iterator(); it.hasNext();)
			{
				CacheEntry ce = it.next();
				if (ce.name.equals(fileName))
				{
					it.remove();
					break;
				}
			}
		}
		// Local files are deleted even when no row matched, which also removes leftover cache
		// files.
		File cacheFile = new File(this.cacheDir, fileName);
		deleteFile(cacheFile);
		File cacheFileCrcDescr = new File(this.cacheDir, fileName+".crc32_descr");
		deleteCrcFile(cacheFileCrcDescr);
		trimCache();
		// True when at least one row was removed, whether or not local files existed.
		return countDeleted != 0;
	}

	/**
	 * Count excess is cut from the tail of the list, where the least recently accessed entries
	 * sit; entries older than maxFileAge are then removed and their files deleted.
	 */
	private void trimCache()
	{
		final ArrayList<CacheEntry> invalidateList = new ArrayList<>();

		synchronized (this.entries) {
			int currCount = this.entries.size();
			while (currCount > this.maxFileCount) {
				CacheEntry ce = this.entries.remove(--currCount);
				invalidateList.add(ce);
			}

			// The same age rule as the startup scan, applied here under the list lock.
			long now = System.currentTimeMillis();
			for (Iterator<CacheEntry> it = this.entries.iterator(); it.hasNext();) {
				CacheEntry ce = it.next();
				if (now - ce.lastAccess > this.maxFileAge) {
					invalidateList.add(ce);
					it.remove();
					removeEntry(ce);
				}
			}
		}
	}

	@Override
	public final int hashCode()
	{
		// Consistent with equals, which compares the same two fields.
		return Objects.hash(this.resourceType, this.cacheDir);
	}

	@Override
	public final boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		else if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DatabaseFileCache dbc = (DatabaseFileCache)o;
		// Two caches are equal when they serve the same resource type object and the same
		// canonical directory.
		return this.resourceType == dbc.resourceType && this.cacheDir.equals(dbc.cacheDir);
	}

	@Override
	public final String toString()
	{
		String ret = getClass().getName()
				+"[type="+ this.resourceType
				+",cacheDir="+ this.cacheDir
				;
		if (this.disposed) {
			ret +=",disposed";
		}
		return ret + "]";
	}
}
