package com.galvedor.server.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.event.RemoteEvent;
import com.galvedor.jetty.JettyClientWebSocketInstance;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.db.DBUtilities;

/**
 * The load balancer server module given with -module to the production server started behind the licence
 * gate: its tables (schema LB) are created, and its end point /iizi/lb.ws takes a remote
 * load balancer whose client root holds its "device" properties, and answers each event as LoadBalancerHandler
 * does, with an error for the events it does not know. A client without device properties is disconnected.
 */
class LoadBalancerTest {

	private static StartBehindTheGate started;

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu",
				"-module", LoadBalancer.class.getName());
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
	}

	private static JettyClientWebSocketInstance connect(IClientInstanceListener listener) throws Exception {
		PropFactory factory = new PropFactory(PropFactory.CLIENT);
		factory.loadPropDefinitions();
		JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(factory, "127.0.0.1", started.port, false, "/iizi/lb.ws",
				false, listener);
		client.connect();
		return client;
	}

	@Test
	void theTablesAreMadeAndAnUnknownEventIsAnsweredWithAnError() throws Exception {
		try (Connection conn = DBUtilities.getPooledConnection(); ResultSet tables = conn.getMetaData().getTables(null, "LB", "APP_INSTALLS", null)) {
			assertTrue(tables.next());
		}
		CompletableFuture<String> reply = new CompletableFuture<>();
		ClientProps[] root = new ClientProps[1];
		PropCnr device = new PropCnr(Atom.DEVICE);
		device.addPropListener(event -> {
			if (event instanceof RemoteEvent remote && remote.isRemoteInduced() && remote.getLocalID() == 7) {
				reply.complete(remote.getParameters().getString("err"));
			}
		});
		JettyClientWebSocketInstance client = connect(new IClientInstanceListener() {
			@Override
			public void onCommConnected(TransactionComm comm, ClientProps clientRoot) {
				try {
					clientRoot.addProp(device);
				} catch (PropException e) {
					reply.completeExceptionally(e);
				}
				root[0] = clientRoot;
			}
		});
		try {
			// the end point takes the device: it removes the environment's zones
			for (long end = System.currentTimeMillis() + 30_000; root[0] == null || root[0].getEnvironment().getProp(Atom.ZONES) != null; Thread.sleep(50)) {
				assertTrue(System.currentTimeMillis() < end, "The load balancer end point did not take the device");
			}
			device.triggerRemoteEvent(7);
			assertEquals("Contact Example Vendor Support: internal server error: Unknown remote event ID 7, parameters = null",
					reply.get(30, TimeUnit.SECONDS));
		} finally {
			client.dispose();
		}
	}

	@Test
	void aClientWithoutDevicePropertiesIsDisconnected() throws Exception {
		CompletableFuture<Integer> closed = new CompletableFuture<>();
		JettyClientWebSocketInstance client = connect(new IClientInstanceListener() {
			@Override
			public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) {
				closed.complete(closeCode);
			}
		});
		try {
			assertEquals(1000, closed.get(30, TimeUnit.SECONDS));
		} finally {
			client.dispose();
		}
	}
}
