package com.galvedor.txp.impl;

import com.galvedor.ILog;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;

/**
 * Base of the transaction process nodes of the action actors of VS actions: an actor takes part in the process of
 * an invoked action, does its work when the node begins, reports the outcome by {@link #ready(ITXPNode.State)},
 * and makes its work permanent or undoes it when the process is committed or rolled back.
 */
public abstract class AbstractActionActorTXPNode implements ITXPNode {

	private volatile State state = State.WORKING;
	private volatile ITXProcess process;
	private volatile ITXPid pid;

	/**
	 * Begins the work of the actor: calls {@link #onBegin(ITXProcess)}; a failure of it fails the node.
	 */
	@Override
	public State begin(ITXProcess txProcess, ITXPid txPid) {
		this.process = txProcess;
		this.pid = txPid;
		this.state = State.WORKING;
		try {
			onBegin(txProcess);
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Action actor failed to begin", t);
			ready(State.FAILED);
		}
		return State.WORKING;
	}

	/**
	 * Reports the outcome of the work of the actor to the process.
	 *
	 * @param nodeState
	 *            {@link ITXPNode.State#OK} if the work can be committed, {@link ITXPNode.State#FAILED} otherwise
	 */
	protected void ready(State nodeState) {
		this.state = nodeState;
		ITXProcess txProcess = process;
		if (txProcess != null) {
			txProcess.ready(this, nodeState);
		}
	}

	@Override
	public State getState() {
		return state;
	}

	/**
	 * @return the process the node is associated with, null if none
	 */
	public ITXProcess getProcess() {
		return process;
	}

	/**
	 * @return the id of the node in its process, null if none
	 */
	public ITXPid getPid() {
		return pid;
	}

	@Override
	public void commit(ITXProcess txProcess) {
		onCommit(txProcess);
	}

	@Override
	public void rollback(ITXProcess txProcess) {
		onRollback(txProcess);
	}

	/**
	 * The process has timed out: the node fails.
	 */
	@Override
	public void processTimeout(ITXProcess txProcess) {
		if (state == State.WORKING) {
			state = State.FAILED;
		}
	}

	@Override
	public void forget(ITXProcess txProcess) {
		if (process == txProcess) {
			process = null;
			pid = null;
		}
	}

	/**
	 * Does the work of the actor, or starts it; the outcome is reported by {@link #ready(ITXPNode.State)}.
	 *
	 * @param txProcess
	 *            the process
	 * @throws Exception
	 *             if the work fails, the node then fails
	 */
	protected abstract void onBegin(ITXProcess txProcess) throws Exception;

	/**
	 * Makes the work of the actor permanent.
	 *
	 * @param txProcess
	 *            the process
	 */
	protected abstract void onCommit(ITXProcess txProcess);

	/**
	 * Undoes the work of the actor.
	 *
	 * @param txProcess
	 *            the process
	 */
	protected abstract void onRollback(ITXProcess txProcess);
}
