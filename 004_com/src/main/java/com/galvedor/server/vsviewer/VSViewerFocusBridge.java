/*
 * Builds a property container for a viewer client and keeps the client's focus property in step
 * with a focus engine. The container holds proxies to the app session's virtual-space container
 * and to each module project's "vs" sub-container. The constructor registers this object as a
 * focus listener and pushes the current focus once. Only after that does it attach the container
 * to the client properties. Later focus events go through onFocusChanged, and dispose must be
 * called to unregister the listener.
 */
package com.galvedor.server.vsviewer;

import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.server.app.VirtualsContainer;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;

class VSViewerFocusBridge implements IFocusListener
{
	private final VSViewerTransactionProcessor processor;
	private final AppSessionGyro appSession;
	private final ClientProps clientProps;
	private final IFocusEngine focusEngine;

	VSViewerFocusBridge (VSViewerTransactionProcessor processor,
							AppSessionGyro appSession, ClientProps clientProps, boolean readOnly)
	{
		this.processor = processor;
		this.appSession = appSession;
		this.clientProps = clientProps;

		System.err.println ("VSViewer session, readOnly = " + readOnly);

			// Build the VSViewer property container with proxies ...
		ServerVSViewerPropCnr vsViewerPropCnr = new ServerVSViewerPropCnr ();
		VirtualsContainer virtualSpaceVirtualsContainer =
							(VirtualsContainer) appSession.getVirtualSpaceVirtualsContainer ();
		// The proxy is writable only when readOnly is false. Its callback closes the client
		// through the processor, with a fixed reason.
		vsViewerPropCnr.addProp2 (new ProxyPropCnr (
								Atom.get ("Virtualized VirtualSpaces"),
								virtualSpaceVirtualsContainer.getContainer (),
								!readOnly, true,
								prop -> processor.closeClient ("Client application has been closed")
							)
		{
			@Override
			public Class<?> getProxyClass () { return ServerVSViewerPropCnr.class; }
		});

		// Adds one proxy per module project, named "Module " plus the module's property name,
		// wrapping its "vs" container. Unlike the first proxy, these get no callback.
		for (ModuleProjectPropCnr module : appSession.getAppPropCnr ().getModuleProjects ())
		{
			vsViewerPropCnr.addProp2 (new ProxyPropCnr (Atom.get ("Module " + module.getPropName ()),
					module.getProp ("vs", PropCnr.class), !readOnly, true, null)
			{
				@Override
				public Class<?> getProxyClass () { return ModuleProjectPropCnr.class; }
			});
		}

		// The listener is registered before the first push, so a focus change after this point
		// also reaches the client.
		this.focusEngine = appSession.getFocusEngine (new VSGroup ());
		this.focusEngine.addFocusListener (this);
		this.pushFocusToClient ();

		clientProps.addProp2 (vsViewerPropCnr);
	}

	void dispose ()
	{
		this.focusEngine.removeFocusListener (this);
	}

	@Override
	public void onFocusChanged (FocusEvent event)
	{
		this.pushFocusToClient ();
	}

	/**
	 * Writes the focus reference name into the client's FOCUS property, or an empty string when
	 * there is no focus; the log shows *NONE* in that case.
	 */
	private void pushFocusToClient ()
	{
		IFocusComp focus = this.focusEngine.getCurrentFocus ();
		this.clientProps.setString (Atom.FOCUS, focus != null ?  focus.getReferencePropName ()
																			: "");
		System.err.println ("VSViewer focus changed = "
									+ (focus != null ?  focus.getReferencePropName () : "*NONE*"));
	}
}
