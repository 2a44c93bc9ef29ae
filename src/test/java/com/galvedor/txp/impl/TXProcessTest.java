package com.galvedor.txp.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.TXPConcurrentCompletionException;
import com.galvedor.txp.TXPException;
import com.galvedor.txp.TXPNodeAssociationFailed;

/**
 * Transaction processes: the ids made by {@link TXPidFactory}, and a process ({@link TXProcessImpl}) driven by its
 * coordinator ({@link TXPCoordinatorImpl}) through commit, rollback and timeout across the nodes associated with it.
 */
class TXProcessTest {

	private static final ITXPPolicy ATOMIC = () -> true;

	private static final ITXPPolicy PARTIAL = () -> false;

	/** A node of the test: it records what the process asks of it. */
	static final class Node implements ITXPNode {
		final List<String> events = new ArrayList<>();
		final CountDownLatch timedOut = new CountDownLatch(1);
		final State beginState;
		volatile State state = State.WORKING;
		volatile ITXPid pid;

		Node() {
			this(State.WORKING);
		}

		Node(State beginState) {
			this.beginState = beginState;
		}

		/** The node has done its work and tells its process. */
		void done(ITXProcess process, State result) {
			state = result;
			process.ready(this, result);
		}

		synchronized List<String> events() {
			return new ArrayList<>(events);
		}

		private synchronized void record(String event) {
			events.add(event);
		}

		@Override
		public State begin(ITXProcess process, ITXPid pid) {
			this.pid = pid;
			record("begin");
			return beginState;
		}

		@Override
		public State getState() {
			return state;
		}

		@Override
		public void commit(ITXProcess process) {
			record("commit");
		}

		@Override
		public void rollback(ITXProcess process) {
			record("rollback");
		}

		@Override
		public void processTimeout(ITXProcess process) {
			record("processTimeout");
			timedOut.countDown();
		}

		@Override
		public void forget(ITXProcess process) {
			record("forget");
		}
	}

	/** The coordinator wants a logger for each process: this one records nothing. */
	static final class QuietLogger implements ITXProcessLogger {
		@Override
		public void created() {
		}

		@Override
		public void usingLocalPolicy(ITXPPolicy policy) {
		}

		@Override
		public void nodeAssociated(ITXPNode node, ITXPNode.State nodeState) {
		}

		@Override
		public void nodeDisassociated(ITXPNode node) {
		}

		@Override
		public void nodeTimedOut(ITXPNode node) {
		}

		@Override
		public void timedOut() {
		}

		@Override
		public void commitRequested() {
		}

		@Override
		public void commitCompleted() {
		}

		@Override
		public void rollbackRequested() {
		}

		@Override
		public void rollbackCompleted() {
		}

		@Override
		public ITXProcess.State setState(ITXProcess.State newState) {
			return newState;
		}

		@Override
		public void completed() {
		}

		@Override
		public <T extends Throwable> T error(String message, T error) {
			return error;
		}
	}

	private static TXProcessImpl newProcess(ITXPPolicy globalPolicy) {
		TXPCoordinatorImpl coordinator = new TXPCoordinatorImpl(globalPolicy, process -> new QuietLogger());
		return new TXProcessImpl(TXPidFactory.newPid(), coordinator);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	@Test
	void pidsAreSequencedAndNodesShareTheirProcessId() {
		long seq = TXPidFactory.getSequenceNumber();
		ITXPid first = TXPidFactory.newPid();
		ITXPid second = TXPidFactory.newPid();
		assertEquals(TXPidFactory.getBaseGlobalId() + seq, text(first.getGlobalProcessID()));
		assertEquals(TXPidFactory.getBaseGlobalId() + (seq + 1), text(second.getGlobalProcessID()));
		assertNotEquals(first, second);
		assertEquals(0, first.getNodeQualifier().length);

		ITXPid node = TXPidFactory.newNode(first, 12);
		assertArrayEquals(first.getGlobalProcessID(), node.getGlobalProcessID());
		assertEquals("12", text(node.getNodeQualifier()));
		assertEquals(TXPidImpl.IIZI_FORMAT_ID, node.getFormatID());
		assertNotEquals(first, node);
		assertEquals(node, TXPidFactory.newNode(first, 12));
		assertNotEquals(node, TXPidFactory.newNode(second, 12));
		assertEquals("TXPidImpl[FormatID=" + 0x4242 + ", GlobalID=" + TXPidFactory.getBaseGlobalId() + seq
				+ ", BranchQual=12]", TXPidFactory.toString(node));
	}

	@Test
	void commitWaitsForTheNodesAndCommitsThem() throws Exception {
		TXProcessImpl process = newProcess(ATOMIC);
		Node a = new Node();
		Node b = new Node();
		process.associate(a);
		process.associate(b);
		assertArrayEquals(process.getPid().getGlobalProcessID(), a.pid.getGlobalProcessID());
		assertNotEquals(a.pid, b.pid);

		a.done(process, ITXPNode.State.OK);
		Thread late = new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			b.done(process, ITXPNode.State.OK);
		});
		late.start();
		// b is still working: the commit must wait for it rather than roll it back
		assertTimeoutPreemptively(Duration.ofSeconds(3), process::commit);
		late.join();

		assertEquals(List.of("begin", "commit", "forget"), a.events());
		assertEquals(List.of("begin", "commit", "forget"), b.events());
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
		assertThrows(TXPConcurrentCompletionException.class, process::commit);
		assertThrows(TXPConcurrentCompletionException.class, process::rollback);
	}

	@Test
	void atomicCommitRollsBackAllNodesWhenOneFailed() {
		TXProcessImpl process = newProcess(ATOMIC);
		Node ok = new Node();
		Node failed = new Node();
		process.associate(ok);
		process.associate(failed);
		ok.done(process, ITXPNode.State.OK);
		failed.done(process, ITXPNode.State.FAILED);

		assertThrows(TXPException.class, process::commit);
		assertEquals(List.of("begin", "rollback", "forget"), ok.events());
		assertEquals(List.of("begin", "rollback", "forget"), failed.events());
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
	}

	@Test
	void atomicCommitRollsBackWhenANodeCouldNotBeAssociated() {
		TXProcessImpl process = newProcess(ATOMIC);
		Node ok = new Node();
		process.associate(ok);
		Node refusing = new Node(ITXPNode.State.FAILED);
		assertThrows(TXPNodeAssociationFailed.class, () -> process.associate(refusing));
		ok.done(process, ITXPNode.State.OK);

		assertThrows(TXPException.class, process::commit);
		assertEquals(List.of("begin", "rollback", "forget"), ok.events());
		assertEquals(List.of("begin"), refusing.events());
	}

	@Test
	void partialPolicyCommitsTheOkNodesAndRollsBackTheFailedOnes() throws Exception {
		TXProcessImpl process = newProcess(ATOMIC);
		process.useLocalPolicy(PARTIAL);
		Node ok = new Node();
		Node failed = new Node();
		process.associate(ok);
		process.associate(failed);
		ok.done(process, ITXPNode.State.OK);
		failed.done(process, ITXPNode.State.FAILED);

		process.commit();
		assertEquals(List.of("begin", "commit", "forget"), ok.events());
		assertEquals(List.of("begin", "rollback", "forget"), failed.events());
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
	}

	@Test
	void rollbackRollsBackEveryNode() throws Exception {
		TXProcessImpl process = newProcess(ATOMIC);
		Node ok = new Node();
		Node working = new Node();
		process.associate(ok);
		process.associate(working);
		ok.done(process, ITXPNode.State.OK);

		process.rollback();
		assertEquals(List.of("begin", "rollback", "forget"), ok.events());
		assertEquals(List.of("begin", "rollback", "forget"), working.events());
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
		assertThrows(TXPConcurrentCompletionException.class, process::rollback);
	}

	@Test
	void timedOutProcessTellsItsNodesAndCanOnlyBeRolledBack() throws Exception {
		TXProcessImpl process = newProcess(ATOMIC);
		Node node = new Node();
		process.associate(node);
		process.setStartTimeout(50);

		assertTrue(node.timedOut.await(3, TimeUnit.SECONDS), "the node is told of the timeout");
		assertEquals(ITXProcess.State.TIMED_OUT, process.getState());
		node.done(process, ITXPNode.State.OK);

		assertThrows(TXPException.class, process::commit);
		assertEquals(List.of("begin", "processTimeout", "rollback", "forget"), node.events());
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
	}

	@Test
	void timeoutReleasesACommitWaitingForAWorkingNode() {
		TXProcessImpl process = newProcess(ATOMIC);
		Node working = new Node();
		process.associate(working);
		process.setStartTimeout(100);

		assertTimeoutPreemptively(Duration.ofSeconds(3), () -> assertThrows(TXPException.class, process::commit));
		List<String> events = working.events();
		assertTrue(events.contains("rollback"), events.toString());
		assertFalse(events.contains("commit"), events.toString());
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
	}
}
