package com.galvedor.prop;

/**
 * A private property container: it and its children are never transferred to the other side. It serves e.g.
 * as the temporary parent while loading a property tree.
 */
public class PrivProp extends PropCnr
{
	protected PrivProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public PrivProp(Atom atom)
	{
		super(atom);
	}

	@Override
	protected boolean isPropPrivateAtCreation()
	{
		return true;
	}
}
