package com.galvedor.server;

/**
 * Listener of the disposal of the server, added with {@link IServer#addDisposeListener(IServerDisposeListener)}.
 */
public interface IServerDisposeListener {

	/**
	 * Called when the server starts disposing, before the applications, end points and web server are stopped.
	 *
	 * @param shell the server being disposed
	 */
	public void onDispose(ServerShell shell);

	/**
	 * Called when the server has been disposed.
	 *
	 * @param shell the disposed server
	 */
	public void onDisposed(ServerShell shell);
}
