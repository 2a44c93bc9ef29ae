package com.galvedor.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.Worker;
import com.galvedor.prop.Atom;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.prop.WebSocketServerCommProps;

/**
 * The NIO WebSocket pair of the manual tool (ServerWS, ClientTS) on 127.0.0.1: upgrade of
 * <code>/iiziLink.ws</code>, one transaction each way through {@link TransactionComm}, close.
 */
class WebSocketServerCommTest {

	/** Records what a side receives, as the tool's listeners print it. */
	private static class Recorder implements TransactionCommListener {
		final BlockingQueue<TransactionComm> connected = new ArrayBlockingQueue<>(4);
		final BlockingQueue<String> data = new ArrayBlockingQueue<>(4);
		final CountDownLatch closed = new CountDownLatch(1);
		@Override public void onCommConnected(TransactionComm comm) { connected.add(comm); }
		@Override public void onCommData(TransactionComm comm, ReadTransaction trans, int compressedSize) {
			ReadTransaction sub = trans.readTransaction();
			data.add(sub.readByte() + ":" + sub.getRemainingReadSize());
		}
		@Override public void onCommHeartBeat(TransactionComm comm, long duration) { }
		@Override public void onCommTimeout(TransactionComm comm, boolean read) { }
		@Override public void onCommError(TransactionComm comm, Throwable error) { data.add("error " + error); }
		@Override public void onCommClosing(TransactionComm comm) { }
		@Override public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) { closed.countDown(); }
	}

	private static SendTransaction transaction(TransactionComm comm, int code, int size) {
		SendTransaction trans = comm.createTransaction();
		trans.appendByte(code);
		for (int i = 0; i < size; i++) {
			trans.appendByte(i & 0xFF);
		}
		return trans;
	}

	@Test
	void upgradesExchangesATransactionEachWayAndCloses() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Worker worker = new Worker(null);
		Thread process = new Thread(worker::process, "ServerWS-Worker");
		process.setDaemon(true);
		process.start();
		try {
			WebSocketServerCommProps serverProps = new WebSocketServerCommProps(Atom.get("WebSocketServerComm"));
			serverProps.setBindAddress("127.0.0.1");
			serverProps.setPortRange(port, port);
			serverProps.setSubProtocols(ServerConstants.WS_PROTOCOLS);
			serverProps.setMaskFrames(true);
			serverProps.doFailForUnsupportedSubProtocol(false);
			Recorder server = new Recorder();
			new WebSocketServerComm(serverProps, worker, server, new com.galvedor.nio.WebSocketAcceptor() {
				@Override public String[] getHandledContextPaths() { return new String[] {"/iiziLink.ws"}; }
				@Override public Object isRequestURIAccepted(com.galvedor.nio.IWebSocketComm comm, String uri,
						java.util.Map<String, java.util.List<String>> headers) {
					return uri.equals("/iiziLink.ws") ? "Client{1}" : null;
				}
			}).open();

			TransactionCommProps clientProps = new TransactionCommProps(Atom.get("TransactionComm"));
			clientProps.setVersion(13);
			clientProps.setHost("127.0.0.1");
			clientProps.setPort(port);
			clientProps.setRequestURI("/iiziLink.ws");
			clientProps.setSubProtocols(ServerConstants.WS_PROTOCOLS);
			clientProps.doFailForUnsupportedSubProtocol(false);
			Recorder client = new Recorder();
			new TransactionComm(clientProps, worker, client, null).open();

			TransactionComm clientSide = client.connected.poll(5, TimeUnit.SECONDS);
			TransactionComm serverSide = server.connected.poll(5, TimeUnit.SECONDS);
			assertTrue(clientSide != null && serverSide != null, "upgrade not completed");
			assertEquals("Client{1}", serverSide.getAttachment());

			// each appended byte carries its data type tag: 2 bytes per value
			clientSide.send(transaction(clientSide, 42, 20000), true);
			assertEquals("42:40000", server.data.poll(5, TimeUnit.SECONDS));
			serverSide.send(transaction(serverSide, 7, 300), false);
			assertEquals("7:600", client.data.poll(5, TimeUnit.SECONDS));

			clientSide.close();
			assertTrue(server.closed.await(5, TimeUnit.SECONDS), "server side not closed");
			assertTrue(client.closed.await(5, TimeUnit.SECONDS), "client side not closed");
			assertTrue(clientSide.isClosed() && serverSide.isClosed());
		}
		finally {
			worker.dispose();
		}
	}
}
