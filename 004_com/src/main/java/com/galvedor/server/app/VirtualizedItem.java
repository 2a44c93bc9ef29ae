/*
 * Pairs an original property container with its virtualized copy and maps children between the two
 * by their atom path relative to each root. A child's path under one root is looked up under the
 * other root. The result is returned only when its class is exactly the same.
 */
package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

public class VirtualizedItem<PROPCNR extends PropCnr> {
	
	public final String				reference;
	public final String				fullPathName;
	public final PROPCNR			virtualizedProperty, originalProperty;
	public final long						sequenceNumber;
	
	public VirtualizedItem( String reference, PROPCNR virtualizedProperty, PROPCNR originalProperty, long sequenceNumber ) {
		this.reference = reference;
		// The name is taken from the original, not from the virtualized copy.
		fullPathName = originalProperty.getFullPropName();
		this.virtualizedProperty = virtualizedProperty;
		this.originalProperty = originalProperty;
		this.sequenceNumber = sequenceNumber;
	}
	
	public <GP extends GProp<?>> GP getVirtualChild( GP originalChild ) {
		final Atom[]		path;
		final GProp<?>	p;
		
		path = originalChild.getAtomPath( originalProperty );
		
		// A null path means the child is not under the original root; the method logs a warning
		// and returns null.
		if ( path == null ) {
			ILog.WARNING( getClass(), "getVirtualChild: originalChild " + originalProperty.getReferencePropName() + " is not a child of " + reference );
			return null;
		}
		
		p = virtualizedProperty.getProp( path );
		
		// Requires exact class equality, not assignability, so a node of another type yields null
		// instead of a bad cast.
		return p != null && p.getClass().equals( originalChild.getClass() ) ? (GP)p : null;
	}
	
	public <GP extends IGProp<?>> GP getOriginalChild( GP virtualizedChild ) {
		final Atom[] path;
		final GProp<?>		p;
		
		path = virtualizedChild.getAtomPath( virtualizedProperty );
		
		if ( path == null ) {
			ILog.WARNING( getClass(), "getOriginalChild: virtualizedChild " + virtualizedChild.getReferencePropName() + " is not a child of " + reference );
			return null;
		}
		
		p = originalProperty.getProp( path );
		
		// Applies the same exact-class check as getVirtualChild, in the opposite direction.
		return p != null && p.getClass().equals( virtualizedChild.getClass() ) ? (GP)p : null;
	}
}
