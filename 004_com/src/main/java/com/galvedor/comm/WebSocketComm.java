package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.nio.WorkerNIO;
import com.galvedor.prop.WebSocketCommProps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLEngine;

/**
 * A WebSocket client (RFC 6455) over a {@link SocketCommNIO} processed by a {@link WorkerNIO}: it sends the upgrade
 * request with the sub-protocols of the {@link WebSocketCommProps}, checks the upgrade response, then exchanges masked
 * frames. Heart-beats are pings whose payload is the hexadecimal send time in nanoseconds; the heart-beat duration
 * reported to the listener is the round trip time in nanoseconds.
 */
public class WebSocketComm implements IWebSocketComm {

	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final WebSocketCommProps props;
	private final WebSocketCommListener listener;
	private final SocketCommNIO socket;
	private final boolean secure;
	private final String key;
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	private int messageOpcode;
	private boolean upgraded;
	private volatile State state = State.UNINITIALIZED;
	private volatile String subProtocol;
	private Object attachment;

	/**
	 * Creates the client; the connection is opened with {@link #open()}.
	 *
	 * @param props the connection properties: host, port, request URI, sub-protocols
	 * @param worker the worker processing the connection
	 * @param listener the listener of the events of the WebSocket
	 * @param sslEngine the SSL engine of a secure connection, or null
	 */
	public WebSocketComm(WebSocketCommProps props, WorkerNIO worker, WebSocketCommListener listener, SSLEngine sslEngine) {
		this.props = props;
		this.listener = listener;
		this.secure = sslEngine != null;
		final byte[] nonce = new byte[16];
		Utilities.getSecureRandom().nextBytes(nonce);
		this.key = Utilities.encodeBase64(nonce);
		this.socket = new SocketCommNIO(props.getHost(), props.getPort(), null, worker, new SocketListener(), props.isVerbose(), sslEngine);
	}

	@Override
	public void open() throws IOException {
		state = State.CONNECTING;
		socket.open();
		listener.onCommOpen(this);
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
		close(1000, null);
	}

	@Override
	public void close(int code, String reason) {
		if (state == State.OPEN) {
			state = State.CLOSING;
			listener.onCommClosing(this);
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
		socket.close(false);
	}

	@Override
	public boolean close(boolean immediate) {
		if (state == State.CLOSED) {
			return false;
		}
		if (immediate) {
			return socket.close(true);
		}
		close(1000, null);
		return true;
	}

	@Override
	public String getDomain() {
		return props.getHost();
	}

	@Override
	public int getPort() {
		return props.getPort();
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	@Override
	public String getRemoteAddr() {
		return socket.getRemoteAddr();
	}

	@Override
	public String getRemoteHost() {
		return socket.getRemoteHost();
	}

	@Override
	public SocketAddress getSocketAddress() {
		return socket.getSocketAddress();
	}

	@Override
	public void setSubProtocol(String subProtocol) throws IllegalStateException {
		if (state != State.UNINITIALIZED) {
			throw new IllegalStateException("Sub-protocol is negotiated at connection");
		}
		this.subProtocol = subProtocol;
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
	 * Sends a masked frame.
	 */
	private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
		final int n = payload.length;
		final int header = n < 126 ? 2 : n < 65536 ? 4 : 10;
		final ByteBuffer buf = ByteBuffer.allocate(header + 4 + n);
		buf.put((byte) (0x80 | opcode));
		if (n < 126) {
			buf.put((byte) (0x80 | n));
		} else if (n < 65536) {
			buf.put((byte) (0x80 | 126));
			buf.putShort((short) n);
		} else {
			buf.put((byte) (0x80 | 127));
			buf.putLong(n);
		}
		final byte[] mask = new byte[4];
		Utilities.getSecureRandom().nextBytes(mask);
		buf.put(mask);
		for (int i = 0; i < n; ++i) {
			buf.put((byte) (payload[i] ^ mask[i & 3]));
		}
		buf.flip();
		socket.send(buf);
	}

	private void sendUpgradeRequest() throws IOException {
		final StringBuilder sb = new StringBuilder()
			.append("GET ").append(props.getRequestURI()).append(" HTTP/1.1\r\n")
			.append("Host: ").append(props.getHost()).append(':').append(props.getPort()).append("\r\n")
			.append("Upgrade: websocket\r\n")
			.append("Connection: Upgrade\r\n")
			.append("Sec-WebSocket-Key: ").append(key).append("\r\n")
			.append("Sec-WebSocket-Version: ").append(props.getVersion() > 0 ? props.getVersion() : 13).append("\r\n");
		final List<String> protocols = props.getSubProtocols();
		if (protocols != null && !protocols.isEmpty()) {
			sb.append("Sec-WebSocket-Protocol: ").append(String.join(", ", protocols)).append("\r\n");
		}
		sb.append("\r\n");
		socket.send(ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * Processes the received bytes: the upgrade response, then the frames.
	 */
	private void received(ByteBuffer data) throws IOException {
		final byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		input.write(bytes);
		byte[] buf = input.toByteArray();
		int pos = 0;
		if (!upgraded) {
			final String text = new String(buf, StandardCharsets.ISO_8859_1);
			final int end = text.indexOf("\r\n\r\n");
			if (end < 0) {
				return;
			}
			checkUpgradeResponse(text.substring(0, end));
			upgraded = true;
			pos = end + 4;
			state = State.OPEN;
			listener.onCommConnected(this);
		}
		while (state != State.CLOSED) {
			final int consumed = readFrame(buf, pos);
			if (consumed == 0) {
				break;
			}
			pos += consumed;
		}
		input.reset();
		input.write(buf, pos, buf.length - pos);
	}

	private void checkUpgradeResponse(String response) throws IOException {
		final String[] lines = response.split("\r\n");
		if (lines.length == 0 || !lines[0].startsWith("HTTP/1.1 101")) {
			throw new IOException("WebSocket upgrade refused: " + (lines.length > 0 ? lines[0] : response));
		}
		String accept = null;
		String protocol = null;
		for (int i = 1; i < lines.length; ++i) {
			final int colon = lines[i].indexOf(':');
			if (colon > 0) {
				final String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
				final String value = lines[i].substring(colon + 1).trim();
				if (name.equals("sec-websocket-accept")) {
					accept = value;
				} else if (name.equals("sec-websocket-protocol")) {
					protocol = value;
				}
			}
		}
		final String expected;
		try {
			expected = Utilities.encodeBase64(MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SHA-1 is not available", e);
		}
		if (!expected.equals(accept)) {
			throw new IOException("Invalid Sec-WebSocket-Accept in upgrade response: " + accept);
		}
		if (protocol == null && props.isFailForUnsupportedSubProtocol()) {
			throw new IOException("Server does not support the sub-protocols " + props.getSubProtocols());
		}
		subProtocol = protocol;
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
		final boolean masked = (b1 & 0x80) != 0;
		if (masked) {
			header += 4;
		}
		if (len > Integer.MAX_VALUE - header) {
			throw new IOException("WebSocket frame too large: " + len);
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
			message.write(payload);
			if (fin) {
				final byte[] data = message.toByteArray();
				message.reset();
				if (messageOpcode == 2) {
					listener.onCommData(this, data, 0, data.length);
				} else {
					listener.onCommData(this, new String(data, StandardCharsets.UTF_8));
				}
			}
			break;
		case 8:
			final int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
			final String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : null;
			if (state == State.OPEN) {
				state = State.CLOSING;
				listener.onCommClosing(this);
				sendFrame(8, payload.length >= 2 ? new byte[] { payload[0], payload[1] } : new byte[0]);
			}
			state = State.CLOSED;
			socket.close(false);
			listener.onCommClosed(this, code, reason);
			break;
		case 9:
			sendFrame(10, payload);
			break;
		case 10:
			try {
				final long sent = Long.parseLong(new String(payload, StandardCharsets.US_ASCII), 16);
				listener.onCommHeartBeat(this, System.nanoTime() - sent);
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
	private final class SocketListener extends SocketCommListener {

		@Override
		public void onCommConnected(SocketCommNIO comm) {
			try {
				sendUpgradeRequest();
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
			listener.onCommTimeout(WebSocketComm.this, readTimeout);
		}

		@Override
		public void onCommError(SocketCommNIO comm, IOException error) {
			listener.onCommError(WebSocketComm.this, error);
			comm.close(true);
		}

		@Override
		public void onCommClosed(SocketCommNIO comm) {
			if (state != State.CLOSED) {
				state = State.CLOSED;
				listener.onCommClosed(WebSocketComm.this, 1006, "Connection closed");
			}
		}
	}
}
