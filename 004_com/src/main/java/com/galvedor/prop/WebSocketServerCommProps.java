package com.galvedor.prop;

/**
 * The settings of a WebSocket server: the WebSocket settings, the bind address, the range of ports to listen
 * on and the masking of the frames sent.
 */
public class WebSocketServerCommProps extends WebSocketCommProps
{
	/** The address to bind to, none for all. */
	public static final String BIND_ADDRESS = "bindAddress";
	/** The first port of the range. */
	public static final String PORT_START = "port.start";
	/** The last port of the range. */
	public static final String PORT_END = "port.end";
	/** Mask the frames sent. */
	public static final String MASK_FRAMES = "maskFrames";

	protected WebSocketServerCommProps()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public WebSocketServerCommProps(Atom atom)
	{
		super(atom);
	}

	/**
	 * @return The address to bind to, <code>null</code> for all
	 */
	public String getBindAddress()
	{
		return getString(BIND_ADDRESS);
	}

	/**
	 * @param bindAddress The address to bind to, <code>null</code> for all
	 */
	public void setBindAddress(String bindAddress)
	{
		if(bindAddress!=null)
			setString(BIND_ADDRESS, bindAddress);
		else
			removeProp2(BIND_ADDRESS);
	}

	/**
	 * Sets the range of ports to listen on: the first free one is used.
	 *
	 * @param start The first port
	 * @param end The last port
	 */
	public void setPortRange(int start, int end)
	{
		if(start<=0||end<start)
			throw new IllegalArgumentException("Invalid port range "+start+"-"+end);
		setInt(PORT_START, start);
		setInt(PORT_END, end);
	}

	/**
	 * @return The first port of the range, 0 if not set
	 */
	public int getPortStart()
	{
		return getInt(PORT_START, 0);
	}

	/**
	 * @return The last port of the range, 0 if not set
	 */
	public int getPortEnd()
	{
		return getInt(PORT_END, 0);
	}

	/**
	 * @return If the frames sent are masked
	 */
	public boolean isMaskFrames()
	{
		return getBool(MASK_FRAMES, false);
	}

	/**
	 * @param maskFrames True to mask the frames sent
	 */
	public void setMaskFrames(boolean maskFrames)
	{
		setBool(MASK_FRAMES, maskFrames);
	}
}
