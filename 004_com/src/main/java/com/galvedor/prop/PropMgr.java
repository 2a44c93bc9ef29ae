package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.event.RemoteEvent;
import com.galvedor.text.IKStringInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The property manager of a communication session: it keeps the atom and class tables of both directions, the root
 * container shared with the remote party, and the remote events and removal requests waiting to be sent. It writes and
 * reads the property transactions.
 * <p>
 * <b>Transactions</b> (each one a sub-transaction starting with its code byte):
 * <ul>
 * <li><b>0</b>, property manager data ({@link #appendPropMgrData(SendTransaction)}): the atoms and classes that were
 * given an ID since the last time, <code>unsigned count</code> then <code>unsigned id, string name</code> for each
 * atom, and the same for the classes (named as the remote party knows them). It precedes the transactions using
 * them.</li>
 * <li><b>3</b>, update: <code>byte mode</code> (0 = no root data, 1 = update of the root written by
 * {@link GProp#appendPropUpdate(PropMgr, SendTransaction)}, 2 = the complete root written by
 * {@link GProp#appendProp(PropMgr, SendTransaction)}), then <code>unsigned count</code> of remote events, each one
 * <code>path, unsigned localID, boolean hasParameters[, parameters container as a complete property]</code>.</li>
 * <li><b>6</b>, removal requests: <code>unsigned count</code>, then the path of each property to remove.</li>
 * </ul>
 * A <b>path</b> is <code>unsigned length</code> then the atoms from the root (excluded) to the property. A
 * <b>complete property</b> is its header, <code>unsigned classID, atom</code> ({@link #appendPropHeader}), followed
 * by the data its {@link GProp#initializeValue(PropMgr, ReadTransaction)} reads. An atom is written as its
 * <code>unsigned</code> ID.
 */
public class PropMgr {

    /** The name of the parameters of a remote event that were made without one */
    private static final Atom PARAMETERS = Atom.get("parameters");

    /** Property class table of this program: class name to class */
    private final HashMap<String, Class<? extends GProp<?>>> propClassesByName;
    /** Program type, see {@link PropFactory#CLIENT}, {@link PropFactory#SERVER} and {@link PropFactory#EDITOR} */
    private final int programType;
    /** Local class name to the class name of the remote party */
    private final HashMap<String, String> classNameMap = new HashMap<>();
    /** Class name of the remote party to the local class name */
    private final HashMap<String, String> remoteClassNameMap = new HashMap<>();

    /** Outbound atom IDs */
    private final HashMap<Atom, Integer> outAtomIDs = new HashMap<>();
    /** Outbound atoms that were not sent yet */
    private final ArrayList<Atom> newOutAtoms = new ArrayList<>();
    /** Inbound atoms by ID */
    private final HashMap<Integer, Atom> inAtoms = new HashMap<>();

    /** Outbound class IDs */
    private final HashMap<Class<?>, Integer> outClassIDs = new HashMap<>();
    /** Outbound classes that were not sent yet */
    private final ArrayList<Class<?>> newOutClasses = new ArrayList<>();
    /** Inbound classes by ID */
    private final HashMap<Integer, Class<? extends GProp<?>>> inClasses = new HashMap<>();

    /** Lock of the building of the transactions to send */
    private final Object sendLock = new Object();
    /** Remote events waiting to be sent */
    private final ArrayList<QueuedRemoteEvent> remoteEvents = new ArrayList<>();
    /** Properties whose removal is requested from the remote party */
    private final ArrayList<Atom[]> removeRequests = new ArrayList<>();

    /** The root container shared with the remote party */
    private PropCnr root;
    /** True when the root exists on both sides */
    private boolean rootShared;

    private IPropMgrOwner owner;
    private IPropMgrInfoProvider provider;
    private IModuleProjectPropProvider moduleProjectPropProvider;
    private boolean webSocketBinaryFrameCompression;

    /** A remote event waiting to be sent: its target is kept as it was when queued */
    private static final class QueuedRemoteEvent {
        final GProp<?> target;
        final int localID;
        final PropCnr parameters;

        QueuedRemoteEvent(final GProp<?> target, final int localID, final PropCnr parameters) {
            this.target = target;
            this.localID = localID;
            this.parameters = parameters;
        }
    }

    /**
     * Creates a property manager.
     *
     * @param propClassesByName the property classes of this program by class name
     * @param programType {@link PropFactory#CLIENT}, {@link PropFactory#SERVER} or {@link PropFactory#EDITOR}
     * @param classNameMap the local class names to the class names of the remote party, null if they are the same
     */
    public PropMgr(final HashMap<String, Class<? extends GProp<?>>> propClassesByName, final int programType, final Map<String, String> classNameMap) {
        this.propClassesByName = propClassesByName;
        this.programType = programType;
        if (classNameMap != null) {
            this.classNameMap.putAll(classNameMap);
            for (final Map.Entry<String, String> entry : classNameMap.entrySet()) {
                final String localName = entry.getKey();
                final String remoteName = entry.getValue();
                final String previous = remoteClassNameMap.putIfAbsent(remoteName, localName);
                // Several classes may be sent under the same name: the one of that (simple) name is the one created
                if (previous != null && !previous.equals(localName) && simpleName(localName).equals(simpleName(remoteName))) {
                    remoteClassNameMap.put(remoteName, localName);
                }
            }
        }
    }

    private static String simpleName(final String className) {
        return className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
    }

    // ==============================================================
    // SECTION - Settings

    /**
     * @return true if this is the manager of a client program
     */
    public boolean isClient() {
        return programType == PropFactory.CLIENT;
    }

    /**
     * Sets the owner notified of queued remote events.
     *
     * @param owner the owner, null for none
     */
    public void setOwner(final IPropMgrOwner owner) {
        synchronized (this) {
            this.owner = owner;
        }
    }

    /**
     * Sets the provider of the context used to write the texts and images.
     *
     * @param provider the provider, e.g. the application
     */
    public synchronized void setProvider(final IPropMgrInfoProvider provider) {
        this.provider = provider;
    }

    /**
     * @return the provider of the context used to write the texts and images; without one, the provider without
     *         session context
     */
    public synchronized IKStringInfoProvider getProvider() {
        return provider != null ? provider : IKStringInfoProvider.getKStringInfoProviderInstance();
    }

    /**
     * @return the provider of the Module projects of the root received from the remote party, null if none
     */
    public synchronized IModuleProjectPropProvider getModuleProjectPropProvider() {
        return moduleProjectPropProvider;
    }

    /** Enables the compression of the WebSocket binary frames sent */
    public synchronized void enableWebSocketBinaryFrameCompression() {
        webSocketBinaryFrameCompression = true;
    }

    /**
     * @return true if the WebSocket binary frames sent are compressed
     */
    public synchronized boolean useWebSocketBinaryFrameCompression() {
        return webSocketBinaryFrameCompression;
    }

    // ==============================================================
    // SECTION - Atoms and classes

    /**
     * Writes an atom as its ID, giving it an ID if it has none yet.
     *
     * @param dst the transaction
     * @param atom the atom
     */
    public void appendAtom(final SendTransaction dst, final Atom atom) {
        if (atom == null) {
            throw new NullPointerException("atom==null");
        }
        final int id;
        synchronized (this) {
            Integer known = outAtomIDs.get(atom);
            if (known == null) {
                known = outAtomIDs.size();
                outAtomIDs.put(atom, known);
                newOutAtoms.add(atom);
            }
            id = known;
        }
        dst.appendUnsigned(id);
    }

    /**
     * Reads an atom written by the remote party's {@link #appendAtom(SendTransaction, Atom)}.
     *
     * @param src the transaction
     * @return the atom
     * @throws IllegalStateException if the atom ID is unknown
     */
    public Atom readAtom(final ReadTransaction src) {
        final int id = src.readUnsigned();
        final Atom atom;
        synchronized (this) {
            atom = inAtoms.get(id);
        }
        if (atom == null) {
            throw new IllegalStateException("Unknown atom ID " + id + " received");
        }
        return atom;
    }

    /**
     * @return true if atoms or classes were given an ID but were not yet sent with
     *         {@link #appendPropMgrData(SendTransaction)}
     */
    public synchronized boolean areNewAtomsPresent() {
        return !newOutAtoms.isEmpty() || !newOutClasses.isEmpty();
    }

    /**
     * Writes the atoms and classes that were given an ID since the last call (the data of transaction code 0, without
     * the code).
     *
     * @param dst the transaction
     */
    public void appendPropMgrData(final SendTransaction dst) {
        synchronized (this) {
            dst.appendUnsigned(newOutAtoms.size());
            for (final Atom atom : newOutAtoms) {
                dst.appendUnsigned(outAtomIDs.get(atom));
                dst.appendString(atom.getAtomName(), false);
            }
            newOutAtoms.clear();

            dst.appendUnsigned(newOutClasses.size());
            for (final Class<?> cls : newOutClasses) {
                dst.appendUnsigned(outClassIDs.get(cls));
                final String name = cls.getName();
                dst.appendString(classNameMap.getOrDefault(name, name), false);
            }
            newOutClasses.clear();
        }
    }

    /**
     * Reads the atoms and classes of the remote party (the data of transaction code 0, without the code).
     *
     * @param src the transaction
     */
    public void readPropMgrData(final ReadTransaction src) {
        final int atomCount = src.readUnsigned();
        for (int i = 0; i < atomCount; i++) {
            final int id = src.readUnsigned();
            final Atom atom = Atom.get(src.readString());
            synchronized (this) {
                inAtoms.put(id, atom);
            }
        }
        final int classCount = src.readUnsigned();
        for (int i = 0; i < classCount; i++) {
            final int id = src.readUnsigned();
            final String remoteName = src.readString();
            final Class<? extends GProp<?>> cls = findClass(remoteName);
            if (cls == null) {
                ILog.SEVERE(getClass(), "Property class '" + remoteName + "' of the remote party is unknown");
            }
            synchronized (this) {
                inClasses.put(id, cls);
            }
        }
    }

    private Class<? extends GProp<?>> findClass(final String remoteName) {
        final String localName = remoteClassNameMap.get(remoteName);
        Class<? extends GProp<?>> cls = localName != null ? propClassesByName.get(localName) : null;
        if (cls == null) {
            cls = propClassesByName.get(remoteName);
        }
        return cls;
    }

    // ==============================================================
    // SECTION - Properties

    /**
     * Writes the header of a complete property: its class (for a proxy, the class it stands for) and its name.
     *
     * @param dst the transaction
     * @param prop the property
     */
    public void appendPropHeader(final SendTransaction dst, final GProp<?> prop) {
        // A proxy is known to the remote party as the class of the property it stands for
        final Class<?> cls = prop instanceof IProxyProp proxy ? proxy.getProxyClass() : prop.getClass();
        final int id;
        synchronized (this) {
            Integer known = outClassIDs.get(cls);
            if (known == null) {
                known = outClassIDs.size();
                outClassIDs.put(cls, known);
                newOutClasses.add(cls);
            }
            id = known;
        }
        dst.appendUnsigned(id);
        appendAtom(dst, prop.getPropAtom());
    }

    /**
     * Reads a complete property written by {@link GProp#appendProp(PropMgr, SendTransaction)}: creates it from its
     * header and reads its value.
     *
     * @param src the transaction
     * @return the new property
     * @throws PropException if the property cannot be created or its value cannot be read
     */
    public GProp<?> readProp(final ReadTransaction src) throws PropException {
        final int classID = src.readUnsigned();
        final Class<? extends GProp<?>> cls;
        final boolean known;
        synchronized (this) {
            known = inClasses.containsKey(classID);
            cls = inClasses.get(classID);
        }
        final Atom atom = readAtom(src);
        if (cls == null) {
            throw new PropException((GProp<?>)null, (known ? "Unknown property class" : "Unknown property class ID " + classID) + " for property " + atom);
        }
        GProp<?> prop = null;
        try {
            // The property was created by the remote party: by the client if this is the server
            prop = GProp.newInstance(programType == PropFactory.SERVER, atom.getAtomName(), cls);
            if (prop instanceof IInitializePropMgr) {
                ((IInitializePropMgr)prop).initialize(this);
            }
            prop.initializeValue(this, src);
        } catch (PropException e) {
            throw e;
        } catch (Exception e) {
            throw new PropException(prop, "Failed reading property " + atom + " of class " + cls.getName(), e);
        }
        return prop;
    }

    // ==============================================================
    // SECTION - Root container

    /**
     * Creates the root container of a client program, sent completely to the server with the next transaction.
     *
     * @param moduleProjectPropProvider the provider of the Module projects, null if none
     * @return the root container
     */
    public ClientProps createClientRootContainer(final IModuleProjectPropProvider moduleProjectPropProvider) {
        final ClientProps props;
        try {
            props = (ClientProps)GProp.newInstance(isClient(), Atom.CLIENT.getAtomName(), ClientProps.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed creating the client root container", e);
        }
        if (props instanceof IInitializePropMgr) {
            ((IInitializePropMgr)props).initialize(this);
        }
        synchronized (this) {
            this.moduleProjectPropProvider = moduleProjectPropProvider;
            this.root = props;
            this.rootShared = false;
        }
        props.setCreateRequiredProp();
        props.enablePropCommunication(true);
        return props;
    }

    /**
     * Creates the root container from the first update transaction (code 3, read) of the remote party, which sent
     * it completely, and processes the remote events of the transaction.
     *
     * @param trans the transaction
     * @param moduleProjectPropProvider the provider of the Module projects, null if none
     * @return the root container
     * @throws IllegalStateException if the transaction does not hold a complete root of class {@link ClientProps}
     */
    public ClientProps createRootContainer(final ReadTransaction trans, final IModuleProjectPropProvider moduleProjectPropProvider) {
        synchronized (this) {
            this.moduleProjectPropProvider = moduleProjectPropProvider;
        }
        final int mode = trans.readByte();
        if (mode != 2) {
            throw new IllegalStateException("The first update transaction does not hold the root container, mode = " + mode);
        }
        final GProp<?> prop;
        try {
            prop = readProp(trans);
        } catch (Exception e) {
            throw new IllegalStateException("Failed reading the root container", e);
        }
        if (!(prop instanceof ClientProps)) {
            throw new IllegalStateException("The root container is not ClientProps: " + prop);
        }
        final ClientProps props = (ClientProps)prop;
        synchronized (this) {
            this.root = props;
            this.rootShared = true;
        }
        // Both parties now hold the same tree
        props.resetChangedTree();
        props.enablePropCommunication(true);
        readRemoteEvents(props, trans);
        return props;
    }

    /**
     * Processes an update transaction (code 3, read) of the remote party: the update of the root container and the
     * remote events.
     *
     * @param rootCnr the root container
     * @param trans the transaction
     */
    public void processUpdateTrans(final PropCnr rootCnr, final ReadTransaction trans) {
        final int mode = trans.readByte();
        switch (mode) {
        case 0:
            break;
        case 1:
            try {
                rootCnr.initializeValue(this, trans);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Failed updating the root container " + rootCnr, e);
            }
            break;
        default:
            throw new IllegalStateException("Invalid root update mode " + mode + " for " + rootCnr);
        }
        readRemoteEvents(rootCnr, trans);
    }

    // ==============================================================
    // SECTION - Remote events and removal requests

    /**
     * Queues a remote event to be sent with the next transaction and notifies the owner.
     *
     * @param event the event, its source is the property it is sent to
     */
    public void queueRemoteEvent(final RemoteEvent event) {
        final IPropMgrOwner o;
        synchronized (this) {
            remoteEvents.add(new QueuedRemoteEvent(event.getSource(), event.getLocalID(), event.getParameters()));
            o = owner;
        }
        if (o != null) {
            o.onRemoteEventQueued();
        }
    }

    /**
     * Requests the remote party to remove a property of the shared tree that only it may remove, e.g. an item of an
     * indexed collection it created. The request is sent with the next transaction.
     *
     * @param prop the property to remove
     * @throws IllegalArgumentException if the property is not in the tree of the root container
     */
    public void requestRemove(final GProp<?> prop) {
        final IPropMgrOwner o;
        synchronized (this) {
            final Atom[] path = getPath(root, prop);
            if (path == null || path.length == 0) {
                throw new IllegalArgumentException("Property is not a child in the root container: " + prop);
            }
            removeRequests.add(path);
            o = owner;
        }
        if (o != null) {
            o.onRemoteEventQueued();
        }
    }

    /**
     * Processes a removal request transaction (code 6, read) of the remote party: removes the properties.
     *
     * @param trans the transaction
     */
    public void processRemoveEvent(final ReadTransaction trans) {
        final PropCnr rootCnr;
        synchronized (this) {
            rootCnr = root;
        }
        final int count = trans.readUnsigned();
        for (int i = 0; i < count; i++) {
            final Atom[] path = readPath(trans);
            final GProp<?> prop = rootCnr != null ? rootCnr.getProp(path) : null;
            if (prop == null || prop == rootCnr) {
                ILog.WARNING(getClass(), "Property to remove not found (already removed?)", pathString(path));
                continue;
            }
            final PropCnr parent = prop.getParent();
            try {
                parent.removeProp(prop);
            } catch (Exception e) {
                ILog.SEVERE(getClass(), "Failed removing property on request of the remote party", prop, e);
            }
        }
    }

    private void readRemoteEvents(final PropCnr rootCnr, final ReadTransaction trans) {
        final int count = trans.readUnsigned();
        for (int i = 0; i < count; i++) {
            final Atom[] path = readPath(trans);
            final int localID = trans.readUnsigned();
            PropCnr parameters = null;
            if (trans.readBoolean()) {
                final GProp<?> params = readProp(trans);
                if (!(params instanceof PropCnr)) {
                    throw new IllegalStateException("Remote event parameters are not a container: " + params);
                }
                parameters = (PropCnr)params;
                parameters.clearChanged();
            }
            final GProp<?> target = rootCnr.getProp(path);
            if (target == null) {
                ILog.WARNING(getClass(), "Target of remote event " + localID + " not found (removed?)", pathString(path));
                continue;
            }
            final RemoteEvent event = new RemoteEvent(target, localID, parameters, this);
            try {
                target.onRemoteEvent(event);
            } catch (Throwable t) {
                ILog.SEVERE(getClass(), "Failed processing remote event " + localID + " of " + target, t);
            }
        }
    }

    private void appendPath(final SendTransaction dst, final Atom[] path) {
        dst.appendUnsigned(path.length);
        for (final Atom atom : path) {
            appendAtom(dst, atom);
        }
    }

    private Atom[] readPath(final ReadTransaction src) {
        final int length = src.readUnsigned();
        final Atom[] path = new Atom[length];
        for (int i = 0; i < length; i++) {
            path[i] = readAtom(src);
        }
        return path;
    }

    private static String pathString(final Atom[] path) {
        final StringBuilder sb = new StringBuilder();
        for (final Atom atom : path) {
            sb.append('/').append(atom);
        }
        return sb.toString();
    }

    /** Gets the atoms from the root (excluded) to a property, null if it is not in the tree of the root */
    private static Atom[] getPath(final PropCnr rootCnr, final GProp<?> prop) {
        if (rootCnr == null || prop == null) {
            return null;
        }
        final ArrayList<Atom> atoms = new ArrayList<>();
        GProp<?> p = prop;
        while (p != rootCnr) {
            if (p == null) {
                return null;
            }
            atoms.add(p.getPropAtom());
            p = p.getParent();
        }
        final int n = atoms.size();
        final Atom[] path = new Atom[n];
        for (int i = 0; i < n; i++) {
            path[i] = atoms.get(n - 1 - i);
        }
        return path;
    }

    // ==============================================================
    // SECTION - Sending

    /**
     * Creates the transaction holding what is to be sent to the remote party: the root container (completely the
     * first time it is sent, then its changes), the queued remote events and removal requests, preceded by the new
     * atoms and classes they use.
     *
     * @param comm the communication, an {@link ITransactionCreator} creates the transaction (with its string cache)
     * @return the transaction, null if there is nothing to send or no communication is available
     */
    public SendTransaction getSendTransaction(final Object comm) {
        // One transaction is built at a time; the tables are locked only briefly, as the properties are written
        // under the lock of their tree
        synchronized (sendLock) {
            final PropCnr rootCnr;
            final boolean sendFullRoot;
            final ArrayList<QueuedRemoteEvent> events;
            final ArrayList<Atom[]> removals;
            synchronized (this) {
                rootCnr = root;
                if (rootCnr == null || rootCnr.isDisposed()) {
                    return null;
                }
                sendFullRoot = !rootShared;
                events = new ArrayList<>(remoteEvents);
                remoteEvents.clear();
                removals = new ArrayList<>(removeRequests);
                removeRequests.clear();
            }
            final boolean sendRoot = sendFullRoot || rootCnr.hasSendData();
            final boolean sendUpdate = sendRoot || !events.isEmpty();
            if (!sendUpdate && removals.isEmpty() && !areNewAtomsPresent()) {
                return null;
            }

            // The transaction is taken from the creator before any state changes, so that without communication
            // nothing is lost. It is the only one: it holds the first part written, the other parts use no cached
            // string and are plain transactions, so the update is written as the only open transaction of the
            // string cache.
            final SendTransaction created = createTransaction(comm);
            if (created == null) {
                requeue(events, removals);
                return null;
            }

            SendTransaction update = null;
            if (sendUpdate) {
                update = created;
                update.appendByte(3);
                if (sendFullRoot) {
                    update.appendByte(2);
                    rootCnr.appendProp(this, update);
                    synchronized (this) {
                        rootShared = true;
                    }
                } else if (sendRoot) {
                    update.appendByte(1);
                    rootCnr.appendPropUpdate(this, update);
                } else {
                    update.appendByte(0);
                }
                appendRemoteEvents(rootCnr, events, update);
            }

            SendTransaction removal = null;
            if (!removals.isEmpty()) {
                removal = update == null ? created : new SendTransaction();
                removal.appendByte(6);
                removal.appendUnsigned(removals.size());
                for (final Atom[] path : removals) {
                    appendPath(removal, path);
                }
            }

            // The new atoms and classes precede the transactions using them
            SendTransaction data = null;
            if (areNewAtomsPresent()) {
                data = update == null && removal == null ? created : new SendTransaction();
                data.appendByte(0);
                appendPropMgrData(data);
            } else if (update == null && removal == null) {
                // The new atoms were sent meanwhile by another sender
                created.close();
                return null;
            }

            SendTransaction trans = null;
            for (final SendTransaction part : new SendTransaction[] {data, update, removal}) {
                if (part != null) {
                    if (trans == null) {
                        trans = part;
                    } else {
                        trans.append(part);
                    }
                }
            }
            return trans;
        }
    }

    /** Puts back what could not be sent */
    private synchronized void requeue(final ArrayList<QueuedRemoteEvent> events, final ArrayList<Atom[]> removals) {
        remoteEvents.addAll(0, events);
        removeRequests.addAll(0, removals);
    }

    private void appendRemoteEvents(final PropCnr rootCnr, final ArrayList<QueuedRemoteEvent> queued, final SendTransaction dst) {
        final ArrayList<QueuedRemoteEvent> events = new ArrayList<>(queued.size());
        final ArrayList<Atom[]> paths = new ArrayList<>(queued.size());
        for (final QueuedRemoteEvent event : queued) {
            final Atom[] path = getPath(rootCnr, event.target);
            if (path != null) {
                events.add(event);
                paths.add(path);
            } else {
                ILog.WARNING(getClass(), "Remote event " + event.localID + " dropped: its property is not in the root container", event.target);
            }
        }

        dst.appendUnsigned(events.size());
        for (int i = 0; i < events.size(); i++) {
            final QueuedRemoteEvent event = events.get(i);
            appendPath(dst, paths.get(i));
            dst.appendUnsigned(event.localID);
            dst.appendBoolean(event.parameters != null);
            if (event.parameters != null) {
                if (event.parameters.getPropAtom() == null) {
                    // Parameters made without a name (new PropCnr()) are sent under one
                    event.parameters.renameProp2(PARAMETERS);
                }
                event.parameters.appendProp(this, dst);
            }
        }
    }

    private static SendTransaction createTransaction(final Object comm) {
        return comm instanceof ITransactionCreator ? ((ITransactionCreator)comm).createTransaction() : new SendTransaction();
    }

    @Override
    public String toString() {
        return "PropMgr[" + (programType == PropFactory.CLIENT ? "client" : programType == PropFactory.SERVER ? "server" : "editor") + ", root=" + root + "]";
    }
}
