package com.galvedor.server.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.IPluginDescriptor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.jetty.JettyClientWebSocketInstance;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.server.StartBehindTheGate;

/**
 * The monitor end point of the development server started behind the licence gate, reached by the project's
 * Java client (JettyClientWebSocketInstance) as a monitor program reaches it: the client root holds the monitor's
 * VirtualizedMonitorPropCnr "vm", which asks the server for its plug-ins and for its end points. A client whose root
 * holds no monitor is disconnected.
 */
class MonitorEndPointTest {

	private static StartBehindTheGate started;

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu");
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
	}

	@Test
	void theMonitorReceivesThePluginsAndTheEndPoints() throws Exception {
		CompletableFuture<String> plugins = new CompletableFuture<>();
		CompletableFuture<Boolean> populated = new CompletableFuture<>();
		VirtualizedMonitorPropCnr[] vm = new VirtualizedMonitorPropCnr[1];
		ClientProps[] rootOf = new ClientProps[1];
		PropFactory factory = new PropFactory(PropFactory.CLIENT);
		factory.loadPropDefinitions();
		JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(factory, "127.0.0.1", started.port, false,
				VirtualizedMonitorEndPointConstructor.CONTEXT_PATH, false, new IClientInstanceListener() {
					@Override
					public void onCommConnected(TransactionComm comm, ClientProps root) {
						vm[0] = new VirtualizedMonitorPropCnr(Atom.get("vm"), new IVirtualizedMonitor() {
							@Override
							public void onServerPlugins(String list) {
								plugins.complete(list);
							}

							@Override
							public void onVMPopulated() {
								populated.complete(true);
							}
						});
						try {
							root.addProp(vm[0]);
						} catch (PropException e) {
							plugins.completeExceptionally(e);
						}
						rootOf[0] = root;
					}
				});
		client.connect();
		try {
			// the server takes the monitor and sends its properties, then the monitor asks
			for (long end = System.currentTimeMillis() + 30_000; rootOf[0] == null || rootOf[0].getPropCount() < 3; Thread.sleep(50)) {
				assertTrue(System.currentTimeMillis() < end, "The server did not take the monitor");
			}
			vm[0].requestServerPlugins();
			vm[0].requestBrowsableClients();
			String list = plugins.get(30, TimeUnit.SECONDS);
			for (IPluginDescriptor<?> plugin : started.server.getPropertyFactory().getLoadedPlugins()) {
				assertTrue(list.contains(plugin.getID()), list);
			}
			assertTrue(populated.get(30, TimeUnit.SECONDS));
			assertEquals(1, vm[0].getInt("serverType", -1));
			assertTrue(vm[0].getProp("endPoints", EndPointsPropCnr.class).getProps(EndPointPropCnr.class).length >= 1);
		} finally {
			client.dispose();
		}
	}

	@Test
	void aClientWithoutMonitorIsDisconnected() throws Exception {
		CompletableFuture<Integer> closed = new CompletableFuture<>();
		PropFactory factory = new PropFactory(PropFactory.CLIENT);
		factory.loadPropDefinitions();
		JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(factory, "127.0.0.1", started.port, false,
				VirtualizedMonitorEndPointConstructor.CONTEXT_PATH, false, new IClientInstanceListener() {
					@Override
					public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) {
						closed.complete(closeCode);
					}
				});
		client.connect();
		try {
			assertEquals(1000, closed.get(30, TimeUnit.SECONDS));
		} finally {
			client.dispose();
		}
	}
}
