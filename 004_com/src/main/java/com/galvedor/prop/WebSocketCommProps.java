package com.galvedor.prop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings of a WebSocket client connection: the socket settings, the request URI, the WebSocket protocol
 * version and the accepted sub-protocols.
 */
public class WebSocketCommProps extends SocketCommProps
{
	/** The request URI. */
	public static final String REQUEST_URI = "requestURI";
	/** The WebSocket protocol version, 0 for the default. */
	public static final String VERSION = "version";
	/** The sub-protocols, in order of preference. */
	public static final String SUB_PROTOCOLS = "subProtocols";
	/** Fail the connection when the other side supports none of the sub-protocols. */
	public static final String FAIL_UNSUPPORTED_SUB_PROTOCOL = "failUnsupportedSubProtocol";

	protected WebSocketCommProps()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public WebSocketCommProps(Atom atom)
	{
		super(atom);
	}

	/**
	 * @return The request URI, <code>null</code> if not set
	 */
	public String getRequestURI()
	{
		return getString(REQUEST_URI);
	}

	/**
	 * @param requestURI The request URI, e.g. <code>"/iiziLink.ws"</code>
	 */
	public void setRequestURI(String requestURI)
	{
		setString(REQUEST_URI, requestURI);
	}

	/**
	 * @return The WebSocket protocol version, 0 for the default
	 */
	public int getVersion()
	{
		return getInt(VERSION, 0);
	}

	/**
	 * @param version The WebSocket protocol version, 0 for the default
	 */
	public void setVersion(int version)
	{
		setInt(VERSION, version);
	}

	/**
	 * @return The sub-protocols, in order of preference, an empty list if none
	 */
	public List<String> getSubProtocols()
	{
		StringArrayProp prop = getProp(SUB_PROTOCOLS, StringArrayProp.class);
		return (prop!=null) ? prop.getArrayList() : Collections.emptyList();
	}

	/**
	 * @param subProtocols The sub-protocols, in order of preference
	 */
	public void setSubProtocols(Iterable<String> subProtocols)
	{
		ArrayList<String> list = new ArrayList<>();
		for(String subProtocol:subProtocols)
			list.add(subProtocol);
		setProp2(new StringArrayProp(Atom.get(SUB_PROTOCOLS), list.toArray(new String[list.size()])));
	}

	/**
	 * @return If the connection fails when the other side supports none of the sub-protocols
	 */
	public boolean isFailForUnsupportedSubProtocol()
	{
		return getBool(FAIL_UNSUPPORTED_SUB_PROTOCOL, false);
	}

	/**
	 * @param fail True to fail the connection when the other side supports none of the sub-protocols
	 */
	public void doFailForUnsupportedSubProtocol(boolean fail)
	{
		setBool(FAIL_UNSUPPORTED_SUB_PROTOCOL, fail);
	}
}
