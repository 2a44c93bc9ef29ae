/*
 * Loads a built-in system application from a jar bundled as a class-path resource and keeps it in
 * static fields shared by the whole server. loadApp reads the jar into memory, builds an
 * AppFactory over a minimal IAppLoader that only parses property trees, and keeps the first module
 * project as the root for getProperty lookups. dispose releases the factory and the root.
 * getAppFactory, getModuleRoot and getPublicVAPIDKey return null before loadApp.
 */
package com.galvedor.server.app;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PushProps;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.util.MemoryJarFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.jar.JarInputStream;

public class SystemApp {
	
	private static AppFactory			appFactory;
	private static ModuleProjectPropCnr	moduleRoot;
	private static String				publicVapidKey;
	
	public static void loadApp( PropFactory propFactory, PropMgr propMgr ) throws PropException, IOException {
		IAppLoader		loader;
		MemoryJarFile	jarFile;
		URL				url;
		
		url = SystemApp.class.getResource( "/resources/iiziSystem.jar" );
		
		if ( url == null ) throw new IOException( "System app not found" );
		
		// Executor and plugin lookups return null; only property-tree loading is delegated to the
		// given factory and manager.
		loader = new IAppLoader() {
			
			@Override
			public ExecutorService getExecutorService() {
				return null;
			}
			
			@Override
			public List<IPluginDescriptor<?>> loadPlugins( String packageName ) throws IOException {
				return null;
			}
			
			@Override
			public PropMgr getPropertyManager() {
				return propMgr;
			}
			
			@Override
			public PropCnr loadFile( String serverFileName, InputStream inputStream ) throws IOException, PropException {
				return propFactory.loadPropTree( propMgr, serverFileName, inputStream, true );
			}
			
			@Override
			public PropCnr loadFile( File file ) throws IOException, PropException {
				return propFactory.loadPropTree( propMgr, file, true );
			}
		};
		
		try ( JarInputStream jis = new JarInputStream( url.openStream(), true ) ) {
			// The whole jar is read into memory, so the stream can be closed right after.
			jarFile = MemoryJarFile.createJarFile( jis, -1L );
		}
		
		appFactory = new AppFactory( "iiziSystem", null, loader, jarFile, null );
		
		// No class loader is supplied, and the set that collects loaded files is discarded.
		appFactory.prepare( null, new HashSet<>() );
		
		// An empty module project array throws here; otherwise the first module project becomes
		// the root.
		moduleRoot = appFactory.getAppRoot().getModuleProjects()[ 0 ];
		
		PushProps p = moduleRoot.getPushProps();
		
		// The key stays null when the module has no push settings.
		if ( p != null ) publicVapidKey = p.getPublicVAPIDKey();
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends GProp<?>> T getProperty( String propPath, Class<T> expected ) {
		GProp<?> p;
		
		p = moduleRoot.getPropFromPath( propPath );
		
		// Returns null for an unknown path; a property of another type makes cast throw
		// ClassCastException.
		return p == null ? null : expected.cast( p );
	}
	
	public static AppFactory getAppFactory() {
		return appFactory;
	}
	
	public static ModuleProjectPropCnr getModuleRoot() {
		return moduleRoot;
	}
	
	public static String getPublicVAPIDKey() {
		return publicVapidKey;
	}
	
	public static void dispose() {
		final AppFactory				af;
		final ModuleProjectPropCnr	p;
		
		af = appFactory;
		
		// Fields are cleared before disposing, so a second call does nothing.
		appFactory = null;
		
		if ( af != null ) af.dispose();
		
		p = moduleRoot;
		
		moduleRoot = null;
		
		if ( p != null ) p.dispose();
	}
}
