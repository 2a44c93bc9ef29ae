package com.galvedor.comm;

import com.galvedor.Utilities;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.nio.WorkerNIO;
import com.galvedor.prop.WebSocketCommProps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLEngine;

/**
 * A WebSocket client (RFC 6455) over a {@link SocketCommNIO} processed by a {@link WorkerNIO}: it sends the upgrade
 * request with the sub-protocols of the {@link WebSocketCommProps}, checks the upgrade response, then exchanges masked
 * frames. Heart-beats are pings whose payload is the hexadecimal send time in nanoseconds; the heart-beat duration
 * reported to the listener is the round trip time in nanoseconds.
 */
public class WebSocketComm extends AbstractWebSocketComm {

	private final WebSocketCommProps props;
	private final boolean secure;
	private final String key;

	/**
	 * Creates the client; the connection is opened with {@link #open()}.
	 *
	 * @param props the connection properties: host, port, request URI, sub-protocols
	 * @param worker the worker processing the connection
	 * @param listener the listener of the events of the WebSocket
	 * @param sslEngine the SSL engine of a secure connection, or null
	 */
	public WebSocketComm(WebSocketCommProps props, WorkerNIO worker, WebSocketCommListener listener, SSLEngine sslEngine) {
		super(State.UNINITIALIZED, true, false);
		this.props = props;
		this.events = listener;
		this.secure = sslEngine != null;
		final byte[] nonce = new byte[16];
		Utilities.getSecureRandom().nextBytes(nonce);
		this.key = Utilities.encodeBase64(nonce);
		this.socket = new SocketCommNIO(props.getHost(), props.getPort(), null, worker, socketListener, props.isVerbose(), sslEngine);
	}

	@Override
	public void open() throws IOException {
		state = State.CONNECTING;
		socket.open();
		events.onCommOpen(this);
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
	public void setSubProtocol(String subProtocol) throws IllegalStateException {
		if (state != State.UNINITIALIZED) {
			throw new IllegalStateException("Sub-protocol is negotiated at connection");
		}
		this.subProtocol = subProtocol;
	}

	/**
	 * Sends the upgrade request.
	 */
	@Override
	void connected(SocketCommNIO comm) throws IOException {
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
	 * Checks the upgrade response and opens the WebSocket.
	 */
	@Override
	boolean upgrade(String response) throws IOException {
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
		if (!acceptKey(key).equals(accept)) {
			throw new IOException("Invalid Sec-WebSocket-Accept in upgrade response: " + accept);
		}
		if (protocol == null && props.isFailForUnsupportedSubProtocol()) {
			throw new IOException("Server does not support the sub-protocols " + props.getSubProtocols());
		}
		subProtocol = protocol;
		state = State.OPEN;
		events.onCommConnected(this);
		return true;
	}
}
