package com.galvedor.prop;

/**
 * The settings of a socket connection: host, port and verbose logging. A child {@link SSLCommProps} holds the
 * TLS settings of a secured connection.
 */
public class SocketCommProps extends PropCnr
{
	/** The host name or address. */
	public static final String HOST = "host";
	/** The port. */
	public static final String PORT = "port";
	/** Verbose logging. */
	public static final String VERBOSE = "verbose";

	protected SocketCommProps()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public SocketCommProps(Atom atom)
	{
		super(atom);
	}

	/**
	 * @return The host name or address, <code>null</code> if not set
	 */
	public String getHost()
	{
		return getString(HOST);
	}

	/**
	 * @param host The host name or address
	 */
	public void setHost(String host)
	{
		setString(HOST, host);
	}

	/**
	 * @return The port, 0 if not set
	 */
	public int getPort()
	{
		return getInt(PORT, 0);
	}

	/**
	 * @param port The port
	 */
	public void setPort(int port)
	{
		setInt(PORT, port);
	}

	/**
	 * @return If the connection logs verbosely
	 */
	public boolean isVerbose()
	{
		return getBool(VERBOSE, false);
	}

	/**
	 * @param verbose True to log verbosely
	 */
	public void setVerbose(boolean verbose)
	{
		setBool(VERBOSE, verbose);
	}
}
