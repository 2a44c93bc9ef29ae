/*
 * Runs the server side of one viewer session. It reads client transactions, dispatches them on
 * their leading code byte, and sends property updates back through the session transaction
 * manager. Expected order: attach supplies the end point and creates the property manager once,
 * onConnection starts the worker thread, and the first code-3 transaction builds the root
 * container, the focus bridge and the root sender. After that, code-3 transactions update that
 * root. onDisposed releases the worker, bridge and container, waits for the worker thread, then
 * disposes the end point; closeClient closes the client and releases the same resources.
 */
package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.WorkerThread;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.prop.IRootPropTransactionSender;
import com.galvedor.server.prop.RootPropTransactionSender;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;

public class VSViewerTransactionProcessor implements ITransactionProcessor,
															IRootPropTransactionSender
{
	private final VSViewerParams params;
	private VSViewerEndPoint endPoint;
	private SessionTransMgr transMgr;
	private WorkerThread workerThread;
	private Worker worker;
	private PropMgr propMgr;
	/**
	 * Null until initSession succeeds, and used as the sign that the session is initialized.
	 */
	private ClientProps rootContainer;
	private VSViewerFocusBridge focusBridge;
	/**
	 * Created in initSession; while it is null, a reconnect sends nothing.
	 */
	private RootPropTransactionSender rootPropSender;

	VSViewerTransactionProcessor (VSViewerParams params)
	{
		this.params = params;
	}

	public VSViewerParams getVSViewerParams ()
	{
		return this.params;
	}

	void attach (VSViewerEndPoint endPoint, SessionTransMgr transMgr)
	{
		this.endPoint = endPoint;
		this.transMgr = transMgr;
		// The property manager is created only on the first attach. A later attach keeps the
		// existing one and its state.
		if (this.propMgr == null)
			this.propMgr = this.params.app.createPropMgr (endPoint.getServer ());
	}

	private void startWorker () throws IOException
	{
		SessionInfo sessionInfo = this.endPoint.getSessionInfo ();
		this.worker = new Worker (sessionInfo);
		sessionInfo.setWorker (this.worker);
		// The worker thread is given a callback that disposes the transaction manager.
		this.workerThread = new WorkerThread (this.worker, () -> this.transMgr.dispose (true));
		new VirtualThreadGroup (ThreadGroupType.VSVIEWER_SESSION,
								"VSViewer-" + this.endPoint.getServerSessionID (), sessionInfo)
			.startThread (this.workerThread, "<worker>", 6);
	}

	////////////////////////////////////////////////////////////////////////
	// ITransactionProcessor
	@Override
	public void onConnection (SessionTransMgr transMgr)
	{
		this.transMgr = transMgr;
		try
		{
			// If the worker cannot start, the failure is logged and the transaction manager is
			// disposed, ending the session.
			this.startWorker ();
		}
		catch (IOException e)
		{
			ILog.SEVERE (this.getClass (), "Failed creation of client end point", e);
			transMgr.dispose (true);
			return;
		}
	}

	@Override
	public void onPause (SessionTransMgr transMgr)
	{
	}

	@Override
	public void onReconnected (SessionTransMgr transMgr)
	{
		// After a reconnect the properties are posted again so the client can resynchronize, but
		// only once the session is initialized.
		if (this.rootPropSender != null)
			this.rootPropSender.postPropertiesUpdateEvent ();
	}

	@Override
	public void onDisposed (SessionTransMgr transMgr)
	{
		// Resources are released, including the worker, before waiting for the worker thread to
		// exit; the end point is disposed last.
		this.releaseResources ();
		if (this.workerThread != null)
			this.workerThread.awaitExit ();
		this.endPoint.dispose ();
	}

	/**
	 * The null checks cover resources that were never created, for example when the client closes
	 * before its first property update.
	 */
	private void releaseResources ()
	{
		if (this.worker != null)
			this.worker.dispose ();
		if (this.focusBridge != null)
			this.focusBridge.dispose ();
		if (this.rootContainer != null)
			this.rootContainer.dispose ();
	}

	@Override
	public void processTransaction
				(SessionTransMgr transMgr, ReadTransaction transaction)
	{
		// The first byte selects the action. Handled codes are 0, 1, 3 and 6; any other code is
		// logged as severe and the transaction is ignored. Codes 0, 3 and 6 require propMgr, which
		// means attach must already have run.
		final int code = transaction.readByte ();
		switch (code)
		{
			case 0:	// Property manager data
				this.propMgr.readPropMgrData (transaction);
				break;

			case 1:	// Log entry from the client script
				// Code 1 reads a level byte, maps it to a Java log level, then reads the message
				// string.
				ILog.log (ILog.mapJSLogLevelToJava (transaction.readByte ()),
									"<VSViewer-JS>", transaction.readString ());
				break;

			case 3:	// Property update, the first one creates the root container
				if (this.rootContainer == null)
					this.initSession (transaction);
				else
					this.propMgr.processUpdateTrans (this.rootContainer, transaction);
				break;

			case 6:	// Remove event
				this.propMgr.processRemoveEvent (transaction);
				break;

			default:
				ILog.SEVERE (this.getClass (), "Invalid transaction code received. Code = "
																	+ code + ".");
		}
	}

	private void initSession (ReadTransaction transaction)
	{
		this.endPoint.getSessionInfo ();
		// The user's app session is looked up with the viewer parameters. If it is missing, the
		// client is closed and rootContainer stays null, so any later code-3 transaction would
		// attempt initialization again.
		AppSessionGyro appSession = this.endPoint.getServer ().getActiveUserSessions ()
															.getUserAppSession (this.params);
		if (appSession == null)
		{
			this.closeClient ("The application user session is not found.");
			return;
		}
		this.rootContainer = this.propMgr.createRootContainer (transaction,
								appSession.getAppPropCnr ().getModuleProjectPropProvider ());

		// Trim irrelevant properties
		this.rootContainer.getEnvironment ().removeProp2 (Atom.GEO);
		// Add the system properties to the server environment
		EnvProps env = this.rootContainer.getEnvironment ();
		try
		{
			env.getServerEnv ().addSystemProperties ();
		}
		catch (PropException e)
		{
			// A failure to add the system properties is only logged; the session goes on.
			ILog.SEVERE (this.getClass (), "Failed to update environment", e);
		}

		// The readonly parameter is true only for "true" in any letter case; when it is absent,
		// parseBoolean gets null and yields false.
		boolean readOnly = Boolean.parseBoolean (this.params.getParameterValue ("readonly"));
		// The bridge is created before the sender, so its container is already in the root when
		// the first update is posted.
		this.focusBridge = new VSViewerFocusBridge (this, appSession,
													this.rootContainer, readOnly);
		this.rootPropSender = new RootPropTransactionSender (this.propMgr,
											this.rootContainer, this.worker, this);
		this.rootPropSender.postPropertiesUpdateEvent ();
	}

	@Override
	public SendTransaction createTransaction ()
	{
		return this.transMgr.createTransaction ();
	}

	@Override
	public void sendTransaction (SendTransaction transaction)
	{
		this.transMgr.sendTransaction (transaction);
	}

	@Override
	public boolean isConnected ()
	{
		return this.transMgr.isConnected ();
	}

	@Override
	public String getClientContextMenuReference (UIContextMenu menu)
	{
		// Returns an empty string for every menu.
		return "";
	}

	/**
	 * Message layout: byte 126, the type as a byte, then the title and content strings.
	 */
	public void showMessageInClient (int type, String title, String content)
	{
		SendTransaction transaction = this.createTransaction ();
		transaction.appendByte (126);
		transaction.appendByte (type);
		transaction.appendString (title);
		transaction.appendString (content);
		this.sendTransaction (transaction);
	}

	/**
	 * Closes the client through the transaction manager, then releases this processor's resources.
	 */
	public void closeClient (String reason)

	{
		this.transMgr.closeClient (reason);
		this.releaseResources ();
	}
}
