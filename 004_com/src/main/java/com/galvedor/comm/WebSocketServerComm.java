package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.ServerSocketCommNIO;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.prop.WebSocketServerCommProps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A WebSocket server (RFC 6455) over a {@link ServerSocketCommNIO} processed by a {@link Worker}, the counterpart of
 * the {@link WebSocketComm} client. It listens on the first free port of the range of its
 * {@link WebSocketServerCommProps}, answers the upgrade requests for the context paths of its
 * {@link WebSocketAcceptor}, negotiates a sub-protocol of the properties (the first one offered by the client that the
 * properties list), then exchanges frames, masked if the properties say so.
 * <p>
 * The acceptor decides on each request ({@link WebSocketAcceptor#isRequestURIAccepted}): null refuses it (403); a
 * {@link WebSocketCommListener} receives the events of the WebSocket itself; any other object becomes the attachment of
 * a {@link TransactionComm} serving the connection, whose events go to the {@link TransactionCommListener} of this
 * server. Heart-beats are pings whose payload is the hexadecimal send time in nanoseconds, as for the client.
 */
public class WebSocketServerComm {

	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/** The largest upgrade request accepted, in bytes. */
	private static final int MAX_REQUEST_SIZE = 16384;

	private final WebSocketServerCommProps props;
	private final Worker worker;
	private final TransactionCommListener listener;
	private final WebSocketAcceptor acceptor;
	private ServerSocketCommNIO server;

	/**
	 * Creates the server; it starts listening with {@link #open()}.
	 *
	 * @param props the server properties: bind address, port range, sub-protocols, frame masking, verbosity
	 * @param worker the worker processing the listening socket and the connections
	 * @param listener the listener of the transactions and events of the accepted connections
	 * @param acceptor decides which requests are accepted
	 */
	public WebSocketServerComm(WebSocketServerCommProps props, Worker worker, TransactionCommListener listener, WebSocketAcceptor acceptor) {
		this.props = props;
		this.worker = worker;
		this.listener = listener;
		this.acceptor = acceptor;
	}

	/**
	 * Binds to the first free port of the range and starts accepting connections.
	 *
	 * @throws IOException when no port range is set, no port of the range is free or the socket cannot be opened
	 */
	public void open() throws IOException {
		final ServerSocketCommNIO s;
		synchronized (this) {
			if (server != null) {
				throw new IOException("Already open");
			}
			final int start = props.getPortStart();
			if (start <= 0) {
				throw new IOException("No port range is set");
			}
			s = new ServerSocketCommNIO(worker, props.getBindAddress(), start, props.getPortEnd(),
					channel -> new Connection(channel.socket().getLocalPort()).socketListener, props.isVerbose());
			s.open();
			server = s;
		}
		final String bindAddress = props.getBindAddress();
		ILog.INFO(getClass(), "WebSocket server listening on " + (bindAddress != null ? bindAddress : "all addresses")
				+ ", port " + s.getPort());
	}

	/**
	 * An accepted connection: the upgrade, then the frames.
	 */
	private final class Connection implements IWebSocketComm {

		private final int port;
		private final SocketListener socketListener = new SocketListener();
		private final ByteArrayOutputStream input = new ByteArrayOutputStream();
		private final ByteArrayOutputStream message = new ByteArrayOutputStream();
		private int messageOpcode;
		private volatile SocketCommNIO socket;
		private volatile State state = State.CONNECTING;
		private volatile WebSocketCommListener events;
		private volatile String subProtocol;
		private volatile String domain;
		private Object attachment;

		Connection(int port) {
			this.port = port;
		}

		@Override
		public void open() throws IOException {
			// The connection is accepted and opened by the server
			if (state == State.CLOSING || state == State.CLOSED) {
				throw new IOException("WebSocket is closed");
			}
		}

		@Override
		public State getState() {
			return state;
		}

		@Override
		public boolean isConnecting() {
			return state == State.CONNECTING;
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
			close(1000, null);
			return true;
		}

		@Override
		public String getDomain() {
			return domain;
		}

		@Override
		public int getPort() {
			return port;
		}

		@Override
		public boolean isSecure() {
			return false;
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
		public void setSubProtocol(String subProtocol) throws IllegalStateException {
			throw new IllegalStateException("Sub-protocol is negotiated at the upgrade");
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

		@Override
		public String toString() {
			return getClass().getName() + "[" + getRemoteAddr() + ", " + state + ", " + subProtocol + "]";
		}

		/**
		 * Sends a frame, masked if the properties say so.
		 */
		private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
			final SocketCommNIO s = socket;
			if (s == null || (state != State.OPEN && state != State.CLOSING)) {
				throw new IOException("WebSocket is not open but " + state);
			}
			final boolean mask = props.isMaskFrames();
			final int n = payload.length;
			final int header = n < 126 ? 2 : n < 65536 ? 4 : 10;
			final ByteBuffer buf = ByteBuffer.allocate(header + (mask ? 4 : 0) + n);
			final int maskBit = mask ? 0x80 : 0;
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
			if (mask) {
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
			s.send(buf);
		}

		/**
		 * Processes the received bytes: the upgrade request, then the frames.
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
					if (buf.length > MAX_REQUEST_SIZE) {
						reject(431, "Request Header Fields Too Large", null);
					}
					return;
				}
				upgrade(text.substring(0, end));
				if (state != State.OPEN) {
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
		 * Answers the upgrade request.
		 */
		private void upgrade(String request) throws IOException {
			final String[] lines = request.split("\r\n");
			final String[] requestLine = lines[0].split(" ");
			if (requestLine.length != 3 || !requestLine[0].equals("GET") || !requestLine[2].startsWith("HTTP/1.")) {
				reject(400, "Bad Request", null);
				return;
			}
			final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; i < lines.length; ++i) {
				final int colon = lines[i].indexOf(':');
				if (colon > 0) {
					headers.computeIfAbsent(lines[i].substring(0, colon).trim(), k -> new ArrayList<>())
						.add(lines[i].substring(colon + 1).trim());
				}
			}
			final String key = firstHeader(headers, "Sec-WebSocket-Key");
			final String upgrade = firstHeader(headers, "Upgrade");
			final String connection = firstHeader(headers, "Connection");
			if (key == null || upgrade == null || !upgrade.equalsIgnoreCase("websocket") || connection == null
					|| tokens(List.of(connection)).stream().noneMatch(t -> t.equalsIgnoreCase("upgrade"))) {
				reject(400, "Bad Request", null);
				return;
			}
			if (!"13".equals(firstHeader(headers, "Sec-WebSocket-Version"))) {
				reject(426, "Upgrade Required", "Sec-WebSocket-Version: 13");
				return;
			}

			final String uri = requestLine[1];
			final int query = uri.indexOf('?');
			final String path = query >= 0 ? uri.substring(0, query) : uri;
			if (!Arrays.asList(acceptor.getHandledContextPaths()).contains(path)) {
				reject(404, "Not Found", null);
				return;
			}

			final String host = firstHeader(headers, "Host");
			if (host != null) {
				final int bracket = host.indexOf(']');
				final int colon = host.indexOf(':', bracket + 1);
				domain = colon >= 0 ? host.substring(0, colon) : host;
			}

			final List<String> supported = props.getSubProtocols();
			final List<String> offered = tokens(headers.get("Sec-WebSocket-Protocol"));
			for (String protocol : offered) {
				if (supported.contains(protocol)) {
					subProtocol = protocol;
					break;
				}
			}
			if (subProtocol == null && !supported.isEmpty() && props.isFailForUnsupportedSubProtocol()) {
				ILog.FINE(getClass(), "WebSocket request from " + getRemoteAddr() + " for " + uri
						+ ": none of the sub-protocols " + supported + " is offered: " + offered);
				reject(400, "Bad Request", null);
				return;
			}

			final Object accepted = acceptor.isRequestURIAccepted(this, uri, headers);
			if (accepted == null) {
				reject(403, "Forbidden", null);
				return;
			}

			final String expected;
			try {
				expected = Utilities.encodeBase64(MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException("SHA-1 is not available", e);
			}
			final StringBuilder sb = new StringBuilder()
				.append("HTTP/1.1 101 Switching Protocols\r\n")
				.append("Upgrade: websocket\r\n")
				.append("Connection: Upgrade\r\n")
				.append("Sec-WebSocket-Accept: ").append(expected).append("\r\n");
			if (subProtocol != null) {
				sb.append("Sec-WebSocket-Protocol: ").append(subProtocol).append("\r\n");
			}
			sb.append("\r\n");
			socket.send(ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.US_ASCII)));

			if (accepted instanceof WebSocketCommListener l) {
				events = l;
			} else {
				events = new TransactionComm(listener, 0, 0, 0, props.isVerbose()).setWebSocket(this, accepted);
			}
			state = State.OPEN;
			events.onCommOpen(this);
			events.onCommConnected(this);
		}

		/**
		 * Answers the request with an error status and closes the connection once sent.
		 */
		private void reject(int status, String reason, String header) throws IOException {
			ILog.FINE(getClass(), "WebSocket request from " + getRemoteAddr() + " rejected: " + status + " " + reason);
			final String response = "HTTP/1.1 " + status + " " + reason + "\r\n"
				+ (header != null ? header + "\r\n" : "")
				+ "Connection: close\r\nContent-Length: 0\r\n\r\n";
			state = State.CLOSED;
			socket.send(ByteBuffer.wrap(response.getBytes(StandardCharsets.US_ASCII)));
			socket.close(false);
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
			if ((b1 & 0x80) == 0) {
				// RFC 6455 5.1: a server must close the connection on an unmasked frame
				close(1002, "Unmasked frame");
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
			header += 4;
			if (len > Integer.MAX_VALUE - header) {
				throw new IOException("WebSocket frame too large: " + len);
			}
			if (available < header + len) {
				return 0;
			}
			final byte[] payload = new byte[(int) len];
			for (int i = 0; i < payload.length; ++i) {
				payload[i] = (byte) (buf[pos + header + i] ^ buf[pos + header - 4 + (i & 3)]);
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
						events.onCommData(this, data, 0, data.length);
					} else {
						events.onCommData(this, new String(data, StandardCharsets.UTF_8));
					}
				}
				break;
			case 8:
				final int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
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
		private final class SocketListener extends SocketCommListener {

			@Override
			public void onCommConnected(SocketCommNIO comm) {
				socket = comm;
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
					l.onCommTimeout(Connection.this, readTimeout);
				}
			}

			@Override
			public void onCommError(SocketCommNIO comm, IOException error) {
				final WebSocketCommListener l = events;
				if (l != null) {
					l.onCommError(Connection.this, error);
				} else {
					ILog.FINE(WebSocketServerComm.class, "WebSocket request from " + comm.getRemoteAddr() + " failed: " + error);
				}
				comm.close(true);
			}

			@Override
			public void onCommClosed(SocketCommNIO comm) {
				final WebSocketCommListener l = events;
				if (state != State.CLOSED) {
					state = State.CLOSED;
					if (l != null) {
						l.onCommClosed(Connection.this, 1006, "Connection closed");
					}
				}
			}
		}
	}

	/**
	 * @return the first value of a header, or null
	 */
	private static String firstHeader(Map<String, List<String>> headers, String name) {
		final List<String> values = headers.get(name);
		return values != null && !values.isEmpty() ? values.get(0) : null;
	}

	/**
	 * @return the comma separated tokens of header values, trimmed, empty ones left out
	 */
	private static List<String> tokens(List<String> values) {
		final List<String> tokens = new ArrayList<>();
		if (values != null) {
			for (String value : values) {
				for (String token : value.split(",")) {
					token = token.trim();
					if (!token.isEmpty()) {
						tokens.add(token);
					}
				}
			}
		}
		return tokens;
	}
}
