package com.galvedor.server.vsviewer;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The VirtualSpace Viewer properties added to the client properties of a viewer: proxies of the virtualized
 * VirtualSpaces of the application session and of the VirtualSpaces of its module projects.
 */
public class ServerVSViewerPropCnr extends PropCnr {

	/**
	 * The name of the properties in the client properties.
	 */
	public static final Atom ATOM = Atom.get("vsViewer");

	/**
	 * Creates the properties named {@link #ATOM}.
	 */
	public ServerVSViewerPropCnr() {
		super(ATOM);
	}

	@Override
	public ServerVSViewerPropCnr clone() {
		try {
			return (ServerVSViewerPropCnr) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
}
