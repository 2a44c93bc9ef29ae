/*
 * Watches an application's files and directories for changes so AppDefinition can decide whether
 * to reload. Files and directories are first recorded with addFile, addDirectory or addFiles, each
 * taking a FileSnapshot. start then registers the recorded directories with a WatchService and
 * runs watchLoop on its own thread. watchLoop sets the changed flag on any create or delete event,
 * or when a modify or overflow event leads checkChanged to find a snapshot that no longer matches
 * the disk, and then stops watching. clear and stopWatching close the service, which ends the
 * loop.
 */
package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HotDeploy {
	
	private static final File[]							EMPTY_FILES		= new File[ 0 ];
	private static final WatchEvent.Kind<?>[]			WATCH_KINDS		= {
			StandardWatchEventKinds.ENTRY_CREATE,
			StandardWatchEventKinds.ENTRY_DELETE,
			StandardWatchEventKinds.ENTRY_MODIFY
	};
	
	private final AppDefinition							app;
	/**
	 * Directories that start registers with the watch service; membership also stops addTree from
	 * revisiting a directory.
	 */
	private final HashSet<File>							watchedDirectories	= new HashSet<>();
	private final HashMap<File, FileSnapshot>			snapshots		= new HashMap<>();
	private WatchService								watchService;
	private Thread										watchThread;
	private boolean										changed;
	
	/**
	 * For a file, remembers its length and modification time; for a directory, its child listing.
	 * children == null marks a file snapshot.
	 */
	private static class FileSnapshot {
		private final File	file;
		private long		length, lastModified;
		private File[]		children;
		
		private FileSnapshot( File file ) {
			this.file = file;
			
			if ( file.isFile() ) {
				length = file.length();
				lastModified = file.lastModified();
			} else {
				children = file.listFiles();
				// An unreadable directory is recorded as empty, so hasChanged compares against an
				// empty array rather than null.
				if ( children == null ) children = HotDeploy.EMPTY_FILES;
			}
		}
		
		private FileSnapshot( File file, File[] children ) {
			this.file = file;
			this.children = children;
		}
		
		private boolean hasChanged() {
			File[] a;
			
			if ( children == null ) {
				return file.length() != length || file.lastModified() != lastModified;
			}
			
			a = file.listFiles();
			
			if ( a == null ) a = HotDeploy.EMPTY_FILES;
			
			// Compares element by element, so a listing returned in a different order also counts
			// as a change.
			return !Arrays.equals( a, children );
		}
	}
	
	HotDeploy( AppDefinition app ) {
		this.app = app;
	}
	
	public void addFile( File file ) {
		File p;
		
		// A directory passed here is recorded by its listing only and is not walked; addFiles
		// walks trees.
		if ( file.isDirectory() ) {
			addDirectory( file );
			return;
		}
		
		synchronized ( snapshots ) {
			p = file.getParentFile();
			
			// The parent directory is recorded because the watch service reports events per
			// directory, not per file.
			if ( p != null ) addDirectory( p );
			
			snapshots.put( file, new FileSnapshot( file ) );
		}
	}
	
	public File[] addDirectory( File directory ) {
		
		synchronized ( snapshots ) {
			// An already-watched directory yields an empty array, which ends addTree's recursion
			// there.
			if ( !watchedDirectories.add( directory ) ) {
				return EMPTY_FILES;
			}
			
			File[] a = directory.listFiles();
			
			if ( a == null ) {
				a = EMPTY_FILES;
			}
			
			snapshots.put( directory, new FileSnapshot( directory, a ) );
			
			return a;
		}
	}
	
	/**
	 * Uses the caller's listing instead of reading the directory again.
	 */
	public File[] addDirectory( File directory, File[] files ) {
		
		synchronized ( snapshots ) {
			if ( !watchedDirectories.add( directory ) ) {
				return EMPTY_FILES;
			}
			
			if ( files == null ) {
				files = EMPTY_FILES;
			}
			
			snapshots.put( directory, new FileSnapshot( directory, files ) );
			
			return files;
		}
	}
	
	/**
	 * Walks the tree recursively, recording each subdirectory and snapshotting each file.
	 */
	private void addTree( File dir ) {
		for ( File s : addDirectory( dir ) ) {
			if ( s.isDirectory() ) {
				addTree( s );
			} else {
				addFile( s );
			}
		}
	}
	
	void addFiles( Set<File> files ) {
		for ( File s : files ) {
			if ( s.isDirectory() ) {
				addTree( s );
			} else {
				addFile( s );
			}
		}
	}
	
	void start() {
		try {
			// A second start only logs and leaves the running watcher alone.
			if ( watchService != null ) {
				ILog.SEVERE( getClass(), "HotDeply error: already started watching for application ID " + app.id );
				return;
			}
			
			watchService = FileSystems.getDefault().newWatchService();
			
			try {
				// Reflectively takes the first constant of the JDK's extended modifier enum. If
				// the class is absent or registration fails, the catch below registers every
				// directory separately.
				WatchEvent.Modifier w =
						( (
								WatchEvent.Modifier[]
								) this.getClass().getClassLoader().loadClass(
										"com.sun.nio.file.ExtendedWatchEventModifier"
										).getEnumConstants()
								)[ 0 ];
				
				
				ArrayList<Path> dirs = new ArrayList<>();
				
				for ( File f : watchedDirectories ) {
					dirs.add( Utilities.getCanonicalFile( f ).toPath() );
				}
				
				// Sorting by path string puts each directory right after its ancestors, so one
				// pass registers only the top-most ones; for example, /a, /a/b and /c register /a
				// and /c.
				dirs.sort( ( Path p1, Path p2 ) -> p1.toString().compareTo( p2.toString() ) );
				
				Path p0 = null;
				
				for ( Path p : dirs ) {
					if ( p0 == null ) {
						p0 = p;
					} else if ( !p.startsWith( p0 ) ) {
						p0 = p;
					} else {
						// p is daughter of p0 and thus monitored through it
						continue;
					}
					
					p0.register( watchService, WATCH_KINDS, w );
				}
			} catch ( Throwable t ) {
				// The fallback registers each recorded directory on its own, without the modifier
				// and without skipping subdirectories.
				for ( File f : watchedDirectories ) {
					f.toPath().register( watchService, WATCH_KINDS );
				}
			}
			
			ILog.INFO( getClass(), "Begin hot deploy watch of app ID \"" + app.id + "\"" );
			
			VirtualThreads.getVirtualThreads().startThread(
					() -> {
						watchLoop();
					},
					"HotDeploy-" + app.id,
					1
					);
			
		} catch ( Throwable t ) {
			ILog.SEVERE( getClass(), "Failed starting hot deploy watch service for app ID \"" + app.id + "\"", t );
			// Closes any service opened before the failure.
			stopWatching();
		}
	}
	
	boolean isChanged() {
		return changed;
	}
	
	private void watchLoop() {
		// Recorded so stopWatching can interrupt this thread while it is blocked in take.
		watchThread = Thread.currentThread();
		while ( true ) {
			// The loop ends after the first detected change.
			if ( changed ) break;
			
			WatchKey key;
			
			try {
				key = watchService.take();
			} catch ( InterruptedException e ) {
				break;
			} catch ( ClosedWatchServiceException e ) {
				// The service was closed by stopWatching, so the final stopWatching call is
				// skipped.
				return;
			}
			
			for ( WatchEvent<?> event : key.pollEvents() ) {
				
				WatchEvent.Kind<?> kind;
				File 	file;
				boolean wasChanged, stop;
				
				kind = event.kind();
				
				// Created or deleted entries need no snapshot check; they always require a reload.
				if ( kind == StandardWatchEventKinds.ENTRY_CREATE ) {
					file = ( (Path)event.context() ).toFile().getAbsoluteFile();
					ILog.INFO( getClass(), "App ID \"" + app.id + "\" hot deploy created " + ( file.isDirectory() ? "directory" : "file" ) + " " + file.getPath() + ": reloading of app is required" );
					changed = true;
					break;
				} else if ( kind == StandardWatchEventKinds.ENTRY_DELETE ) {
					file = ( (Path)event.context() ).toFile().getAbsoluteFile();
					ILog.INFO( getClass(), "App ID \"" + app.id + "\" hot deploy deleted " + ( file.isDirectory() ? "directory" : "file" ) + " " + file.getPath() + ": reloading of app is required" );
					changed = true;
					break;
				}
				
				// Overflow means events were lost, so every snapshot is compared.
				if ( kind == StandardWatchEventKinds.OVERFLOW ) {
					wasChanged = changed;
					
					if ( checkChanged( null ) ) {
						if ( !wasChanged ) ILog.INFO( getClass(), "App ID \"" + app.id + "\" hot deploy changed (multiple resources): reloading of app is required" );
						break;
					}
					
					continue;
				}
				
				file = ( (Path)event.context() ).toFile().getAbsoluteFile();
				
				// A modify event checks its own snapshot first and then all the others.
				stop = checkChanged( file );
				
				ILog.INFO( getClass(), "App ID \"" + app.id + "\" hot deploy changed " + ( file.isDirectory() ? "directory" : "file" ) + " " + file.getPath() + ( changed ? ": reloading of app is required" : ": no change of app" ) );
				
				if ( stop ) break;
			}
			
			// Resetting re-arms the key so further events for that directory are queued.
			key.reset();
		}
		
		stopWatching();
	}
	
	private boolean checkChanged( File file ) {
		if ( file != null ) {
			FileSnapshot f = snapshots.get( file );
			
			if ( f != null && f.hasChanged() ) {
				changed = true;
				return true;
			}
		}
		
		// Also reached when the given file has no snapshot or shows no change, so a modify event
		// on an unrecorded child can still be caught through its directory's listing.
		for ( FileSnapshot f : snapshots.values() ) {
			if ( f.hasChanged() ) {
				changed = true;
				return true;
			}
		}
		
		return false;
	}
	
	void clear() {
		stopWatching();
		
		synchronized ( snapshots ) {
			// Snapshots are discarded only after the service is closed.
			snapshots.clear();
		}
	}
	
	private void stopWatching() {
		WatchService	s;
		Thread			t;
		
		s = watchService;
		
		// Nulled first so repeated calls, including the one at the end of watchLoop, return at the
		// check below.
		watchService = null;
		
		if ( s == null ) return;
		
		try {
			s.close();
		} catch ( IOException e ) {}
		
		ILog.INFO( getClass(), "End hot deploy watch of app ID \"" + app.id + "\"" );
		
		t = watchThread;
		
		watchThread = null;
		
		// The interrupt wakes the thread if it is still blocked.
		if ( t != null ) t.interrupt();
	}
}
