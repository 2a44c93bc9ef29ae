/*
 * Runs one transaction process: it tracks the nodes that join it, guards commit and rollback
 * against running twice or at the same time, and reports every step to a logger and to its
 * coordinator. Nodes join through associate, get ids from TXPidFactory, and are released when
 * transition reaches COMPLETED, which also drops the coordinator. An optional start timeout is
 * registered with the system timer and ends in onTimeout. The node list is locked on itself, while
 * state, the completing flag and the node sequence are locked on this instance.
 */
package com.galvedor.txp.impl;

import com.galvedor.timeout.ITimeoutListener;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.engine.TimerEngine;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.TXPConcurrentCompletionException;
import com.galvedor.txp.TXPException;
import com.galvedor.txp.TXPNodeAssociationFailed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of ITXProcess, driven by its coordinator.
 */
public class TXProcessImpl
    implements ITimeoutListener, ITXProcess
{

  /**
   * The id of this process
   */
  ITXPid pid;

  /**
   * The collection of Nodes managed by this instance
   */
  List<ITXPNode> nodes = new ArrayList<ITXPNode>();

  /**
   * -1 means no timeout; setStartTimeout registers a timer only for other values.
   */
  long timeout = -1L;

  ITimeoutTask timeoutTask;

  TXPCoordinatorImpl coordinator;

  ITXProcessLogger logger;

  /**
   * Monotonically incrementing number used for the ids of associated nodes.
   **/
  long nodeSequence = 0;

  /**
   * The state of the TXProcess instance
   */
  State state = ITXProcess.State.NONE;

  /**
   * Override of the global policy applied to this process
   */
  ITXPPolicy localPolicy = null;

  /**
   * Decoration of the process - purely informational
   */
  HashMap<String, Object> attributes = new HashMap<String, Object>();

  /**
   * True while a commit or rollback is running; set and cleared under this instance's lock.
   */
  boolean completing;

  public void useLocalPolicy( ITXPPolicy policy )
  {
    ITXProcessLogger log = log();
    this.localPolicy = policy;
    log.usingLocalPolicy( policy );

    coordinator.useLocalPolicy( this, policy );
  }

  public ITXPPolicy getLocalPolicy()
  {
    return this.localPolicy;
  }

  public ITXPid getPid()
  {
    return pid;
  }

  /**
   * @return The value of the variable <code>timeout</code>.
   */
  public long getTimeout()
  {
    return timeout;
  }

  public void associate( ITXPNode node )
  {
    ITXPid npid = TXPidFactory.newNode( pid, nextNodeSequence() );
    // Starts as FAILED, so a begin call that throws is treated the same as a node that refuses to
    // work.
    ITXPNode.State nodeState = ITXPNode.State.FAILED;

    try
    {
      nodeState = node.begin( this, npid );
    }
    catch ( Throwable e )
    {
      log().error( "Node: [" + npid + "] Association failure:", e );
    }
    try
    {
      // Only a node that reports WORKING is added to the list.
      if ( nodeState != ITXPNode.State.WORKING )
      {
        throw log().error( null, new TXPNodeAssociationFailed( "Node: [" + npid + "] association failed" ) );
      }
      synchronized ( nodes )
      {
        nodes.add( node );
      }
    }
    finally
    {
      // Runs on failure as well, so the logger and coordinator always hear the node's final state.
      log().nodeAssociated( node, nodeState );
      coordinator.onNodeAssociated( this, node, nodeState );
    }
  }

  void disassociate( ITXPNode node )
  {
    synchronized ( nodes )
    {
      nodes.remove( node );
    }
    node.forget( this );
    log().nodeDisassociated( node );
    coordinator.onNodeDisassociated( this, node );
  }

  /**
   * @return false as soon as one node is still in the WORKING state
   */
  boolean allNodesWorking()
  {
    // Answers true for an empty list and false as soon as one node is still WORKING.
    boolean working = true;

    synchronized ( nodes )
    {
      for ( ITXPNode node : nodes )
      {
        ITXPNode.State nodeState = node.getState();
        if ( nodeState == ITXPNode.State.WORKING )
        {
          working = false;
          break;
        }
      }
    }
    return working;
  }

  List<ITXPNode> okNodes()
  {
    synchronized ( nodes )
    {
      if ( nodes.isEmpty() )
      {
        // The shared empty list cannot be changed, so callers must not add to it.
        return Collections.emptyList();
      }
      List<ITXPNode> ok = new ArrayList<ITXPNode>();
      for ( ITXPNode node : nodes )
      {
        if ( node.getState() == ITXPNode.State.OK )
        {
          ok.add( node );
        }
      }
      return ok;
    }
  }

  public State getState()
  {
    return state;
  }

  /**
   * Passes the ready state of a node on to the coordinator.
   */
  public void ready( ITXPNode node, ITXPNode.State nodeState )
  {
    coordinator.ready( this, node, nodeState );
  }

  /**
   * Signals that a node has timed out.
   */
  public void timeout( ITXPNode node )
  {
    log().nodeTimedOut( node );
    coordinator.onNodeTimeoutSignaled( this, node );
  }

  /**
   * Commit the Process
   */
  public void commit() throws TXPException
  {
    synchronized ( this )
    {
      // Checking and setting the flag under one lock lets only one of commit or rollback proceed
      // at a time.
      if ( completing )
      {
        throw log().error( null, new TXPConcurrentCompletionException( "Concurrent attempt to complete the process." ) );
      }
      else if ( state == State.COMPLETED )
      {
        throw log().error( null, new TXPConcurrentCompletionException( "The process is already completed." ) );
      }
      else 
      {
        completing = true;
      }
    }
    try
    {
      log().commitRequested();
      coordinator.commit( this );
    }
    finally
    {
      // Cleared even when the coordinator throws, so a later commit or rollback can run again.
      synchronized ( this )
      {
        completing = false;
      }
    }
    // Reached only when the coordinator's commit returns normally.
    log().commitCompleted();
  }

  /**
   * Rollback the Process
   */
  public void rollback() throws TXPException
  {
    synchronized ( this )
    {
      if ( completing )
      {
        throw log().error( null, new TXPConcurrentCompletionException( "Concurrent attempt to complete the process." ) );
      }
      else if ( state == State.COMPLETED )
      {
        throw log().error( null, new TXPConcurrentCompletionException( "The process is already completed." ) );
      }
      completing = true;
    }
    try
    {
      // Stops the timer before the state changes, so onTimeout cannot fire during the rollback.
      cancelTimeout();
      log().rollbackRequested();
      transition( ITXProcess.State.ROLLBACK );
      coordinator.rollback( this );
    }
    finally
    {
      synchronized ( this )
      {
        completing = false;
      }
    }
    log().rollbackCompleted();
  }

  public void addAttribute( String key, Object value )
  {
    attributes.put( key, value );
  }

  public Object getAttribute( String key )
  {
    return attributes.get( key );
  }

  public Object removeAttribute( String key )
  {
    return attributes.remove( key );
  }

  protected TXProcessImpl( ITXPid pid, TXPCoordinatorImpl coordinator )
  {
    this.pid = pid;
    this.coordinator = coordinator;
    // The logger must be in place before log() is first called just below.
    this.logger = coordinator.getLoggerFactory().getProcessLogger( this );
    log().created();

    // The coordinator receives this object from inside the constructor, after the pid and logger
    // are set.
    coordinator.onProcessCreated( this );
  }

  /**
   * @param timeout The value of <code>timeout</code> to assign.
   */
  public void setStartTimeout( long timeout )
  {
    this.timeout = timeout;
    if ( this.timeout != -1L )
    {
      this.timeoutTask = TimerEngine.getSystemInstance().registerTimeout( this.timeout, null, this );
    }
  }

  void transition( State newState )
  {
    synchronized ( this )
    {
      state = log().setState( newState );
    }
    
    // Only COMPLETED releases resources; any other state is just recorded.
    if ( newState == State.COMPLETED )
    {
      cancelTimeout();
      
      // Iterates a copy so node callbacks run without holding the node list lock; a node that
      // throws is skipped and the rest are still released.
      for ( ITXPNode node : snapshotNodes() )
      {
	try
	{
	  node.forget( this );
	  coordinator.onNodeDisassociated( this, node );
	}
	catch ( Throwable t )
	{
	  // a failing node does not stop the others from being released
	}
      }
      
      // Kept in a local because the field is set to null next, yet the coordinator must still be
      // told the process completed.
      TXPCoordinatorImpl coord = coordinator;

      // Discard resources of completed process
      synchronized ( this )
      {
        nodes.clear();
        coordinator = null;
      }

      log().completed();

      coord.onProcessCompleted( this );
    }
  }

  synchronized long nextNodeSequence()
  {
    // Pre-increment, so the first node gets sequence 1.
    return ++nodeSequence;
  }

  private List<ITXPNode> snapshotNodes()
  {
    synchronized ( nodes )
    {
      return new ArrayList<ITXPNode>( nodes );
    }
  }

  public void onTimeout()
  {
    timeoutTask = null;
    log().timedOut();
    // Read once into a local because transition to COMPLETED sets the field to null.
    TXPCoordinatorImpl coord = coordinator;
    if ( coord != null )
    {
      coord.onProcessTimeoutSignaled( this );
    }
    // Nodes are told about the timeout only if the state is TIMED_OUT after the coordinator has
    // been signalled.
    if ( state == ITXProcess.State.TIMED_OUT )
    {
      for ( ITXPNode node : snapshotNodes() )
      {
        node.processTimeout( this );
      }
    }
  }

  void cancelTimeout()
  {
    ITimeoutTask task = timeoutTask;
    if ( task != null )
    {
      timeoutTask = null;
      task.cancel();
    }
  }

  protected ITXProcessLogger log()
  {
    return logger;
  }

  @Override
  public long getRemainingTime()
  {
    ITimeoutTask task = timeoutTask;
    // Without a registered timer this returns Long.MIN_VALUE + 1 as the sentinel value.
    return task != null ? task.getRemainingTime() : Long.MIN_VALUE + 1;
  }
}
