package com.galvedor.prop;

/**
 * The settings of a transaction connection (see <code>com.galvedor.comm.TransactionComm</code>): the WebSocket
 * settings and the write cache parameters.
 */
public class TransactionCommProps extends WebSocketCommProps
{
	/** The minimum size of the write cache. */
	public static final String WRITE_CACHE_MIN = "writeCacheMin";
	/** The maximum size of the write cache. */
	public static final String WRITE_CACHE_MAX = "writeCacheMax";
	/** The number of write caches. */
	public static final String WRITE_CACHE_COUNT = "writeCacheCount";

	protected TransactionCommProps()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public TransactionCommProps(Atom atom)
	{
		super(atom);
	}

	/**
	 * Sets the write cache parameters.
	 *
	 * @param min The minimum size of the write cache
	 * @param max The maximum size of the write cache
	 * @param count The number of write caches
	 */
	public void setCacheParams(int min, int max, int count)
	{
		setInt(WRITE_CACHE_MIN, min);
		setInt(WRITE_CACHE_MAX, max);
		setInt(WRITE_CACHE_COUNT, count);
	}

	/**
	 * @return The write cache parameters: minimum size, maximum size and count; 0 for those not set
	 */
	public int[] getCacheParams()
	{
		return new int[] { getInt(WRITE_CACHE_MIN, 0), getInt(WRITE_CACHE_MAX, 0), getInt(WRITE_CACHE_COUNT, 0) };
	}
}
