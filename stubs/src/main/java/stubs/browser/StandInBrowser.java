/*
 * A stand-in for the IIZI browser client: the JavaScript client that iiziApp.html loads in a web browser, which is
 * not in this repository. A browser renders what the server sends and passes on what a user's hand does; this class
 * does the same in Java, for tests and for sessions driven by hand on this machine. It is not the maker's client: it
 * is written from what the server's session end point reads and writes (ClientEndPointConstructor, ClientParams,
 * SessionTransMgr, ClientTransactionProcessor), and it uses the framework's own Java client pieces for all the rest:
 * TransactionComm over the NIO WebSocketComm, SendTransaction and ReadTransaction, DHKey, and a PropMgr of the client
 * program type with its client root container.
 */
package stubs.browser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.GeoProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.ImageReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.prop.ui.MessageBox;
import com.galvedor.prop.ui.Toaster;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.ui.selection.IUISelectionComp;
import com.galvedor.prop.ui.text.IUITextComponent;
import com.galvedor.prop.ui.value.IUIValueComponent;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.client.DHKey;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.virtual.VirtualThreads;

/**
 * One browser tab holding one application session of a server: it connects to the application end point
 * {@link ClientEndPointConstructor#CONTEXT_PATH} with the query a browser client sends (app, user, k, lang), speaks the
 * session protocol (serials, the management transactions 127, the application transactions 0, 3, 6, 10, 11, 12 and
 * 126), mirrors the property tree the server shares with it, and does what a user's hand does on what it shows.
 * <p>
 * The typed-command front {@link #main(String[])} drives a session by hand against a running server.
 */
public class StandInBrowser implements AutoCloseable {

	/**
	 * The device the browser runs on, as its client environment tells the server.
	 */
	public enum Device {
		/** A desktop browser in a full HD window */
		DESKTOP(1920, 1080, 1.0, "Linux x86_64",
			"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"),
		/** A phone's browser */
		PHONE(390, 844, 3.0, "iPhone",
			"Mozilla/5.0 (iPhone; CPU iPhone OS 17_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.5 Mobile/15E148 Safari/604.1");

		final int width;
		final int height;
		final double dpr;
		final String platform;
		final String userAgent;

		Device(int width, int height, double dpr, String platform, String userAgent) {
			this.width = width;
			this.height = height;
			this.dpr = dpr;
			this.platform = platform;
			this.userAgent = userAgent;
		}
	}

	/** The local ID of the remote event of an action component that invokes it (AbstractUIAction) */
	private static final int INVOKE_EVENT = 1;

	/** The local ID of the remote event asking the client to remove a panel (UIPanelBase) */
	private static final int REMOVE_PANEL_EVENT = 1;

	/** The local IDs of the remote events of the location: a request, and the changes watched (GeoProps) */
	private static final int LOCATION_EVENT = 1, WATCH_EVENT = 2;

	/** The local ID of the remote event of a request of device parameters and of its reply (DevParams) */
	private static final int DEVICE_PARAMETERS_EVENT = 9;

	/** The local IDs of the remote events of the environment asking to open a window and to save device parameters (EnvProps) */
	private static final int OPEN_WINDOW_EVENT = 2, SAVE_DEVICE_PARAMETERS_EVENT = 7;

	/** The local ID of the remote event of the environment telling that the window the server opened is closed */
	private static final int WINDOW_CLOSED_EVENT = 3;

	/** The container of the components of a UI container, and the reference of the definition of a panel */
	private static final String COMPONENTS = "$components", ORIGINAL_REFERENCE = "$originalReference";

	private final String host;
	private final int port;
	private final Map<String, String> query = new LinkedHashMap<>();
	private String contextPath = ClientEndPointConstructor.CONTEXT_PATH;
	private final Device device;
	private final boolean landscape;

	private final DHKey key = new DHKey();
	private final Worker worker;
	private final PropMgr propMgr;
	private TransactionComm comm;
	private ClientProps root;
	private EnvProps env;

	/** The device parameters the server saved, as the browser's local storage keeps them */
	private final Map<String, String> storage = new ConcurrentHashMap<>();

	private int sendSerial = 1;
	private int receiveSerial = 1;
	private boolean sendScheduled;

	private final CompletableFuture<String> sessionCreated = new CompletableFuture<>();
	private final CompletableFuture<Integer> closed = new CompletableFuture<>();
	private final List<String> messages = new CopyOnWriteArrayList<>();
	private String location;
	private boolean watchingLocation;
	private final List<Integer> locationRequests = new ArrayList<>();

	/**
	 * Creates the browser tab; {@link #open()} connects it.
	 *
	 * @param host the host of the server
	 * @param port the port of the server's web server
	 * @param appID the application ID, or null to send none
	 * @param user the user ID, or null to send none
	 * @param lang the language code, or null to send none
	 * @param device the device
	 * @param landscape true when the device is held in landscape orientation
	 * @throws IOException when the worker cannot be created
	 */
	public StandInBrowser(String host, int port, String appID, String user, String lang, Device device, boolean landscape) throws IOException {
		this.host = host;
		this.port = port;
		this.device = device;
		this.landscape = landscape;
		putQuery("app", appID);
		putQuery("user", user);
		putQuery("k", key.getServerPublicKey());
		putQuery("lang", lang);
		// a phone's browser asks for the mobile theme its panels are shown in (ClientSessionGyro.selectThemes)
		putQuery("themes", device == Device.PHONE ? UIThemes.DEFAULT_MOBILE_NAME.name : null);

		final PropFactory factory = new PropFactory(PropFactory.CLIENT);
		factory.loadPropDefinitions();
		final HashMap<String, String> classNames = factory.createClientClassNameMap(true);
		classNames.put(DeviceEnvironment.class.getName(), "EnvProps");
		propMgr = factory.createPropertyManager(PropFactory.CLIENT, classNames);
		propMgr.setOwner(new IPropMgrOwner() {
			@Override
			public void onRemoteEventQueued() {
				scheduleSend();
			}

			@Override
			public String getClientContextMenuReference(UIContextMenu menu) {
				return "";
			}
		});

		worker = new Worker(new SessionInfo(new InetSocketAddress(host, port)));
		VirtualThreads.getVirtualThreads().startThread(worker::process, "StandInBrowser-" + host + ':' + port);
	}

	/**
	 * Sets a query parameter of the request, or removes it.
	 *
	 * @param name the name
	 * @param value the value, null to send none
	 */
	public void putQuery(String name, String value) {
		if (value != null) {
			query.put(name, value);
		} else {
			query.remove(name);
		}
	}

	/**
	 * @return the request URI of the WebSocket, with its query
	 */
	private String getRequestURI() {
		final StringBuilder sb = new StringBuilder(contextPath);
		char sep = '?';
		for (final Map.Entry<String, String> e : query.entrySet()) {
			sb.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
			sep = '&';
		}
		return sb.toString();
	}

	/**
	 * Sets the page the browser opens, the context path of its WebSocket: by default an app session's, else e.g.
	 * that of the VirtualSpace viewer page.
	 *
	 * @param contextPath the context path
	 */
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * @param name the name of a string property of the client root container, that the server sets
	 * @return its value, null if none
	 * @throws Exception when the worker fails
	 */
	public String getRootString(String name) throws Exception {
		return inWorker(() -> root != null ? root.getString(name) : null);
	}

	/**
	 * Opens the WebSocket of the session.
	 *
	 * @throws IOException when the connection cannot be opened
	 */
	public void open() throws IOException {
		final TransactionCommProps props = new TransactionCommProps(Atom.SYSTEM);
		props.setHost(host);
		props.setPort(port);
		props.setRequestURI(getRequestURI());
		props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
		props.doFailForUnsupportedSubProtocol(true);
		props.setCacheParams(8, 80, 700);
		comm = new TransactionComm(props, worker, listener, null);
		comm.open();
	}

	// ----------------------------------------------------------------------------------------------
	// The session protocol
	// ----------------------------------------------------------------------------------------------

	private final TransactionCommListener listener = new TransactionCommListener() {
		@Override
		public void onCommConnected(TransactionComm c) {
			if (c.isCompressionSupported()) {
				propMgr.enableWebSocketBinaryFrameCompression();
			}
		}

		@Override
		public void onCommData(TransactionComm c, ReadTransaction trans, int compressedSize) {
			worker.post(() -> received(trans));
		}

		@Override
		public void onCommHeartBeat(TransactionComm c, long duration) {
		}

		@Override
		public void onCommTimeout(TransactionComm c, boolean isReadTimeout) {
		}

		@Override
		public void onCommError(TransactionComm c, Throwable error) {
			closed.complete(-1);
			sessionCreated.completeExceptionally(error);
		}

		@Override
		public void onCommClosing(TransactionComm c) {
		}

		@Override
		public void onCommClosed(TransactionComm c, int code, String reason) {
			closed.complete(code);
			sessionCreated.completeExceptionally(new IOException("Closed with code " + code + ": " + reason));
		}
	};

	/** Processes a message of the server: its serial, then its sub-transactions */
	private void received(ReadTransaction trans) {
		final int serial = trans.readUShort();
		if (serial != 0) {
			if (serial != receiveSerial) {
				throw new IllegalStateException("Invalid serial received, expected " + receiveSerial + " but got " + serial);
			}
			receiveSerial = receiveSerial == 65535 ? 1 : receiveSerial + 1;
		}
		ReadTransaction sub;
		while ((sub = trans.readTransaction()) != null) {
			final int code = sub.readByte();
			switch (code) {
			case 0 -> propMgr.readPropMgrData(sub);
			case 3 -> propMgr.processUpdateTrans(root, sub);
			case 6 -> propMgr.processRemoveEvent(sub);
			case 10 -> {
				// The busy state of the client: it shows the progress, a user's hand waits
				sub.readUShort();
				if (sub.readBoolean()) {
					sub.readString();
					sub.readSigned();
					sub.readByte();
				}
			}
			case 11 -> {
				final int size = sub.readLong();
				sub.readUnsigned();
				sub.readString();
				sub.readBytes(size);
			}
			case 12 -> messages.add("Restart requested");
			case 126 -> {
				sub.readByte();
				final String subject = sub.readString();
				messages.add(subject + ": " + sub.readString());
			}
			case 127 -> management(sub);
			default -> throw new IllegalStateException("Unknown transaction code " + code);
			}
		}
	}

	/** Processes a management sub-transaction of the server */
	private void management(ReadTransaction sub) {
		final int code = sub.readByte();
		switch (code) {
		case 10 -> {
			// The session is created: answer with the client root container holding the client environment
			final String sessionID = sub.readString();
			sub.readUnsigned();
			if (sub.getRemainingReadSize() > 0) {
				sub.readBytes(32); // the server's public key, for a password sent encrypted (app sessions only)
			}
			createRoot();
			sessionCreated.complete(sessionID);
		}
		case 250 -> {
			final SendTransaction pong = managementTransaction(251);
			pong.appendLong64(sub.readLong64());
			send(pong, 0);
		}
		case 251 -> sub.readLong64();
		case 252 -> sub.readUShort();
		default -> throw new IllegalStateException("Unknown management transaction " + code);
		}
	}

	private static SendTransaction managementTransaction(int code) {
		final SendTransaction trans = new SendTransaction();
		trans.appendByte(127);
		trans.appendByte(code);
		return trans;
	}

	/** Creates the client root container with the environment of the device, sent with the first data serial */
	private void createRoot() {
		root = propMgr.createClientRootContainer(null);
		try {
			root.removeProp(root.getProp(Atom.ENV));
			env = new DeviceEnvironment();
			root.addProp(env);
			final Map<String, String> clientEnv = new LinkedHashMap<>();
			clientEnv.put("navigator.userAgent", device.userAgent);
			clientEnv.put("navigator.platform", device.platform);
			clientEnv.put("navigator.language", query.getOrDefault("lang", "en"));
			clientEnv.put("DPR", Double.toString(device.dpr));
			final TimeZone zone = TimeZone.getDefault();
			clientEnv.put("time.zone.offset", Integer.toString(zone.getRawOffset() / 60000));
			clientEnv.put("time.zone.name", zone.getID());
			final boolean wide = device.width > device.height;
			final boolean swap = landscape != wide;
			clientEnv.put("screen.width", Integer.toString(swap ? device.height : device.width));
			clientEnv.put("screen.height", Integer.toString(swap ? device.width : device.height));
			env.getClientEnv().setPropValue(clientEnv);
			env.setInt("W", swap ? device.height : device.width);
			env.setInt("H", swap ? device.width : device.height);
			env.setString("SO", landscape ? "landscape-primary" : "portrait-primary");
			env.getGeolocation().setBool(GeoProps.SUPPORTED, true);
		} catch (PropException e) {
			throw new IllegalStateException("Failed creating the client environment", e);
		}
		root.addPropListener(event -> {
			if (event instanceof RemoteEvent remote && remote.isRemoteInduced()) {
				received(remote);
			} else if (event.getEventID() == GEvent.ADDED && event.isRemoteInduced() && event.getEventTarget() instanceof Toaster toaster
				&& toaster.getPropValue(Atom.TEXT) instanceof KString text) {
				messages.add("Toast: " + text.getPLAINString(IKStringInfoProvider.getKStringInfoProviderInstance()));
			}
			if (!event.isRemoteInduced()) {
				scheduleSend();
			}
		});
		scheduleSend();
	}

	/** Does what the browser does with a remote event of the server that its properties pass on */
	private void received(RemoteEvent event) {
		final GProp<?> source = event.getSource();
		final int id = event.getLocalID();
		if (source instanceof UIPanelBase panel && id == REMOVE_PANEL_EVENT) {
			// The panel leaves the screen, then the server is asked to remove it
			propMgr.requestRemove(panel);
		} else if (source.getClass().getSimpleName().equals("DevParams") && id == DEVICE_PARAMETERS_EVENT) {
			// The request goes back with the values of the parameters kept, the others left null
			for (final GProp<?> parameter : ((PropCnr)source).getProps()) {
				((PropCnr)source).setString(parameter.getPropName(), storage.get(parameter.getPropName()));
			}
			source.triggerRemoteEvent(DEVICE_PARAMETERS_EVENT);
		} else if (source instanceof GeoProps && id == LOCATION_EVENT && event.getParameters() != null) {
			locationRequests.add(event.getParameters().getInt("id", 0));
			sendLocation();
		} else if (source instanceof GeoProps && id == WATCH_EVENT && event.getParameters() != null) {
			watchingLocation = event.getParameters().getBool("on", false);
			sendLocation();
		}
	}

	/** The environment of the device: the browser does what the server asks of it (EnvProps handles the events of the client) */
	private final class DeviceEnvironment extends EnvProps {

		DeviceEnvironment() {
			super(Atom.ENV);
		}

		@Override
		public void onRemoteEvent(RemoteEvent event) {
			final PropCnr parameters = event.getParameters();
			if (event.getLocalID() == SAVE_DEVICE_PARAMETERS_EVENT && parameters != null) {
				for (final GProp<?> parameter : parameters.getProps()) {
					final String value = parameters.getString(parameter.getPropName());
					if (value == null) {
						storage.remove(parameter.getPropName());
					} else {
						storage.put(parameter.getPropName(), value);
					}
				}
			} else if (event.getLocalID() == OPEN_WINDOW_EVENT && parameters != null) {
				messages.add("Open window: " + parameters.getString(Atom.SYSTEM));
			}
		}
	}

	/** Sends the location of the device, when it has one, to the requests waiting for it and to the watch */
	private void sendLocation() {
		final GeoProps geo = env.getGeolocation();
		if (location == null) {
			return;
		}
		for (final int request : locationRequests) {
			final PropCnr parameters = new PropCnr(Atom.get("p"));
			parameters.setInt("id", request);
			parameters.setString("loc", location);
			geo.triggerRemoteEvent(LOCATION_EVENT, parameters);
		}
		locationRequests.clear();
		if (watchingLocation) {
			final PropCnr parameters = new PropCnr(Atom.get("p"));
			parameters.setString("loc", location);
			geo.triggerRemoteEvent(WATCH_EVENT, parameters);
		}
	}

	/** Sends the pending changes of the tree, remote events and removal requests with the next data serial */
	private void scheduleSend() {
		synchronized (this) {
			if (sendScheduled) {
				return;
			}
			sendScheduled = true;
		}
		worker.post(() -> {
			synchronized (this) {
				sendScheduled = false;
			}
			final SendTransaction trans = propMgr.getSendTransaction(comm);
			if (trans != null) {
				final int serial = sendSerial;
				sendSerial = sendSerial == 65535 ? 1 : sendSerial + 1;
				send(trans, serial);
			}
		});
	}

	private void send(SendTransaction trans, int serial) {
		try {
			comm.send(trans, serial, propMgr.useWebSocketBinaryFrameCompression());
		} catch (IOException e) {
			ILog.WARNING(getClass(), "Failed sending to the server", e);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// State
	// ----------------------------------------------------------------------------------------------

	/**
	 * Waits until the server has created the session.
	 *
	 * @param seconds the longest wait
	 * @return the session ID the server gave
	 * @throws Exception when the connection closed or failed first, or on time-out
	 */
	public String awaitSession(int seconds) throws Exception {
		return sessionCreated.get(seconds, TimeUnit.SECONDS);
	}

	/**
	 * Waits until the WebSocket is closed.
	 *
	 * @param seconds the longest wait
	 * @return the close code, -1 on a communication error
	 * @throws Exception on time-out
	 */
	public int awaitClose(int seconds) throws Exception {
		return closed.get(seconds, TimeUnit.SECONDS);
	}

	/**
	 * Waits until a condition on what the browser shows holds, checking it in the worker between two messages.
	 *
	 * @param seconds the longest wait
	 * @param condition the condition
	 * @return true when it holds, false on time-out
	 * @throws Exception when the condition fails
	 */
	public boolean await(int seconds, Supplier<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + seconds * 1000L;
		while (!inWorker(condition)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/** Runs something in the worker, where the tree is read and changed, and returns its result */
	private <T> T inWorker(Supplier<T> supplier) throws Exception {
		final CompletableFuture<T> result = new CompletableFuture<>();
		if (!worker.post(() -> {
			try {
				result.complete(supplier.get());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		})) {
			throw new IOException("The browser is closed");
		}
		return result.get(30, TimeUnit.SECONDS);
	}

	/**
	 * @return the device parameters kept, as the local storage of the browser; a new tab of the same browser is given
	 *         them before it opens
	 */
	public Map<String, String> getDeviceStorage() {
		return storage;
	}

	/**
	 * @return the messages the server showed (transaction 126) and its restart requests
	 */
	public List<String> getMessages() {
		return List.copyOf(messages);
	}

	/**
	 * @return the panel container of the session, null before the server sent it
	 */
	private PropCnr getPanels() {
		return root != null ? root.getProp(Atom.PANEL, PropCnr.class) : null;
	}

	/**
	 * @return the name of the panel shown: the last panel sent that the server did not ask to remove; null when none
	 *         is sent
	 */
	public String getShownPanel() {
		final PropCnr panels = getPanels();
		final GProp<?>[] all = panels != null ? panels.getProps() : new GProp<?>[0];
		for (int i = all.length; --i >= 0;) {
			if (all[i] instanceof UIPanelBase panel && !panel.hasBeenRemoved()) {
				return panelName(panel);
			}
		}
		return null;
	}

	/** The name of a panel as its definition names it, e.g. home-desktop */
	private static String panelName(UIPanelBase panel) {
		final String reference = panel.getString(ORIGINAL_REFERENCE);
		return reference != null ? reference.substring(reference.lastIndexOf('/') + 1) : panel.getPropName();
	}

	/**
	 * Finds a component of a panel by its path: the name of the panel, then the names of the components from the
	 * panel down, e.g. <code>home-desktop/lang</code> or <code>about-desktop/body/center/team</code>.
	 *
	 * @param path the path
	 * @return the component
	 * @throws IllegalArgumentException when there is none
	 */
	/** Waits up to 10 seconds, as a user's eye does, until a component is on its panel and it and its containers are visible */
	private void awaitVisible(String path) throws Exception {
		for (final long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (inWorker(() -> {
				try {
					for (GProp<?> p = find(path); p != null && !(p instanceof UIPanelBase); p = p.getParent()) {
						if (p instanceof UIComp comp && !comp.isVisible()) {
							return false;
						}
					}
					return true;
				} catch (IllegalArgumentException e) {
					return false;
				}
			})) {
				return;
			}
		}
	}

	private GProp<?> find(String path) {
		final String[] names = path.split("/");
		GProp<?> prop = null;
		final PropCnr panels = getPanels();
		for (final GProp<?> p : panels != null ? panels.getProps() : new GProp<?>[0]) {
			if (p instanceof UIPanelBase panel && !panel.hasBeenRemoved() && (panelName(panel).equals(names[0]) || p.getPropName().equals(names[0]))) {
				prop = p;
			}
		}
		for (int i = 1; i < names.length && prop instanceof PropCnr cnr; i++) {
			final PropCnr components = cnr.getProp(COMPONENTS, PropCnr.class);
			prop = components != null && components.getProp(names[i]) != null ? components.getProp(names[i]) : cnr.getProp(names[i]);
		}
		if (prop == null) {
			throw new IllegalArgumentException("No component " + path);
		}
		return prop;
	}

	// ----------------------------------------------------------------------------------------------
	// What a user's hand does
	// ----------------------------------------------------------------------------------------------

	/**
	 * Shows the panel shown, or another panel, as the text of its components, one a line: the path of the component,
	 * its class, its texts and values, and the reference of its image (a runtime image's name). A message box of the
	 * server follows.
	 *
	 * @param panel the panel name, null for the panel shown
	 * @return the text
	 * @throws Exception when the worker fails
	 */
	public String show(String panel) throws Exception {
		return inWorker(() -> {
			final String name = panel != null ? panel : getShownPanel();
			final StringBuilder sb = new StringBuilder();
			if (name == null) {
				sb.append("(no panel)\n");
			} else {
				describe(find(name), name, sb);
			}
			for (final MessageBox box : env.getProps(MessageBox.class)) {
				describe(box, "message box", sb);
			}
			return sb.toString();
		});
	}

	private static void describe(GProp<?> prop, String path, StringBuilder sb) {
		sb.append(path).append(" [").append(prop.getClass().getSimpleName()).append(']');
		final PropCnr cnr = (PropCnr)prop;
		for (final GProp<?> p : cnr.getProps()) {
			if (!(p instanceof PropCnr) && (!p.getPropName().startsWith("$") || p.getPropAtom() == Atom.TEXT) && p.getPropValue() != null
				&& (p instanceof StringProp || p.getPropValue() instanceof KString || p.getPropValue() instanceof Number || p.getPropValue() instanceof Boolean || p.getPropValue() instanceof ReferenceString)) {
				final Object value = p.getPropValue() instanceof KString k
					? k.isHTML() ? k.getRawHTMLString() : k.getPLAINString(IKStringInfoProvider.getKStringInfoProviderInstance()) : p.getPropValue();
				sb.append(' ').append(p.getPropAtom() == Atom.TEXT ? "text" : p.getPropName()).append("=\"").append(value).append('"');
			}
		}
		// An image is told from another by its reference, the name of a runtime image
		final ImageReference icon = cnr.getProp(Atom.ICON, ImageReference.class);
		if (icon != null && icon.getReference() != null) {
			sb.append(" icon=\"").append(icon.getReference()).append('"');
		}
		sb.append('\n');
		final PropCnr components = cnr.getProp(COMPONENTS, PropCnr.class);
		for (final GProp<?> child : components != null ? components.getProps() : new GProp<?>[0]) {
			if (child instanceof PropCnr) {
				describe(child, path + '/' + child.getPropName(), sb);
			}
		}
	}

	/**
	 * Waits until the text of the panel shown, with its message box, holds a text, as a user's eye waits for it.
	 *
	 * @param text the text
	 * @param seconds the longest wait
	 * @return the text of the panel shown
	 * @throws Exception when the text is not shown in time
	 */
	public String awaitShown(String text, int seconds) throws Exception {
		String shown = "";
		for (final long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if ((shown = show(null)).contains(text)) {
				return shown;
			}
		}
		throw new AssertionError("Not shown: " + text + "\n" + shown);
	}

	/**
	 * Presses an action component (a button, an image, a list item...): the remote event of the component that
	 * invokes its action, as a click.
	 *
	 * @param path the path of the component below the panel container
	 * @throws Exception when there is no such component
	 */
	public void press(String path) throws Exception {
		awaitVisible(path);
		inWorker(() -> {
			final PropCnr parameters = new PropCnr(Atom.get("p"));
			parameters.setBool("c", true);
			find(path).triggerRemoteEvent(INVOKE_EVENT, parameters);
			return null;
		});
	}

	/**
	 * Closes the window the server opened, as the user does: the environment tells the server.
	 *
	 * @throws Exception when the worker fails
	 */
	public void closeWindow() throws Exception {
		inWorker(() -> {
			env.triggerRemoteEvent(WINDOW_CLOSED_EVENT);
			return null;
		});
	}

	/**
	 * Presses the back button of the device: the panel shown asks the server to go back (UIPanelBase's remote event
	 * of removal).
	 *
	 * @throws Exception when no panel is shown
	 */
	public void back() throws Exception {
		inWorker(() -> {
			find(getShownPanel()).triggerRemoteEvent(REMOVE_PANEL_EVENT);
			return null;
		});
	}

	/**
	 * Types a text into a component: the text of a text component, else the value of a value component.
	 *
	 * @param path the path of the component
	 * @param text the text
	 * @throws Exception when there is no such component or it takes no text
	 */
	public void type(String path, String text) throws Exception {
		awaitVisible(path);
		inWorker(() -> {
			final GProp<?> comp = find(path);
			final Atom atom = comp instanceof IUITextComponent ? Atom.TEXT : comp instanceof IUIValueComponent ? Atom.VALUE : null;
			final GProp<?> field = atom != null ? ((PropCnr)comp).getProp(atom) : null;
			try {
				if (field != null) {
					field.setPropValue(text);
				} else if (atom != null) {
					((PropCnr)comp).addProp(new StringProp(atom, text));
				} else {
					throw new IllegalArgumentException("Component " + path + " takes no text");
				}
			} catch (PropException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			return null;
		});
	}

	/**
	 * Selects an item of a component: the tab, view or state of a selection component (the index of its selection
	 * property), else the item at an index of a list or table, which is pressed.
	 *
	 * @param path the path of the component
	 * @param index the index, from 0
	 * @throws Exception when there is no such component or item
	 */
	public void select(String path, int index) throws Exception {
		awaitVisible(path);
		final GProp<?> comp = inWorker(() -> find(path));
		final Atom atom = comp instanceof IUISelectionComp sc ? sc.getSelectionPropAtom() : null;
		if (atom != null) {
			inWorker(() -> {
				final GProp<?> selection = ((PropCnr)comp).getProp(atom);
				try {
					if (selection != null) {
						selection.setPropValue(selection instanceof BoolProp ? (Object)(index != 0) : (Object)index);
					} else {
						((PropCnr)comp).setInt(atom, index);
					}
				} catch (PropException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
				return null;
			});
			return;
		}
		final String item = inWorker(() -> {
			final PropCnr components = ((PropCnr)comp).getProp(COMPONENTS, PropCnr.class);
			final GProp<?>[] items = components != null ? components.getProps() : ((PropCnr)comp).getProps(UIComp.class);
			if (index < 0 || index >= items.length) {
				throw new IllegalArgumentException("No item " + index + " in " + path);
			}
			return items[index].getPropName();
		});
		press(path + '/' + item);
	}

	/**
	 * Answers the message box the server shows with one of its buttons.
	 *
	 * @param button the index of the button, from 0
	 * @throws Exception when no message box is shown
	 */
	public void answer(int button) throws Exception {
		inWorker(() -> {
			final MessageBox[] boxes = env.getProps(MessageBox.class);
			if (boxes.length == 0) {
				throw new IllegalArgumentException("No message box");
			}
			boxes[boxes.length - 1].triggerRemoteEvent(button + 1);
			return null;
		});
	}

	/**
	 * Moves the device: its location is sent to the requests of the server waiting for one, and to the watch of the
	 * location changes when the server watches them.
	 *
	 * @param latitude the latitude in degrees
	 * @param longitude the longitude in degrees
	 * @throws Exception when the worker fails
	 */
	public void moveTo(double latitude, double longitude) throws Exception {
		inWorker(() -> {
			location = new GeoLocation(System.currentTimeMillis(), latitude, longitude, 0, 10, 0).toJSONObject().toString();
			sendLocation();
			return null;
		});
	}

	/**
	 * Closes the session as a browser tab that is closed: the remote dispose request, then a normal close.
	 */
	@Override
	public void close() {
		final TransactionComm c = comm;
		if (c != null && c.isConnected()) {
			send(managementTransaction(13), 0);
			c.close(1000, "Normal close");
			try {
				closed.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				// Closed without the answer of the server
			}
		}
		worker.dispose();
	}

	// ----------------------------------------------------------------------------------------------
	// The typed-command front
	// ----------------------------------------------------------------------------------------------

	/**
	 * Drives a session by hand: <code>java stubs.browser.StandInBrowser host port appID [user [lang [phone|desktop
	 * [landscape]]]]</code>, then the commands, one a line: <code>show [PANEL]</code>, <code>press PATH</code>,
	 * <code>type PATH TEXT</code>, <code>select PATH N</code>, <code>answer N</code>, <code>location LAT LON</code>,
	 * <code>messages</code>, <code>quit</code>. A PATH is the name of a panel, then the names of the components from
	 * the panel down, separated by '/', as <code>show</code> prints them.
	 *
	 * @param args the arguments
	 * @throws Exception on failure
	 */
	public static void main(String[] args) throws Exception {
		ILog.setLogLevel(ILog.WARNING);
		if (args.length < 3) {
			System.out.println("Usage: StandInBrowser host port appID [user [lang [phone|desktop [landscape]]]]");
			return;
		}
		final Device device = args.length > 5 && args[5].equalsIgnoreCase("phone") ? Device.PHONE : Device.DESKTOP;
		try (StandInBrowser browser = new StandInBrowser(args[0], Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : null,
			args.length > 4 ? args[4] : null, device, args.length > 6 && args[6].equalsIgnoreCase("landscape"))) {
			browser.open();
			System.out.println("Session " + browser.awaitSession(30));
			// The start panel, once the server has sent it
			browser.await(60, () -> browser.getShownPanel() != null);
			System.out.print(browser.show(null));
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				final String[] words = line.trim().split("\\s+", 3);
				try {
					switch (words[0]) {
					case "show" -> System.out.print(browser.show(words.length > 1 ? words[1] : null));
					case "press" -> browser.press(words[1]);
					case "back" -> browser.back();
					case "type" -> browser.type(words[1], words.length > 2 ? words[2] : "");
					case "select" -> browser.select(words[1], Integer.parseInt(words[2]));
					case "answer" -> browser.answer(Integer.parseInt(words[1]));
					case "location" -> browser.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
					case "messages" -> browser.getMessages().forEach(System.out::println);
					case "quit" -> {
						return;
					}
					case "" -> {
					}
					default -> System.out.println("Unknown command " + words[0]);
					}
				} catch (Exception e) {
					System.out.println("Failed: " + e.getMessage());
				}
			}
		}
	}
}
