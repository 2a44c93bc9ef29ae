package com.galvedor.server.weblogos;

import java.io.IOException;

/**
 * Listener of the completion of the retrieval of a {@link WebLogo}, added with
 * {@link WebLogo#addListener(IWebLogoListener)} while the retrieval is pending or running.
 * It is called once, then removed.
 */
@FunctionalInterface
public interface IWebLogoListener {

	/**
	 * Called when the retrieval of the logo has completed or the logo is disposed.
	 *
	 * @param logo the web logo
	 * @param state the final state: {@link WebLogoState#SUCCESS}, {@link WebLogoState#ERROR} or
	 *        {@link WebLogoState#DISPOSED}
	 * @param exception the cause of the failure when the state is {@link WebLogoState#ERROR}, otherwise null
	 */
	public void onCompleted(WebLogo logo, WebLogoState state, IOException exception);
}
