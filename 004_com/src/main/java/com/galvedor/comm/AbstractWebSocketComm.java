package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.nio.WebSocketCommListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The part of a WebSocket (RFC 6455) over a {@link SocketCommNIO} shared by the {@link WebSocketComm} client and the
 * connections of the {@link WebSocketServerComm}: the state, the close handshake, the framing of the data, close, ping
 * and pong frames, the heart-beats and the attachment. The side specific parts are the upgrade handshake, done by
 * {@link #connected} and {@link #upgrade}, and the masking of the sent and received frames. Heart-beats are pings whose
 * payload is the hexadecimal send time in nanoseconds; the heart-beat duration reported to the listener is the round
 * trip time in nanoseconds.
 */
abstract class AbstractWebSocketComm implements IWebSocketComm {

	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	/** The largest message received, in bytes, as the server's WebSocket factory takes (WebSocketAcceptorServlet). */
	private static final int MAX_MESSAGE_SIZE = 10_000_000;

	private final boolean maskSent;
	private final boolean maskRequired;
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	private int messageOpcode;
	private Object attachment;
	/** Receives the events of the socket. */
	final SocketListener socketListener = new SocketListener();
	/** The socket, null until connected for a server connection. */
	volatile SocketCommNIO socket;
	volatile State state;
	/** The listener of the events of the WebSocket, null until the upgrade for a server connection. */
	volatile WebSocketCommListener events;
	volatile String subProtocol;

	/**
	 * @param state the initial state
	 * @param maskSent true to mask the sent frames
	 * @param maskRequired true to close the connection on an unmasked received frame
	 */
	AbstractWebSocketComm(State state, boolean maskSent, boolean maskRequired) {
		this.state = state;
		this.maskSent = maskSent;
		this.maskRequired = maskRequired;
	}

	/**
	 * Called when the socket is connected.
	 *
	 * @param comm the socket
	 * @throws IOException on error
	 */
	abstract void connected(SocketCommNIO comm) throws IOException;

	/**
	 * Processes the head of the upgrade request or response, while {@link State#CONNECTING}.
	 *
	 * @param head the head, without the empty line ending it
	 * @return true to read the frames following the head
	 * @throws IOException on error
	 */
	abstract boolean upgrade(String head) throws IOException;

	/**
	 * Called while the head of the upgrade is not complete.
	 *
	 * @param size the number of bytes received so far
	 * @throws IOException on error
	 */
	void headIncomplete(int size) throws IOException {
		// Wait for the rest
	}

	/**
	 * @return the Sec-WebSocket-Accept value for a Sec-WebSocket-Key
	 */
	static String acceptKey(String key) throws IOException {
		try {
			return Utilities.encodeBase64(MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SHA-1 is not available", e);
		}
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public boolean isConnecting() {
		final State s = state;
		return s == State.CONNECTING || s == State.CONNECTED;
	}

	@Override
	public boolean isConnected() {
		return state == State.OPEN;
	}

	@Override
	public boolean isClosing() {
		return state == State.CLOSING;
	}

	@Override
	public boolean isClosed() {
		return state == State.CLOSED;
	}

	@Override
	public void close() {
		close(GCloseCodes.CLOSE_NORMAL, null);
	}

	@Override
	public void close(int code, String reason) {
		if (state == State.OPEN) {
			state = State.CLOSING;
			events.onCommClosing(this);
			final byte[] r = reason != null ? reason.getBytes(StandardCharsets.UTF_8) : new byte[0];
			final byte[] payload = new byte[2 + Math.min(r.length, 123)];
			payload[0] = (byte) (code >>> 8);
			payload[1] = (byte) code;
			System.arraycopy(r, 0, payload, 2, payload.length - 2);
			try {
				sendFrame(8, payload);
				return;
			} catch (IOException e) {
				// Close the socket below
			}
		}
		final SocketCommNIO s = socket;
		if (s != null) {
			s.close(false);
		}
	}

	@Override
	public boolean close(boolean immediate) {
		if (state == State.CLOSED) {
			return false;
		}
		if (immediate) {
			final SocketCommNIO s = socket;
			return s != null && s.close(true);
		}
		close(GCloseCodes.CLOSE_NORMAL, null);
		return true;
	}

	@Override
	public String getRemoteAddr() {
		final SocketCommNIO s = socket;
		return s != null ? s.getRemoteAddr() : null;
	}

	@Override
	public String getRemoteHost() {
		final SocketCommNIO s = socket;
		return s != null ? s.getRemoteHost() : null;
	}

	@Override
	public SocketAddress getSocketAddress() {
		final SocketCommNIO s = socket;
		return s != null ? s.getSocketAddress() : null;
	}

	@Override
	public String getSubProtocol() {
		return subProtocol;
	}

	@Override
	public boolean areBinaryDataFramesSupported() {
		return true;
	}

	@Override
	public boolean isCompressionSupported() {
		return "iizic".equals(subProtocol);
	}

	@Override
	public void send(byte[] data) throws IOException {
		sendFrame(2, data);
	}

	@Override
	public void send(String text) throws IOException {
		sendFrame(1, text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean sendHeartBeat() throws IOException {
		if (state != State.OPEN) {
			return false;
		}
		sendFrame(9, Long.toHexString(System.nanoTime()).getBytes(StandardCharsets.US_ASCII));
		return true;
	}

	@Override
	public Object getAttachment() {
		return attachment;
	}

	@Override
	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	/**
	 * Sends a frame, masked if the sent frames are.
	 */
	synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
		final int n = payload.length;
		final int header = n < 126 ? 2 : n < 65536 ? 4 : 10;
		final ByteBuffer buf = ByteBuffer.allocate(header + (maskSent ? 4 : 0) + n);
		final int maskBit = maskSent ? 0x80 : 0;
		buf.put((byte) (0x80 | opcode));
		if (n < 126) {
			buf.put((byte) (maskBit | n));
		} else if (n < 65536) {
			buf.put((byte) (maskBit | 126));
			buf.putShort((short) n);
		} else {
			buf.put((byte) (maskBit | 127));
			buf.putLong(n);
		}
		if (maskSent) {
			final byte[] key = new byte[4];
			Utilities.getSecureRandom().nextBytes(key);
			buf.put(key);
			for (int i = 0; i < n; ++i) {
				buf.put((byte) (payload[i] ^ key[i & 3]));
			}
		} else {
			buf.put(payload);
		}
		buf.flip();
		socket.send(buf);
	}

	/**
	 * Processes the received bytes: the head of the upgrade, then the frames.
	 */
	private void received(ByteBuffer data) throws IOException {
		final byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		input.write(bytes);
		final byte[] buf = input.toByteArray();
		int pos = 0;
		if (state == State.CONNECTING) {
			final String text = new String(buf, StandardCharsets.ISO_8859_1);
			final int end = text.indexOf("\r\n\r\n");
			if (end < 0) {
				headIncomplete(buf.length);
				return;
			}
			if (!upgrade(text.substring(0, end))) {
				return;
			}
			pos = end + 4;
		}
		while (state == State.OPEN || state == State.CLOSING) {
			final int consumed = readFrame(buf, pos);
			if (consumed == 0) {
				break;
			}
			pos += consumed;
		}
		input.reset();
		input.write(buf, pos, buf.length - pos);
	}

	/**
	 * Reads one frame.
	 *
	 * @return the number of bytes of the frame, or 0 when the frame is not complete yet
	 */
	private int readFrame(byte[] buf, int pos) throws IOException {
		final int available = buf.length - pos;
		if (available < 2) {
			return 0;
		}
		final int b0 = buf[pos] & 0xff;
		final int b1 = buf[pos + 1] & 0xff;
		final boolean masked = (b1 & 0x80) != 0;
		if (!masked && maskRequired) {
			// RFC 6455 5.1: a server must close the connection on an unmasked frame
			close(GCloseCodes.CLOSE_PROTOCOL_ERROR, "Unmasked frame");
			return 0;
		}
		int header = 2;
		long len = b1 & 0x7f;
		if (len == 126) {
			if (available < 4) {
				return 0;
			}
			len = ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
			header = 4;
		} else if (len == 127) {
			if (available < 10) {
				return 0;
			}
			len = 0;
			for (int i = 2; i < 10; ++i) {
				len = (len << 8) | (buf[pos + i] & 0xff);
			}
			header = 10;
		}
		if (masked) {
			header += 4;
		}
		if (len > MAX_MESSAGE_SIZE) {
			close(GCloseCodes.CLOSE_MESSAGE_TOO_BIG, "WebSocket frame too large: " + len);
			return 0;
		}
		if (available < header + len) {
			return 0;
		}
		final byte[] payload = new byte[(int) len];
		System.arraycopy(buf, pos + header, payload, 0, payload.length);
		if (masked) {
			for (int i = 0; i < payload.length; ++i) {
				payload[i] ^= buf[pos + header - 4 + (i & 3)];
			}
		}
		onFrame((b0 & 0x80) != 0, b0 & 0x0f, payload);
		return header + payload.length;
	}

	private void onFrame(boolean fin, int opcode, byte[] payload) throws IOException {
		switch (opcode) {
		case 0:
		case 1:
		case 2:
			if (opcode != 0) {
				messageOpcode = opcode;
				message.reset();
			}
			if (message.size() + payload.length > MAX_MESSAGE_SIZE) {
				close(GCloseCodes.CLOSE_MESSAGE_TOO_BIG, "WebSocket message too large");
				return;
			}
			message.write(payload);
			if (fin) {
				final byte[] data = message.toByteArray();
				message.reset();
				if (messageOpcode == 2) {
					events.onCommData(this, data, 0, data.length);
				} else {
					events.onCommData(this, new String(data, StandardCharsets.UTF_8));
				}
			}
			break;
		case 8:
			final int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : GCloseCodes.CLOSE_NO_STATUS;
			final String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : null;
			if (state == State.OPEN) {
				state = State.CLOSING;
				events.onCommClosing(this);
				sendFrame(8, payload.length >= 2 ? new byte[] { payload[0], payload[1] } : new byte[0]);
			}
			state = State.CLOSED;
			socket.close(false);
			events.onCommClosed(this, code, reason);
			break;
		case 9:
			sendFrame(10, payload);
			break;
		case 10:
			try {
				final long sent = Long.parseLong(new String(payload, StandardCharsets.US_ASCII), 16);
				events.onCommHeartBeat(this, System.nanoTime() - sent);
			} catch (NumberFormatException e) {
				ILog.FINE(getClass(), "Unsolicited pong received");
			}
			break;
		default:
			throw new IOException("Unknown WebSocket opcode " + opcode);
		}
	}

	/**
	 * Receives the events of the socket.
	 */
	final class SocketListener extends SocketCommListener {

		@Override
		public void onCommConnected(SocketCommNIO comm) {
			try {
				connected(comm);
			} catch (IOException e) {
				onCommError(comm, e);
			}
		}

		@Override
		public void onCommData(SocketCommNIO comm, ByteBuffer data) {
			try {
				received(data);
			} catch (IOException e) {
				onCommError(comm, e);
			}
		}

		@Override
		public void onCommTimeout(SocketCommNIO comm, boolean readTimeout) {
			final WebSocketCommListener l = events;
			if (l != null) {
				l.onCommTimeout(AbstractWebSocketComm.this, readTimeout);
			}
		}

		@Override
		public void onCommError(SocketCommNIO comm, IOException error) {
			final WebSocketCommListener l = events;
			if (l != null) {
				l.onCommError(AbstractWebSocketComm.this, error);
			} else {
				ILog.FINE(AbstractWebSocketComm.this.getClass(), "WebSocket request from " + comm.getRemoteAddr() + " failed: " + error);
			}
			comm.close(true);
		}

		@Override
		public void onCommClosed(SocketCommNIO comm) {
			final WebSocketCommListener l = events;
			if (state != State.CLOSED) {
				state = State.CLOSED;
				if (l != null) {
					l.onCommClosed(AbstractWebSocketComm.this, GCloseCodes.CLOSE_ABNORMAL, "Connection closed");
				}
			}
		}
	}
}
