package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.Worker;
import com.galvedor.nio.ServerSocketCommNIO;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.prop.WebSocketServerCommProps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
	private final class Connection extends AbstractWebSocketComm {

		private final int port;
		private volatile String domain;

		Connection(int port) {
			super(State.CONNECTING, props.isMaskFrames(), true);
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
		public void setSubProtocol(String subProtocol) throws IllegalStateException {
			throw new IllegalStateException("Sub-protocol is negotiated at the upgrade");
		}

		@Override
		public String toString() {
			return getClass().getName() + "[" + getRemoteAddr() + ", " + state + ", " + subProtocol + "]";
		}

		/**
		 * Sends a frame once the WebSocket is open.
		 */
		@Override
		synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
			if (socket == null || (state != State.OPEN && state != State.CLOSING)) {
				throw new IOException("WebSocket is not open but " + state);
			}
			super.sendFrame(opcode, payload);
		}

		@Override
		void connected(SocketCommNIO comm) {
			socket = comm;
		}

		@Override
		void headIncomplete(int size) throws IOException {
			if (size > MAX_REQUEST_SIZE) {
				reject(431, "Request Header Fields Too Large", null);
			}
		}

		/**
		 * Answers the upgrade request.
		 */
		@Override
		boolean upgrade(String request) throws IOException {
			final String[] lines = request.split("\r\n");
			final String[] requestLine = lines[0].split(" ");
			if (requestLine.length != 3 || !requestLine[0].equals("GET") || !requestLine[2].startsWith("HTTP/1.")) {
				reject(400, "Bad Request", null);
				return false;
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
				return false;
			}
			if (!"13".equals(firstHeader(headers, "Sec-WebSocket-Version"))) {
				reject(426, "Upgrade Required", "Sec-WebSocket-Version: 13");
				return false;
			}

			final String uri = requestLine[1];
			final int query = uri.indexOf('?');
			final String path = query >= 0 ? uri.substring(0, query) : uri;
			if (!Arrays.asList(acceptor.getHandledContextPaths()).contains(path)) {
				reject(404, "Not Found", null);
				return false;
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
				return false;
			}

			final Object accepted = acceptor.isRequestURIAccepted(this, uri, headers);
			if (accepted == null) {
				reject(403, "Forbidden", null);
				return false;
			}

			final StringBuilder sb = new StringBuilder()
				.append("HTTP/1.1 101 Switching Protocols\r\n")
				.append("Upgrade: websocket\r\n")
				.append("Connection: Upgrade\r\n")
				.append("Sec-WebSocket-Accept: ").append(acceptKey(key)).append("\r\n");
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
			return state == State.OPEN;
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
