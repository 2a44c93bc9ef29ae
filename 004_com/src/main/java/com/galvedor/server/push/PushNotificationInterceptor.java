package com.galvedor.server.push;

import com.galvedor.server.ServerShell;
import com.galvedor.web.ICommonServletInterface;

/**
 * Registers the push notification service of the web server: the requests under
 * {@link PushNotificationHandler#BASE_REQUEST_URI} are intercepted by the {@link PushNotificationHandler} of the
 * server.
 */
public final class PushNotificationInterceptor {

	private PushNotificationInterceptor() {
	}

	/**
	 * Creates the push notification handler of a server, to be passed as a common servlet interface to the web
	 * server.
	 *
	 * @param serverShell the server
	 * @return the handler intercepting the push notification requests
	 */
	public static ICommonServletInterface register(ServerShell serverShell) {
		return new PushNotificationHandler(serverShell);
	}
}
