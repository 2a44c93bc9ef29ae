/*
 * Parses a URI query of '&'-separated name=value pairs into the parameters of a viewer session.
 * The keys app, user, sid and hash go to dedicated fields, and every other key goes into a map
 * read through getParameterValue. Construction then resolves the application through the server
 * shell and builds a user identifier. Problems are recorded in error instead of being thrown, so
 * callers must check error before relying on app or user.
 */
package com.galvedor.server.vsviewer;

import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.user.SessionUserIdentifier;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.StringTokenizer;

public class VSViewerParams
{
	/* Non-Null if error occured */
	public final String error;

		/**
		 * Server application ID
		 */
	public final String appID;

		/**
		 * The server application
		 */
	public final AppFactory app;

		/** User identifier, possibly with session ID */
	public SessionUserIdentifier user;

		/**
		 * Hash from the URI query
	 	 */
	public final String hash;

	public static final String SERVER_CONFIGURATION_ENVIRONMENT = "env";

	/**
	 * Holds query keys other than app, user, sid and hash. It is null when there were none, so
	 * lookups then return null.
	 */
	private final HashMap<String, String> extraParams;

	@Override
	public String toString()
	{
		String info = "VSViewerParams[";
		if (this.error != null)
			info += "error=" + this.error;
		else if (this.appID != null)
			info += "appID=" + this.appID;

		if (this.user != null)
			info += "user=" + this.user;

		if (this.extraParams != null)
			info += ",other" + this.extraParams;

		info += "]";
		return info;
	}

	/**
	 * Replaces user with an identifier carrying the given session ID and returns it. This needs
	 * user to be non-null, which holds only when construction recorded no user or application
	 * error.
	 */
	public SessionUserIdentifier assignSessionID (String sessionID)
	{
		this.user = this.user.createSessionUserIdentifier (sessionID);
		return this.user;
	}

	public String getParameterValue (String name)
	{
		return this.extraParams != null ? this.extraParams.get (name) : null;
	}

	public VSViewerParams (ServerShell serverShell, String queryString)
	{
		String error = null;
		String userID = null, serverAppID = null;
		AppFactory app = null;
		String hash = null;
		SessionUserIdentifier user = null;
		String sessionID = "";
		HashMap<String, String> extraParams = null;
		// Example: "app=demo&user=bob&x=1" gives serverAppID "demo", userID "bob" and extraParams
		// {x=1}. When a key repeats, the last value wins.
		for (StringTokenizer params = new StringTokenizer (queryString, "&");
					params.hasMoreTokens (); )
		{
			final String param = params.nextToken ();
			if (param.isEmpty ())
				continue;
			final int eq = param.indexOf ('=');
			// A token without '=' is skipped. Only the first such token is kept as the error text,
			// and parsing continues.
			if (eq < 0)
			{
				if (error == null)
					error = "Invalid URI Query parameter format: '" + param + "', ignoring it";
				continue;
			}

			// Only the value is URL-decoded; the name is matched as written.
			final String value = URLDecoder.decode (param.substring (eq + 1),
															StandardCharsets.UTF_8);
			final String id = param.substring (0, eq);
			switch (id)
			{
				case "app":  serverAppID = value; break;
				case "user":  userID = value; break;
				case "sid":  sessionID = value; break;
				case "hash":  hash = value; break;
				default:
					if (extraParams == null)
						extraParams = new HashMap<> ();
					extraParams.put (id, value);
			}
		}

		// An unregistered application ID sets error and leaves user null.
		if (serverAppID == null && error == null)
			error = "Missing Application ID in URI Query: " + queryString;
		else
		{
			app = serverShell.getApplication (serverAppID);
			if (app == null)
				error = "Server application '" + serverAppID + "' is not registered";
			else
				try
				{
					// sessionID stays "" when the query has no sid. Any exception from the
					// identifier is turned into error text rather than thrown.
					user = new SessionUserIdentifier (userID, "<VSViewer>".toCharArray (),
																			sessionID);
				}
				catch (Exception e)
				{
					error = "User Identifier: " + e.getMessage ();
				}
		}
		// The final fields are assigned once, here, from the locals gathered above.
		this.appID = serverAppID;
		this.app = app;
		this.error = error;
		this.user = user;
		this.hash = hash;
		this.extraParams = extraParams;
	}
}
