/*
 * Batches property changes into transactions for a connected client. The constructor makes this
 * object the PropMgr's owner and a listener on the PropCnr. Local events and queued remote events
 * both call postPropertiesUpdateEvent, which posts at most one flush task to the worker at a time.
 * flushUpdates then takes the accumulated transaction from the PropMgr and sends it.
 */
package com.galvedor.server.prop;

import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.WorkerTask;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;

public class RootPropTransactionSender implements EventListener, IPropMgrOwner {
	private final PropMgr propMgr;
	private final PropCnr propCnr;
	private final Worker worker;
	private final IRootPropTransactionSender transactionSender;
	private boolean updatePending;
	
	public RootPropTransactionSender(PropMgr propMgr, PropCnr propCnr, Worker worker, IRootPropTransactionSender transactionSender) {
		this.propMgr = propMgr;
		this.propCnr = propCnr;
		this.worker = worker;
		this.transactionSender = transactionSender;
		propMgr.setOwner(this);
		propCnr.addPropListener(this);
	}

	@Override
	public void onEvent(GEvent event) {
		// Events caused by the remote side do not start a flush from this path.
		if (!event.isRemoteInduced()) {
			postPropertiesUpdateEvent();
		}
	}
	
	@Override
	public final void onRemoteEventQueued() {
		postPropertiesUpdateEvent();
	}

	public void postPropertiesUpdateEvent() {
		// A disposed container unregisters this listener the next time anything triggers an
		// update.
		if (propCnr.isDisposed()) {
			propCnr.removePropListener(this);
			return;
		}
		if (!transactionSender.isConnected()) {
			return;
		}
		
		// Only one pending flush task is posted at a time
		synchronized (this) {
			// Further calls while a task is pending return at once, so a burst of changes yields a
			// single worker task.
			if (updatePending) {
				return;
			}
			updatePending = true;
		}
		worker.post(new WorkerTask<Object, Object, Object>(null, null, null, 1) {
			@Override
			public Object execute(Object previousResult, Object previousStatus) throws Exception {
				flushUpdates();
				return null;
			}
		});
	}

	public void flushUpdates() {
		synchronized (this) {
			// The flag is cleared before the transaction is taken, so a change made during the
			// flush posts a fresh task instead of being dropped.
			updatePending = false;
		}
		if (propCnr.isDisposed() || !transactionSender.isConnected()) {
			return;
		}
		SendTransaction transaction = propMgr.getSendTransaction(transactionSender);
		if (transaction != null) {
			transactionSender.sendTransaction(transaction);
		}
	}

	/**
	 * Returns the reference to the ContextMenu that is stored in the client
	 * 
	 * @param menu The context menu to get the reference from
	 * @return The context menu reference
	 */
	@Override
	public String getClientContextMenuReference(UIContextMenu menu) {
		return transactionSender.getClientContextMenuReference(menu);
	}
}
