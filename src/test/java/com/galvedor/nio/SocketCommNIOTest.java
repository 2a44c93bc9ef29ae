package com.galvedor.nio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.galvedor.comm.State;

/**
 * A plain TCP client connection ({@link SocketCommNIO}) served by a {@link WorkerNIO} thread, over loopback: it
 * connects, sends, hands what it receives to its {@link SocketCommListener}, and reports its closing and errors.
 */
class SocketCommNIOTest {

	private WorkerNIO worker;

	private Thread workerThread;

	private ServerSocket server;

	/** Records the events of a communication. */
	static final class Recorder extends SocketCommListener {
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch closed = new CountDownLatch(1);
		final List<IOException> errors = new ArrayList<>();
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private final int expected;
		final CountDownLatch allReceived = new CountDownLatch(1);

		Recorder(int expected) {
			this.expected = expected;
		}

		synchronized byte[] received() {
			return received.toByteArray();
		}

		synchronized List<IOException> errors() {
			return new ArrayList<>(errors);
		}

		@Override
		public void onCommConnected(SocketCommNIO comm) {
			connected.countDown();
		}

		@Override
		public synchronized void onCommData(SocketCommNIO comm, ByteBuffer data) {
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			received.writeBytes(bytes);
			if (received.size() >= expected)
				allReceived.countDown();
		}

		@Override
		public synchronized void onCommError(SocketCommNIO comm, IOException error) {
			errors.add(error);
		}

		@Override
		public void onCommClosed(SocketCommNIO comm) {
			closed.countDown();
		}
	}

	@BeforeEach
	void startWorker() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(3000);
		startWorker(new WorkerNIO());
	}

	/** Runs the worker as the program does: one thread looping in {@link WorkerNIO#process()}. */
	private void startWorker(WorkerNIO w) {
		worker = w;
		workerThread = new Thread(w::process, "WorkerNIO-test");
		workerThread.setDaemon(true);
		workerThread.start();
	}

	@AfterEach
	void stopWorker() throws Exception {
		server.close();
		worker.dispose();
		workerThread.join(3000);
		assertFalse(workerThread.isAlive(), "the worker thread ends when the worker is disposed of");
	}

	private SocketCommNIO client(Recorder recorder) {
		return new SocketCommNIO("127.0.0.1", server.getLocalPort(), null, worker, recorder, false, null);
	}

	private static void await(Recorder recorder, CountDownLatch latch, String what) throws InterruptedException {
		assertTrue(latch.await(3, TimeUnit.SECONDS), () -> what + ", errors: " + recorder.errors());
	}

	@Test
	void sendsReceivesTheEchoAndCloses() throws Exception {
		byte[] message = "hello over loopback".getBytes(StandardCharsets.US_ASCII);
		CompletableFuture<Boolean> peerSawEnd = CompletableFuture.supplyAsync(() -> {
			try (Socket peer = server.accept(); InputStream in = peer.getInputStream()) {
				peer.setSoTimeout(3000);
				peer.getOutputStream().write(in.readNBytes(message.length));
				return in.read() == -1;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		Recorder recorder = new Recorder(message.length);
		SocketCommNIO comm = client(recorder);

		comm.open();
		await(recorder, recorder.connected, "connected");
		assertEquals(State.CONNECTED, comm.getState());
		comm.send(ByteBuffer.wrap(message));
		await(recorder, recorder.allReceived, "echo received");
		assertArrayEquals(message, recorder.received());

		assertTrue(comm.close());
		assertEquals(0, recorder.closed.getCount(), "onCommClosed");
		assertEquals(State.CLOSED, comm.getState());
		assertTrue(peerSawEnd.get(3, TimeUnit.SECONDS), "the peer sees the connection closed");
		assertFalse(comm.close(), "already closed");
		assertEquals(List.of(), recorder.errors());
	}

	@Test
	void peerClosingIsReportedAsEndOfStream() throws Exception {
		CompletableFuture<Void> peer = CompletableFuture.runAsync(() -> {
			try {
				server.accept().close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		Recorder recorder = new Recorder(1);
		SocketCommNIO comm = client(recorder);

		comm.open();
		peer.get(3, TimeUnit.SECONDS);
		await(recorder, recorder.closed, "closed");
		assertTrue(comm.isClosed());
		List<IOException> errors = recorder.errors();
		assertEquals(1, errors.size(), errors.toString());
		assertInstanceOf(EOFException.class, errors.get(0), errors.toString());
	}

	@Test
	void refusedConnectionIsReportedAndClosed() throws Exception {
		int port = server.getLocalPort();
		server.close();
		Recorder recorder = new Recorder(1);
		SocketCommNIO comm = new SocketCommNIO("127.0.0.1", port, null, worker, recorder, false, null);

		comm.open();
		await(recorder, recorder.closed, "closed");
		assertEquals(1, recorder.connected.getCount(), "never connected");
		List<IOException> errors = recorder.errors();
		assertEquals(1, errors.size(), errors.toString());
		assertInstanceOf(ConnectException.class, errors.get(0), errors.toString());
		assertEquals(State.CLOSED, comm.getState());
	}

	/**
	 * open() keeps the selection key only once {@link WorkerNIO#register} has returned (SocketCommNIO.java:237), while
	 * the worker thread may already handle that key: here the thread that opens is held up right after the
	 * registration, as a busy machine may do, and the connection must still be made.
	 */
	@Test
	void connectsWhenTheWorkerHandlesTheKeyBeforeOpenHasIt() throws Exception {
		worker.dispose();
		workerThread.join(3000);
		startWorker(new WorkerNIO() {
			@Override
			public SelectionKey register(ISocketComm comm, SelectableChannel channel, int ops) throws IOException {
				SelectionKey key = super.register(comm, channel, ops);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return key;
			}
		});
		CompletableFuture<Socket> peer = CompletableFuture.supplyAsync(() -> {
			try {
				return server.accept();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		Recorder recorder = new Recorder(1);
		SocketCommNIO comm = client(recorder);

		comm.open();
		try (Socket accepted = peer.get(3, TimeUnit.SECONDS)) {
			await(recorder, recorder.connected, "connected");
			assertEquals(State.CONNECTED, comm.getState());
			assertEquals(List.of(), recorder.errors());
		}
	}
}
