package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.event.RemoteEvent;

/**
 * The property tree shared by a client and the server of a session: the client's {@link PropMgr} sends its root
 * completely, then each side sends its changes and remote events as updates, read by the other side's manager as the
 * transaction processors of the client and the server do (codes 0, 3 and 6).
 */
class PropMgrTest {

	private PropMgr clientMgr;
	private PropMgr serverMgr;
	private ClientProps clientRoot;
	private ClientProps serverRoot;

	@BeforeEach
	void connect() throws Exception {
		PropFactory clientFactory = new PropFactory(PropFactory.CLIENT);
		clientFactory.loadPropDefinitions();
		PropFactory serverFactory = new PropFactory(PropFactory.SERVER);
		serverFactory.loadPropDefinitions();
		clientMgr = clientFactory.createPropertyManager(PropFactory.CLIENT, null);
		serverMgr = serverFactory.createPropertyManager(PropFactory.SERVER, null);
		clientRoot = clientMgr.createClientRootContainer(null);
	}

	/** Sends what the manager has pending and has the other side process it, as the transaction processors do. */
	private void transfer(PropMgr from, PropMgr to) {
		SendTransaction send = from.getSendTransaction(null);
		assertNotNull(send, "nothing to send");
		deliver(send, to);
	}

	/** Has the other side process a transaction sent, as the transaction processors do. */
	private void deliver(SendTransaction send, PropMgr to) {
		ReadTransaction all = ReadTransaction.from(send.getData(), new HashMap<>());
		ReadTransaction trans;
		while ((trans = all.readTransaction()) != null) {
			switch (trans.readByte()) {
			case 0 -> to.readPropMgrData(trans);
			case 3 -> {
				if (to == serverMgr && serverRoot == null) {
					serverRoot = to.createRootContainer(trans, null);
				} else {
					to.processUpdateTrans(to == serverMgr ? serverRoot : clientRoot, trans);
				}
			}
			case 6 -> to.processRemoveEvent(trans);
			default -> throw new AssertionError("unexpected transaction code");
			}
			assertEquals(0, trans.getRemainingReadSize(), "unread data in the transaction");
		}
	}

	private static PropCnr form() throws PropException {
		PropCnr inner = new PropCnr(Atom.get("inner"));
		inner.addProp(new StringProp(Atom.get("note"), "nested"));
		inner.addProp(new IntProp(Atom.get("depth"), -70000));
		PropCnr form = new PropCnr(Atom.get("form"));
		form.addProp(new StringProp(Atom.get("title"), "Bonjour \u00e9t\u00e9"));
		form.addProp(new IntProp(Atom.get("count"), 42));
		form.addProp(new BoolProp(Atom.get("enabled"), true));
		form.addProp(inner);
		return form;
	}

	@Test
	void theClientRootArrivesWholeAtTheServer() throws Exception {
		clientRoot.addProp(form());
		transfer(clientMgr, serverMgr);

		assertNotNull(serverRoot);
		assertSame(serverMgr, serverRoot.getPropRootPropMgr());
		assertNull(serverRoot.equalsProp(clientRoot, 0));
		assertEquals("nested", ((StringProp)serverRoot.getPropFromPath("form/inner/note")).getString());
		assertEquals(-70000, ((IntProp)serverRoot.getPropFromPath("form/inner/depth")).getInt());

		// Both sides hold the same tree: nothing is pending, not even the tree just received
		assertNull(clientMgr.getSendTransaction(null));
		assertNull(serverMgr.getSendTransaction(null));
	}

	@Test
	void changesOfEachSideArriveAsUpdates() throws Exception {
		clientRoot.addProp(form());
		transfer(clientMgr, serverMgr);

		// The server changes values, adds a container with values and removes a child
		PropCnr form = (PropCnr)serverRoot.getProp("form");
		((StringProp)form.getProp("title")).setPropValue("changed");
		((BoolProp)form.getProp("enabled")).setPropValue(false);
		((IntProp)serverRoot.getPropFromPath("form/inner/depth")).setPropValue(3);
		PropCnr added = new PropCnr(Atom.get("added"));
		added.addProp(new StringProp(Atom.get("label"), "new"));
		form.addProp(added);
		form.removeProp("count");
		transfer(serverMgr, clientMgr);

		assertNull(clientRoot.equalsProp(serverRoot, 0));
		assertEquals("changed", ((StringProp)clientRoot.getPropFromPath("form/title")).getString());
		assertEquals("new", ((StringProp)clientRoot.getPropFromPath("form/added/label")).getString());
		assertNull(clientRoot.getPropFromPath("form/count"));
		// A received update is not sent back
		assertNull(clientMgr.getSendTransaction(null));

		// And the client's change of the received tree reaches the server
		((StringProp)clientRoot.getPropFromPath("form/added/label")).setPropValue("edited");
		transfer(clientMgr, serverMgr);
		assertEquals("edited", ((StringProp)serverRoot.getPropFromPath("form/added/label")).getString());
		assertNull(serverRoot.equalsProp(clientRoot, 0));
		assertNull(serverMgr.getSendTransaction(null));
	}

	@Test
	void remoteEventsAndRemovalRequestsReachTheOtherSide() throws Exception {
		clientRoot.addProp(form());
		transfer(clientMgr, serverMgr);
		List<RemoteEvent> received = new ArrayList<>();
		GProp<?> clientInner = clientRoot.getPropFromPath("form/inner");
		clientInner.addPropListener(e -> {
			if (e instanceof RemoteEvent remote) {
				received.add(remote);
			}
		});

		PropCnr parameters = new PropCnr(Atom.get("params"));
		parameters.addProp(new StringProp(Atom.get("reason"), "click"));
		serverRoot.getPropFromPath("form/inner").triggerRemoteEvent(5, parameters);
		transfer(serverMgr, clientMgr);

		assertEquals(1, received.size());
		RemoteEvent event = received.get(0);
		assertSame(clientInner, event.getSource());
		assertEquals(5, event.getLocalID());
		assertTrue(event.isRemoteInduced());
		assertNull(event.getParameters().equalsProp(parameters, 0));
		assertNull(serverMgr.getSendTransaction(null));

		// The client asks the server to remove a property: the server removes it and sends the removal back
		clientMgr.requestRemove(clientRoot.getPropFromPath("form/count"));
		transfer(clientMgr, serverMgr);
		assertNull(serverRoot.getPropFromPath("form/count"));
		transfer(serverMgr, clientMgr);
		assertNull(clientRoot.getPropFromPath("form/count"));
		assertNull(clientRoot.equalsProp(serverRoot, 0));
	}

	@Test
	void nothingPendingGivesNothingToSend() throws Exception {
		assertNull(serverMgr.getSendTransaction(null), "a manager without root");
		StringProp secret = new StringProp(Atom.get("secret"), "kept");
		secret.setPropPrivate(true);
		clientRoot.addProp(secret);
		transfer(clientMgr, serverMgr);
		assertNull(serverRoot.getProp("secret"), "a private property is not sent");

		// A change of a private property leaves nothing to send
		secret.setPropValue("still kept");
		assertNull(clientMgr.getSendTransaction(null));
	}

	@Test
	void aSendDuringTheLossOfTheCommunicationLosesNothing() throws Exception {
		clientRoot.addProp(form());
		transfer(clientMgr, serverMgr);
		// An update with a new atom and class (code 0), and a removal request (code 6)
		PropCnr form = (PropCnr)clientRoot.getProp("form");
		form.addProp(new LongProp(Atom.get("late"), 7L));
		clientMgr.requestRemove(form.getProp("count"));

		// The communication drops while the send is built: its creator gives one transaction, then none
		int[] created = {0};
		ITransactionCreator dropping = () -> created[0]++ == 0 ? new SendTransaction() : null;
		SendTransaction send = clientMgr.getSendTransaction(dropping);
		assertNotNull(send, "the send was dropped");
		deliver(send, serverMgr);
		transfer(serverMgr, clientMgr);

		// After the reconnection, the next change is sent normally and both sides hold the same tree
		((StringProp)form.getProp("title")).setPropValue("after");
		transfer(clientMgr, serverMgr);
		assertNull(serverRoot.equalsProp(clientRoot, 0));
		assertEquals(7L, ((LongProp)serverRoot.getPropFromPath("form/late")).getLong());
	}
}
