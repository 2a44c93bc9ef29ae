package com.galvedor.server.prop;

import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.prop.ui.UIContextMenu;

/**
 * Connection used by RootPropTransactionSender. It creates and sends property transactions and
 * reports whether sending is possible right now.
 */
public interface IRootPropTransactionSender extends ITransactionCreator, ITransactionSender {
	
	/**
	 * @param transaction The transaction to send
	 */
	@Override
	public void sendTransaction(SendTransaction transaction);
	
	/**
	 * @return <code>true</code> if the transaction can be sent now, <code>false</code> otherwise
	 */
	public boolean isConnected();

	/**
	 * Returns the reference to the ContextMenu that is stored in the client
	 * 
	 * @param menu The context menu to get the reference from
	 */
	public String getClientContextMenuReference(UIContextMenu menu);
}
