/*
 * Holds one application's per-session runtime state: the virtual spaces passed in, plus panel and
 * context-menu containers that it creates. References to runtime properties are resolved through
 * these containers before falling back to the AppFactory. The constructor stores the instance in
 * the SessionInfo private data under STORAGE_NAME, where getSessionInstance reads it back for the
 * current session, and it adds the panel and menu container roots to the client props.
 */
package com.galvedor.server.app;

import com.galvedor.SessionInfo;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;

public class RuntimeApp implements IRuntimeReferenceLookup {
	
	public static final String					STORAGE_NAME			= RuntimeApp.class.getName();
	private final AppFactory					appFactory;
	private final IVirtualsContainer<VirtualSpace>	virtualSpaces;
	private final IVirtualsContainer<UIPanelBase>	panels;
	private final IVirtualsContainer<UIContextMenu>	contextMenus;
	/**
	 * Lookup order for getVirtualizedPropFromReference: virtual spaces, then panels, then context
	 * menus.
	 */
	private final ArrayList<IVirtualsContainer<?>>	containers				= new ArrayList<>();
	private final EnvProps						environment;
	
	public static RuntimeApp getSessionInstance() {
		final SessionInfo si;
		
		si = SessionInfo.getSessionInfo();
		
		// Returns null when there is no current session.
		return si == null ? null : si.getPrivateData( STORAGE_NAME, RuntimeApp.class );
	}
	
	public RuntimeApp( SessionInfo si, AppFactory factory, PropMgr m, ClientProps props, IFocusEngineProvider eli, IVirtualsContainer<VirtualSpace> virtualSpaces ) {
		final VirtualsContainer<UIPanelBase>	panelContainer;
		final VirtualsContainer<UIContextMenu>	menuContainer;
		
		// Registered first, so the session can reach this instance.
		si.setPrivateData( STORAGE_NAME, this );
		appFactory = factory;
		environment = props.getEnvironment();
		this.virtualSpaces =  virtualSpaces;
		containers.add( virtualSpaces );
		panelContainer = new VirtualsContainer<>( "panel", Atom.PANEL, UIPanelBase.class, m, eli, this, false );
		panels = panelContainer;
		containers.add( panelContainer );
		menuContainer = new VirtualsContainer<>( "panel", Atom.CONTEXT_MENU, UIContextMenu.class, m, eli, this, false );
		contextMenus = menuContainer;
		containers.add( menuContainer );
		
		props.addProp2( menuContainer.getContainer() );
		
		props.addProp2( panelContainer.getContainer() );
	}
	
	public void dispose() {
		for ( IVirtualsContainer<?> l : containers ) {
			// Only containers that report being per-session instances are disposed; the list is
			// emptied either way.
			if ( l.isClientSessionInstance() ) {
				l.dispose();
			}
		}
		
		containers.clear();
	}
	
	public String getAppID() {
		return appFactory.getAppID();
	}
	
	@Override
	public AppFactory getAppFactory() {
		return appFactory;
	}
	
	public IVirtualsContainer<VirtualSpace> getVirtualSpace() {
		return virtualSpaces;
	}
	
	public IVirtualsContainer<UIPanelBase> getPanels() {
		return panels;
	}
	
	public IVirtualsContainer<UIContextMenu> getContextMenus() {
		return contextMenus;
	}
	
	public GProp<?> getVirtualizedPropFromReference( String reference ) {
		GProp<?> p;
		
		for ( IVirtualsContainer<?> l : containers ) {
			p = l.getVirtualizedPropFromReference( reference );
			
			if ( p != null ) return p;
		}
		
		return null;
	}
	
	@Override
	public GProp<?> getRuntimePropFromReference( String reference, boolean exception ) {
		GProp<?> p;
		
		// The marker must appear after the first character; a reference that starts with it goes
		// straight to the factory. For example, "app:/panel/x" tries panels, then context menus,
		// and on a miss with exception true passes on to the factory with that flag.
		if ( reference.indexOf( ":/vs/" ) > 0 ) {
			p = virtualSpaces.getVirtualizedPropFromReference( reference );
			// With exception false, a miss returns null here instead of asking the factory.
			if ( p != null || !exception ) return p;
		} else if ( reference.indexOf( ":/panel/" ) > 0 ) {
			p = panels.getVirtualizedPropFromReference( reference );
			
			if ( p != null ) return p;
			
			p = contextMenus.getVirtualizedPropFromReference( reference );
			if ( p != null || !exception ) return p;
		}
		
		return appFactory.getRuntimePropFromReference( reference, exception );
	}
	
	@Override
	public PropCnr getRootFromName( GProp<?> base, String root ) {
		return appFactory.getRootFromName( base, root );
	}
	
	@Override
	public EnvProps getEnvironment() {
		return environment;
	}
}
