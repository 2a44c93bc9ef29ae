package com.galvedor.server.monitor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The end points of the server shown in a server monitor: one {@link EndPointPropCnr} per end point, named by its
 * connection ID, added and removed as the end points are created and disposed.
 */
public class EndPointsPropCnr extends PropCnr {

	/**
	 * Default constructor.
	 */
	public EndPointsPropCnr() {
	}

	/**
	 * @param atom the name of the container
	 */
	public EndPointsPropCnr(Atom atom) {
		super(atom);
	}

	@Override
	public EndPointsPropCnr clone() {
		try {
			return (EndPointsPropCnr) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
}
