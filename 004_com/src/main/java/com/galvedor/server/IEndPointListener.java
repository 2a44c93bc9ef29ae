package com.galvedor.server;

/**
 * Listener of the end points of the server, added with {@link IServer#addEndPointListener(IEndPointListener)}.
 */
public interface IEndPointListener {

	/**
	 * Called when an end point has been created for a new connection.
	 *
	 * @param endPoint the new end point
	 */
	public void onEndPointCreated(IEndPoint endPoint);

	/**
	 * Called when an end point has been disposed.
	 *
	 * @param endPoint the disposed end point
	 */
	public void onEndPointDisposed(IEndPoint endPoint);
}
