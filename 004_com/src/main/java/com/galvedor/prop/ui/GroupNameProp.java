package com.galvedor.prop.ui;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.StringProp;

/**
 * The name of the radio group of a radio component. Groups of the same name are told apart by the nearest
 * {@link IUIGroupSeparator} container above the component, which gives each group an ID.
 * <p>
 * Transfer: the group name, then the group ID (0 when there is no separator).
 */
public class GroupNameProp extends StringProp
{
	public GroupNameProp()
	{
	}

	/**
	 * @return The ID of the group given by the nearest group separator, 0 if there is none
	 */
	public int getGroupID()
	{
		for(PropCnr cnr = getParent(); cnr!=null; cnr = cnr.getParent())
		{
			if(cnr instanceof IUIGroupSeparator separator)
				return separator.getGroupID(this);
		}
		return 0;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		super.appendPropValue(propMgr, sendTransaction, nativeValue);
		sendTransaction.appendUnsigned(getGroupID());
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		boolean changed = super.initializeValue(propMgr, readTransaction);
		readTransaction.readUnsigned(); // the group ID is computed on the server side
		return changed;
	}
}
