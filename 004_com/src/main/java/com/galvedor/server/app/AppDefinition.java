/*
 * Holds one server application's definition, either a packaged jar or a file location with
 * optional module project directories, and owns the AppFactory built from it. loadApplication
 * builds the first factory, registers this definition with the ServerShell and starts the
 * HotDeploy watcher. reload later builds a replacement factory, swaps it in under the lock,
 * disposes the old one and passes both to each IAppChangedListener. The lock guards the factory,
 * hotDeploy and sessionFileProvider fields, and dispose stops the watcher, notifies listeners and
 * releases the session file provider.
 */
package com.galvedor.server.app;

import com.galvedor.AutoLock;
import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;
import com.galvedor.server.devel.ModuleProject;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.urn.URNResourceType;
import com.galvedor.util.IJarFile;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;

public class AppDefinition {
	
	public final String		id;
	private final String	environment;
	
	// application definition
	private final File								appFile;
	private final IJarFile							jarFile;
	/**
	 * Non-null only when constructed without an app file; insertion order fixes the order in which
	 * module projects are loaded.
	 */
	private final LinkedHashSet<File>				moduleDirectories;
	
	// loaded Factory and associated items
	private final AutoLock							lock					= new AutoLock();
	private final GenericListener<IAppChangedListener>	listeners			= new GenericListener<>(IAppChangedListener.class);
	/**
	 * Set by loadApplication and replaced by reload under the lock.
	 */
	private AppFactory								factory;
	
	// hot deploy
	private boolean									modulesLoaded;
	private HotDeploy								hotDeploy;
	
	// shell where this application is registered
	private ServerShell								shell;
	
	// session file provider
	private WSFileProvider							sessionFileProvider;
	
	public AppDefinition( DBApp app, boolean liveDeploy ) {
		id = app.appID;
		environment = app.environment;
		appFile = Utilities.getCanonicalFile( new File( app.path ) );
		jarFile = app.jar;
		moduleDirectories = null;
		// Jar-backed definitions never get a watcher, since reload refuses them anyway.
		hotDeploy = liveDeploy && jarFile == null ? new HotDeploy( this ) : null;
	}
	
	public AppDefinition( String id, String environment, File appFile, boolean liveDeploy ) {
		this.id = id;
		this.environment = environment;
		this.appFile = appFile;
		jarFile = null;
		// A null appFile means the application is assembled from module directories added later
		// through addModuleDirectory.
		moduleDirectories = appFile == null ? new LinkedHashSet<>() : null;
		hotDeploy = liveDeploy ? new HotDeploy( this ) : null;
	}
	
	public void dispose() {
		disposeHotDeploy();
		
		final AppFactory f;
		
		// Captured once so every listener receives the same factory instance.
		f = factory;
		
		listeners.forEach(
				( l ) -> {
					l.onAppDisposed( this, f );
				}
				);
		
		shell = null;
		
		final WSFileProvider sfp;
		
		sfp = sessionFileProvider;
		
		if ( sfp != null ) sfp.disposeNoThrow( true );
	}
	
	public boolean addListener( IAppChangedListener listener ) {
		return listeners.addListener( listener );
	}
	
	public boolean removeListener( IAppChangedListener listener ) {
		return listeners.removeListener( listener );
	}
	
	public AppFactory getFactory() {
		return factory;
	}
	
	public void addModuleDirectory( File dir ) throws IOException {
		// Only the module-based constructor creates the set, so jar or file definitions reject
		// directories.
		if ( moduleDirectories == null ) {
			throw new IOException( "Application definition '" + id + "' is a compiled iiziApp and cannot accept Module project directory '" + dir + "'" );
		}
		
		// Duplicates are rejected rather than silently ignored.
		if ( !moduleDirectories.add( dir ) ) {
			throw new IOException( "Module project directory '" + dir + "' is already specified" );
		}
	}
	
	public boolean hasAppChanged() {
		if ( appFile != null ) {
			// Held so reload cannot swap the factory in the middle of the check.
			try ( AutoLock l = lock.lock() ) {
				if ( factory.getJarFile().hasChanged() ) return true;
			}
		}
		
		HotDeploy h;
		
		h = hotDeploy;
		
		return h != null && h.isChanged();
	}
	
	public String getServerEnvironmentName() {
		return environment;
	}
	
	public void loadApplication( ServerShell shell ) throws PropException, IOException, ServerApplicationSetupException {
		final HotDeploy h;
		
		h = hotDeploy;
		
		// The watcher is handed to createFactory so it records the application files before start
		// registers their directories.
		factory = createFactory( shell, h );
		
		shell.registerApplication( id, this );
		
		this.shell = shell;
		
		// Started last, because start registers only the directories recorded so far.
		if ( h != null ) h.start();
	}
	
	public boolean isHotDeployEnabled() {
		return hotDeploy != null;
	}
	
	public boolean reload( ServerShell shell, boolean force ) throws PropException, IOException, ServerApplicationSetupException {
		final HotDeploy h, hd;
		final AppFactory f, of;
		final ServerSettings settings;
		final long  tm;
		
		// Packaged jars are never reloaded; the caller gets false.
		if ( jarFile != null ) return false;
		
		tm = System.currentTimeMillis();
		
		try ( AutoLock l = lock.lock() ) {
			// Forcing, or a previous failed load (modulesLoaded false), skips the change test;
			// otherwise an unchanged app returns false without doing any work.
			if ( modulesLoaded && !force && !hasAppChanged() ) return false;
			
			h = hotDeploy;
		}
		
		ILog.INFO(
				getClass(),
				force ? "Forced reload of application ID " + id : modulesLoaded ? "Hot deploy reloading application ID " + id : "Attempting reload of previous failed loading of application ID " + id
				);
		
		// A fresh watcher collects the new factory's files. The old one keeps running until the
		// new factory is built, so if createFactory throws, the current factory and watcher stay
		// in place.
		hd = h != null ? new HotDeploy( this ) : null;
		
		f = createFactory( shell, hd );
		
		try ( AutoLock l = lock.lock() ) {
			// The old watcher is cleared only after the replacement factory exists.
			if ( h != null ) {
				hotDeploy = hd;
				h.clear();
			}
			
			of = factory;
			factory = f;
		}
		
		settings = shell.getServerProperties().getServerSettings();
		
		settings.onApplicationLoad( f );
		
		if ( hd != null ) hd.start();
		
		// The old factory is disposed only after the new one is live and its watcher started;
		// after an earlier failed load it is null.
		if ( of != null ) {
			of.dispose();
			
			settings.onApplicationUnload( of );
		}
		
		ILog.INFO(
				getClass(),
				"Application ID " + id + " has been hot deploy reloaded from " + factory.getAppFileSystemLocation() +
					"\n\n***\n***\n*** APPLICATION HOT DEPLOY AUTOMATICALLY RELOADED: APP ID = " + id + "  @" + ( System.currentTimeMillis() - tm ) + " ms ***\n***\n***\n"
				);
		
		listeners.forEach(
				( l ) -> {
					// Listeners receive the new factory and the previous one, which may be null.
					l.onAppLoaded( this, f, of );
				}
				);
		
		return true;
	}
	
	private AppFactory createFactory( ServerShell shell, HotDeploy hd ) throws PropException, IOException, ServerApplicationSetupException {
		boolean			err;
		AppFactory		f;
		
		if ( jarFile != null ) {
			f = new AppFactory( id, environment, shell, jarFile, this );
		
			err = true;
		
			try {
				
				f.initialize( shell );
				
				err = false;
			} finally {
				// err is still true if initialize threw, so the factory is disposed before the
				// exception propagates.
				if ( err ) f.dispose();
			}
			
			return f;
		}
		
		// Without an app file, at least one module directory must have been added.
		if ( appFile == null && moduleDirectories != null && moduleDirectories.isEmpty() ) throw new IOException( "Application Module(s) not defined" );
		
		err = true;
		
		f = new AppFactory( id, environment, shell, appFile, this );
		
		try {
			f.initialize( shell );
			
			if ( appFile != null || moduleDirectories != null ) {
				if ( appFile != null && hd != null ) hd.addFile( appFile );
				
				if ( moduleDirectories != null ) {
					for ( File mdir : moduleDirectories ) {
						
						f.addModuleProject(
								ModuleProject.loadModuleProject(
										shell,
										mdir,
										hd,
										true
										)
								);
					}
				}
				
				LinkedHashSet<File> loadedFiles = new LinkedHashSet<>();
				
				// prepare fills loadedFiles with the files it read, and these become the watcher's
				// file set.
				f.prepare( shell.getClass().getClassLoader(), loadedFiles );
				
				err = false;
				
				modulesLoaded = true;
				
				if ( hd != null ) hd.addFiles( loadedFiles );
			}
		} finally {
			// On any failure the partly filled watcher and the factory are discarded and the
			// exception propagates.
			if ( err ) {
				
				if ( hd != null ) hd.clear();
				
				f.dispose();
			}
		}
		
		return f;
	}
	
	public void disposeHotDeploy() {
		try ( AutoLock l = lock.lock() ) {
			HotDeploy h;
			
			h = hotDeploy;
			
			// Nulled before clearing so hasAppChanged and reload see no watcher afterwards.
			hotDeploy = null;
			
			if ( h != null ) h.clear();
		}
	}
	
	public WSFileProvider getAppSessionFileProvider() throws IOException {
		final ServerShell sh;
		
		sh = shell;
		
		// Needs the shell set by loadApplication; after dispose resets it, this throws again.
		if ( sh == null ) throw new IllegalStateException( "Application is not yet loaded" );
		
		try ( AutoLock l = lock.lock() ) {
			// Created lazily on first call and cached for later calls.
			if ( sessionFileProvider == null ) {
				sessionFileProvider = sh.getFileProviderEngine().getCreateFileProvider(
						URNResourceType.APPLICATION_VOLATILE, "Application ID " + id, id, id, true, sh.getServerSettings()
						);
			}
			
			return sessionFileProvider;
		}
	}
}
