/*
 * Typed reference to a ServerConfigEnvProps. It reports the server configuration environment
 * reference type, accepts only ServerConfigEnvProps as a target, and marks properties created
 * through it as private.
 */
package com.galvedor.server.prop;

import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

public class ServerConfigEnvReference extends AbstractReference<ServerConfigEnvProps> {

	public ServerConfigEnvReference() {
	}

	public ServerConfigEnvReference(Atom a) {
		super(a);
	}

	public ServerConfigEnvReference(Atom a, String propName) {
		super(a, propName);
	}
	
	@Override
	protected boolean isPropPrivateAtCreation() {
		return true;
	}

	@Override
	public IPropReference.IRefType getReferenceType() {
		return IPropReference.RefType.ServerConfigEnvironment;
	}

	@Override
	public Class<ServerConfigEnvProps> getPropertyClass() {
		return ServerConfigEnvProps.class;
	}

	@Override
	public boolean isReferenceValid(GProp<?> prop) {
		// Any other property type is rejected as a target, so getServerConfigEnvironment returns
		// only this type.
		return prop instanceof ServerConfigEnvProps;
	}

	public ServerConfigEnvProps getServerConfigEnvironment() {
		return getTargetReference();
	}
}
