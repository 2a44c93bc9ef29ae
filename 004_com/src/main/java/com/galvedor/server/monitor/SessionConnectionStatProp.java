package com.galvedor.server.monitor;

import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringMapProp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the statistics of a connection of a client session, shown by the server monitor: state, times,
 * bytes and transactions sent and received, heart beat and ping durations and the connection properties.
 */
public class SessionConnectionStatProp extends PropCnr
{
	public SessionConnectionStatProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param statistics The statistics of the connection
	 */
	public SessionConnectionStatProp(Atom atom, SessionConnectionStatistics statistics)
	{
		super(atom);
		setString("state", statistics.getState().name());
		setLong("created", statistics.getCreationTime());
		setLong("connected", statistics.getConnectedTime());
		setLong("closed", statistics.getClosedTime());
		setLong("bytesSent", statistics.getBytesSent());
		setLong("bytesReceived", statistics.getBytesReceived());
		setInt("trSent", statistics.getTransactionsSent());
		setInt("trReceived", statistics.getTransactionsReceived());
		setLong("heartBeat", statistics.getHeartBeatDuration());
		setLong("ping", statistics.getPingRoundTrip());

		Map<String, String> properties = statistics.getProperties();
		if(properties!=null&&!properties.isEmpty())
		{
			StringMapProp mapProp = new StringMapProp(Atom.get("props"));
			mapProp.setPropValueIncognito(Collections.unmodifiableMap(new LinkedHashMap<>(properties)));
			addProp2(mapProp);
		}
	}
}
