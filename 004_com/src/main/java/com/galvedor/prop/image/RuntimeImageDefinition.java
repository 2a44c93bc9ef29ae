/*
 * Wraps an already built ClientImageData as a volatile, private system image definition named by
 * the caller. Its identity depends only on the name and the data's hash, and it uses these for
 * both hashCode and tree equality.
 */
package com.galvedor.prop.image;

import java.util.Objects;

public class RuntimeImageDefinition extends AbstractImageDefinition implements
		IImageTarget {
	public final String name;
	private final ClientImageData clientImageData;
	private final int hash;

	public RuntimeImageDefinition(String name, ClientImageData clientImageData) {
		super(com.galvedor.prop.Atom.SYSTEM);
		setPropVolatile();
		setPropPrivate(true);
		setString(com.galvedor.prop.Atom.DESCR, name);

		int hashCode = clientImageData.hashCode();
		setLong(com.galvedor.prop.Atom.CID, hashCode);
		// The hash is computed once here because hashCode and equalsTree both read it.
		this.hash = Objects.hash(new Object[] { name, Integer.valueOf(hashCode) });

		this.name = name;
		this.clientImageData = clientImageData;
		// The data is committed here, when the definition takes it over.
		clientImageData.commit();
	}

	@Override
	public boolean isImageTargetValid() {
		return true;
	}

	@Override
	public ClientImageData getClientImageData() {
		return this.clientImageData;
	}

	@Override
	public int hashCode() {
		return this.hash;
	}

	@Override
	protected Object equalsTree(com.galvedor.prop.PropCnr propCnr, int oid) {
		// Returns null when the other container is the same kind with an equal hash and name, and
		// otherwise returns that container.
		return (((propCnr instanceof RuntimeImageDefinition)) && 
				(this.hash == ((RuntimeImageDefinition) propCnr).hash) && 
				(this.name.equals(((RuntimeImageDefinition) propCnr).name))) ? null : propCnr;
	}
}
