package com.galvedor.txp.impl;

import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.TXPException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The coordinator of the transaction processes of a server node. A process ({@link TXProcessImpl}) is created with
 * its coordinator, and passes on to it the events of its nodes and the requests to complete it:
 * <ul>
 * <li>a commit waits until no node of the process is working any more, then commits the nodes that are OK. With
 * an atomic policy (see {@link ITXPPolicy#isAtomic()}), a node that failed, timed out or could not be associated
 * makes the whole process roll back instead; otherwise such nodes are rolled back and the others committed.</li>
 * <li>a rollback rolls back all the nodes.</li>
 * <li>when the timeout of the process expires while it is open, the process becomes
 * {@link ITXProcess.State#TIMED_OUT}: it can then only be rolled back, a commit rolls it back.</li>
 * </ul>
 * Once the outcome is decided, a node associated too late to take part in it is rolled back.
 */
public class TXPCoordinatorImpl
    implements ITXPCoordinator
{

  /**
   * The completion bookkeeping of an open process, also the monitor a commit waits on for the nodes to be ready.
   */
  private static final class Record
  {
    /**
     * The first failure of the process that is not the state of one of its nodes (a failed association).
     */
    String failure;

    /**
     * The nodes that signaled a timeout.
     */
    final Set<ITXPNode> timedOutNodes = Collections.newSetFromMap( new IdentityHashMap<>() );

    /**
     * The nodes taking part in the completion, set once the outcome is decided.
     */
    Set<ITXPNode> completionNodes;
  }

  private final ITXPPolicy globalPolicy;

  private final ITXProcessLogger.Factory loggerFactory;

  /**
   * The processes that are not completed yet.
   */
  private final Map<TXProcessImpl, Record> openProcesses = new ConcurrentHashMap<>();

  /**
   * @param globalPolicy the policy of the processes that do not use a local one
   * @param loggerFactory the factory of the loggers of the processes
   */
  public TXPCoordinatorImpl( ITXPPolicy globalPolicy, ITXProcessLogger.Factory loggerFactory )
  {
    this.globalPolicy = Objects.requireNonNull( globalPolicy, "globalPolicy" );
    this.loggerFactory = Objects.requireNonNull( loggerFactory, "loggerFactory" );
  }

  /**
   * @return the factory giving each process its logger
   */
  public ITXProcessLogger.Factory getLoggerFactory()
  {
    return loggerFactory;
  }

  void onProcessCreated( TXProcessImpl process )
  {
    openProcesses.put( process, new Record() );
  }

  void onProcessCompleted( TXProcessImpl process )
  {
    openProcesses.remove( process );
  }

  /**
   * Wakes up a waiting commit, so that it applies the new policy.
   */
  void useLocalPolicy( TXProcessImpl process, ITXPPolicy policy )
  {
    wakeUp( process );
  }

  /**
   * Records a failed association as a failure of the process, or rolls back a node associated after the outcome
   * of the process has been decided.
   */
  void onNodeAssociated( TXProcessImpl process, ITXPNode node, ITXPNode.State nodeState )
  {
    Record r = openProcesses.get( process );
    if ( r == null )
    {
      return;
    }
    boolean late;
    synchronized ( r )
    {
      if ( nodeState != ITXPNode.State.WORKING )
      {
        if ( r.failure == null )
        {
          r.failure = "Node [" + node + "] failed to be associated";
        }
        r.notifyAll();
        return;
      }
      late = r.completionNodes != null && !r.completionNodes.contains( node );
    }
    if ( late )
    {
      completeNodes( process, List.of( node ), false, new ArrayList<>() );
    }
  }

  void onNodeDisassociated( TXProcessImpl process, ITXPNode node )
  {
    Record r = openProcesses.get( process );
    if ( r != null )
    {
      synchronized ( r )
      {
        r.timedOutNodes.remove( node );
        r.notifyAll();
      }
    }
  }

  /**
   * Wakes up a waiting commit: the node is no longer working.
   */
  void ready( TXProcessImpl process, ITXPNode node, ITXPNode.State nodeState )
  {
    wakeUp( process );
  }

  /**
   * Records the node as timed out: a commit no longer waits for it and treats it as failed.
   */
  void onNodeTimeoutSignaled( TXProcessImpl process, ITXPNode node )
  {
    Record r = openProcesses.get( process );
    if ( r != null )
    {
      synchronized ( r )
      {
        r.timedOutNodes.add( node );
        r.notifyAll();
      }
    }
  }

  /**
   * Makes an open process {@link ITXProcess.State#TIMED_OUT}, which makes a waiting commit roll it back.
   */
  void onProcessTimeoutSignaled( TXProcessImpl process )
  {
    Record r = openProcesses.get( process );
    if ( r != null )
    {
      synchronized ( r )
      {
        if ( process.getState() == ITXProcess.State.NONE )
        {
          process.transition( ITXProcess.State.TIMED_OUT );
        }
        r.notifyAll();
      }
    }
  }

  /**
   * Commits the process, see the class description. The process is completed on return, unless the waiting
   * for its nodes is interrupted.
   * 
   * @throws TXPException if the process is rolled back instead, if some nodes failed to complete, or if the
   *           waiting is interrupted (the process is then still open)
   */
  void commit( TXProcessImpl process ) throws TXPException
  {
    Record r = openRecord( process );
    String failure = null;
    List<ITXPNode> toCommit = new ArrayList<>();
    List<ITXPNode> toRollback = new ArrayList<>();
    synchronized ( r )
    {
      // wait until no node is working, unless the outcome is a rollback anyway
      for ( ;; )
      {
        if ( process.getState() == ITXProcess.State.TIMED_OUT )
        {
          failure = "the process has timed out";
          break;
        }
        boolean atomic = policyOf( process ).isAtomic();
        if ( atomic && r.failure != null )
        {
          failure = r.failure;
          break;
        }
        boolean working = false;
        String nodeFailure = null;
        synchronized ( process.nodes )
        {
          for ( ITXPNode node : process.nodes )
          {
            if ( r.timedOutNodes.contains( node ) )
            {
              if ( nodeFailure == null )
              {
                nodeFailure = "Node [" + node + "] timed out";
              }
            }
            else
            {
              ITXPNode.State nodeState = node.getState();
              if ( nodeState == ITXPNode.State.WORKING )
              {
                working = true;
              }
              else if ( nodeState != ITXPNode.State.OK && nodeFailure == null )
              {
                nodeFailure = "Node [" + node + "] failed";
              }
            }
          }
        }
        if ( atomic && nodeFailure != null )
        {
          failure = nodeFailure;
          break;
        }
        if ( !working )
        {
          break;
        }
        try
        {
          r.wait();
        }
        catch ( InterruptedException e )
        {
          Thread.currentThread().interrupt();
          throw process.log().error( null, new TXPException(
              "Commit interrupted while waiting for the nodes to be ready, the process is still open", e ) );
        }
      }

      // the outcome is decided: split the nodes and leave the open state
      process.cancelTimeout();
      List<ITXPNode> all;
      synchronized ( process.nodes )
      {
        all = new ArrayList<>( process.nodes );
      }
      r.completionNodes = Collections.newSetFromMap( new IdentityHashMap<>() );
      r.completionNodes.addAll( all );
      if ( failure == null )
      {
        Set<ITXPNode> ok = Collections.newSetFromMap( new IdentityHashMap<>() );
        ok.addAll( process.okNodes() );
        for ( ITXPNode node : all )
        {
          if ( ok.contains( node ) && !r.timedOutNodes.contains( node ) )
          {
            toCommit.add( node );
          }
          else
          {
            toRollback.add( node );
          }
        }
        process.transition( ITXProcess.State.COMMIT );
      }
      else
      {
        toRollback.addAll( all );
        process.transition( ITXProcess.State.ROLLBACK );
      }
    }

    if ( failure != null )
    {
      process.log().rollbackRequested();
    }
    List<Throwable> errors = new ArrayList<>();
    completeNodes( process, toRollback, false, errors );
    completeNodes( process, toCommit, true, errors );
    process.transition( ITXProcess.State.COMPLETED );
    if ( failure != null )
    {
      process.log().rollbackCompleted();
      throw process.log().error( null, newException( "The process is rolled back: " + failure, errors ) );
    }
    if ( !errors.isEmpty() )
    {
      throw process.log().error( null,
          newException( "The process is committed, but " + errors.size() + " node(s) failed to complete", errors ) );
    }
  }

  /**
   * Rolls back all the nodes of the process, which is already in the {@link ITXProcess.State#ROLLBACK} state.
   * The process is completed on return.
   * 
   * @throws TXPException if some nodes failed to roll back
   */
  void rollback( TXProcessImpl process ) throws TXPException
  {
    Record r = openRecord( process );
    List<ITXPNode> all;
    synchronized ( r )
    {
      synchronized ( process.nodes )
      {
        all = new ArrayList<>( process.nodes );
      }
      r.completionNodes = Collections.newSetFromMap( new IdentityHashMap<>() );
      r.completionNodes.addAll( all );
      r.notifyAll();
    }
    List<Throwable> errors = new ArrayList<>();
    completeNodes( process, all, false, errors );
    process.transition( ITXProcess.State.COMPLETED );
    if ( !errors.isEmpty() )
    {
      throw process.log().error( null,
          newException( "The process is rolled back, but " + errors.size() + " node(s) failed to roll back", errors ) );
    }
  }

  private ITXPPolicy policyOf( TXProcessImpl process )
  {
    ITXPPolicy policy = process.getLocalPolicy();
    return policy != null ? policy : globalPolicy;
  }

  private Record openRecord( TXProcessImpl process ) throws TXPException
  {
    Record r = openProcesses.get( process );
    if ( r == null )
    {
      throw process.log().error( null,
          new TXPException( "The process [" + process.getPid() + "] is not open in this coordinator" ) );
    }
    return r;
  }

  private void wakeUp( TXProcessImpl process )
  {
    Record r = openProcesses.get( process );
    if ( r != null )
    {
      synchronized ( r )
      {
        r.notifyAll();
      }
    }
  }

  /**
   * Commits or rolls back nodes; a failing node does not stop the others from being completed.
   */
  private static void completeNodes( TXProcessImpl process, List<ITXPNode> nodes, boolean commit,
      List<Throwable> errors )
  {
    for ( ITXPNode node : nodes )
    {
      try
      {
        if ( commit )
        {
          node.commit( process );
        }
        else
        {
          node.rollback( process );
        }
      }
      catch ( Throwable t )
      {
        errors.add( process.log().error( "Node: [" + node + "] " + ( commit ? "commit" : "rollback" ) + " failure:", t ) );
      }
    }
  }

  private static TXPException newException( String message, List<Throwable> errors )
  {
    TXPException e = new TXPException( message, errors.isEmpty() ? null : errors.get( 0 ) );
    for ( int i = 1; i < errors.size(); i++ )
    {
      e.addSuppressed( errors.get( i ) );
    }
    return e;
  }
}
