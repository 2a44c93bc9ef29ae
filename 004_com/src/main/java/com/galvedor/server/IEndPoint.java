package com.galvedor.server;

import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.virtual.ThreadGroupType;

/**
 * EndPoint defines handle to connected, registered {@link IEndPointListener}.
 */
public interface IEndPoint {

	/**
	 * Same as <code>IEndPoint.class.getName()</code>
	 */
	public static final String STORAGE_NAME = IEndPoint.class.getName();

	/**
	 * Default time interval for EndPoint messages, 15 seconds.
	 */
	public static final long DEFAULT_HEARTBEAT_INTERVAL = 15000;
	
	/**
	 * Describes type of the EndPoint.
	 */
	public enum Type {
		
		/**
		 * Main server.
		 */
		SERVER("Server", ThreadGroupType.SERVER_SESSION),

		/**
		 * Marks instance of the Designer connected as a client.
		 */
		EDITOR("Designer", ThreadGroupType.CLIENT_SESSION),
		
		/**
		 * Marks instance of a Java client.
		 */
		JAVA_CLIENT("Java client", ThreadGroupType.CLIENT_SESSION),

		/** Marks instance of a JavaScript client. */
		JAVASCRIPT_CLIENT("JavaScript client", ThreadGroupType.CLIENT_SESSION),           

		/**
		 * Marks instance of the VirtualSpace Viewer tool.
		 */
		VS_VIEWER("VirtualSpace Viewer", ThreadGroupType.VSVIEWER_SESSION),

		/** Marks instance of the License Manager. */
		LICENSE_MANAGER("License Manager", ThreadGroupType.SERVER_SESSION),
		
		/** Marks instance of the Server Monitor. */
		REMOTE("Server Monitor", ThreadGroupType.SERVER_SESSION),
		
		/**
		 * Marks instance of external server module launched on the server. 
		 */
		EXTERNAL_MODULE("External Server Module", ThreadGroupType.SERVER_SESSION),
		
		/**
		 * The lone semicolon ends the constant list, so a new constant can be added after the last
		 * one without editing it.
		 */
		;
		
		private final String description;
		private final ThreadGroupType threadGroupType;
		/**
		 * Each type fixes the thread group its session threads use. The client types and the
		 * Designer share CLIENT_SESSION, and the VirtualSpace Viewer has its own group.
		 */
		private Type(String description, ThreadGroupType threadTypeGroup) {
			this.description = description;
			this.threadGroupType = threadTypeGroup;
		}
		
		public String getDescription() {
			return description;
		}
		
		/**
		 * Chosen per constant at declaration and never changed.
		 */
		public ThreadGroupType getThreadGroupType() {
			return threadGroupType;
		}
		
	}
	
	/**
	 * Returns instance of {@link IEndPoint}, which is associated with the current session. 
	 * @return end point, or null if not found. 
	 */
	public static IEndPoint getSessionInstance() {
		final SessionInfo si = SessionInfo.getSessionInfo();
		// Null when the current thread has no session, or when no end point is stored under
		// STORAGE_NAME.
		return (si != null) ? si.getPrivateData(IEndPoint.STORAGE_NAME, IEndPoint.class) : null;
	}

	public Type getEndPointType();
	
	/**
	 * Returns name of End Point. 
	 * @return name of end point.
	 */
	public String getEndPointName();
	
	/**
	 * Server-assigned numeric ID of the session behind this end point.
	 */
	public long getServerSessionID();

	/**
	 * Access session info that correspond to this end point. 
	 * @return {@link SessionInfo}
	 */
	public SessionInfo getSessionInfo();
	
	/**
	 * Get server instance.
	 * @return {@link ServerShell}
	 */
	public ServerShell getServer();
	
	/**
	 * Returns WS listener of this end point.
	 */
	public IServerWebSocketCommListener getWebSocketCommListener(final IWebSocketComm webSocketComm);

	/**
	 * Disposes the end point.
	 */
	public boolean dispose();
	
}
