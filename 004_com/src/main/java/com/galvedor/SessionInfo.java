/*
 * Holds per-connection session context: connection ID, remote address details, a lazily created
 * UUID, trace switches, a private key-value store and the attached worker. Sessions are bound to
 * threads through a static thread-to-session map. getSessionInfo looks there first, then at the
 * current virtual thread's data, and getSessionInfoFBTS falls back to a shared system session.
 * assignThread binds the current thread, unassignThread unbinds it, and dispose starts a
 * background sweep that drops this session's bindings and those of ended threads.
 */
package com.galvedor;

import com.galvedor.api.IPrivateStorage;
import com.galvedor.comm.session.SessionID;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.virtual.ThreadData;
import com.galvedor.virtual.VirtualThreadGroup;
import com.galvedor.virtual.VirtualThreads;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SessionInfo implements IPrivateStorage, Cloneable
{
  /**
   * Source for getNextID; the first call returns 1.
   */
  private static final AtomicLong idCounter = new AtomicLong();
  /**
   * Indexes into traceLevels and into the default trace bits.
   */
  public static final int COMMUNICATION_TRACE_INDEX = 0;
  public static final int CONNECTOR_TRACE_INDEX = 1;
  public static final int ENDPOINT_TRACE_INDEX = 2;
  public static final int API_TRACE_INDEX = 3;
  /**
   * Bit masks tested against a trace level byte.
   */
  public static final int TRACE_BIT_BINARY = 1;
  public static final int TRACE_BIT_VERBOSE = 2;

  /**
   * -1 marks a session without a connection; the ID strings then show "<system>".
   */
  private long connectionID;
  private SocketAddress remoteAddress;
  private String hostName;
  private String domain;
  private int port;
  private boolean secure;
  public SessionUserIdentifier user;

  public final long creationTime = System.currentTimeMillis();

  /**trace level <P>
   * Format: bit 0 (LSB): binary dump <P>
   *          bit 1: verbose output level
   */
  public final byte[] traceLevels=new byte[4]; // communication, connector, endpoint, api
  /**
   * Shared default trace bits handed to every session built through the shorter constructors.
   */
  private static byte[] defaultTraceLevels=new byte[4];

  // The default set of trace bits, used where a trace level is negative.
  private byte[] defaultTrace;

  /**
   * Returned directly by getPrivateStorageMap; being a ConcurrentHashMap, it allows access from
   * several threads without outside locking.
   */
  private final Map<String,Object> privateStorage = new ConcurrentHashMap<>();

  private Worker worker;
  private SessionID sessionID;

  /**
   * Only the private constructor sets this, so sessions built by the public constructors return
   * null from getReferenceLookupProperty.
   */
  private PropCnr referenceLookup;
  private UUID uuid;
  private String uuidString;

  /**
   * The increment is atomic, so concurrent callers always get distinct values.
   */
  public static long getNextID()
  {
    return idCounter.incrementAndGet();
  } //getNextID()

  /**
   *  Return the effective SessionInfo context: the one assigned to the current thread, or else the one
   *  of the current virtual thread data.
   * @return the effective SessionInfo context, or null if there is none
   * @see #getSessionInfoFBTS()
   */
  public static SessionInfo getSessionInfo()
  {
    // An explicit thread binding takes precedence over the virtual thread data.
    SessionInfo private_storage=threadSessions.get(Thread.currentThread());
    if (private_storage != null)
    {
      return private_storage;
    } //if
    ThreadData tdat=VirtualThreadGroup.getCurrentThreadData();
    return tdat!=null? tdat.getSessionInfo(): null;
  } //getSessionInfo()

  /**
   *  Return the effective SessionInfo context, or a fallback SessionInfo context if that was null.
   * @return the effective SessionInfo context, or the fallback SessionInfo context
   */
  public static SessionInfo getSessionInfoFBTS() // FBTS: fall back to system
  {
    SessionInfo private_storage=getSessionInfo();
    return private_storage!=null? private_storage: fallbackSession;
  } //getSessionInfoFBTS()
  
  /**
   * Must stay after defaultTraceLevels: static fields initialize in textual order, and the
   * constructor throws on a null default array.
   */
  private static final SessionInfo fallbackSession=new SessionInfo(); // for getSessionInfoFBTS()

  /**
   * Explicit thread-to-session bindings; entries leave only through unassignThread or the sweep
   * started by dispose, not when a thread ends.
   */
  private static final Map<Thread,SessionInfo> threadSessions=new ConcurrentHashMap<>();

  private void scheduleCleanup()
  {
    // Runs the sweep on a separate virtual thread, so dispose returns without waiting for it.
    VirtualThreads.getVirtualThreads().startThread(()->removeTerminatedSessions(), "cleanupTerminatedSessions", 3); 
  }

  // Removes the entries of this session and of threads that are no longer alive
  private void removeTerminatedSessions()
  {
    // Drops entries bound to this session and entries whose thread has ended. An exception from
    // the iterator just ends the sweep early.
    try
    {
      Iterator<Map.Entry<Thread,SessionInfo>> iter = threadSessions.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry<Thread,SessionInfo> pair = iter.next();
        // An entry is kept only when it is bound to another session and its thread is still alive.
        if (pair.getValue() != this && pair.getKey().isAlive()) {}
        else
        {
          iter.remove();
        }
      }
    }
    catch (ConcurrentModificationException | NoSuchElementException e)
    {
    }
  }

  public static void unassignThread()
  {
    threadSessions.remove(Thread.currentThread());
  } //unassignThread()
  
  /**
   * Left-pads the decimal ID with zeros to 16 characters, so 42 becomes 0000000000000042; longer
   * values are returned unpadded.
   */
  private static String formatID(long idValue)
  {
    String valueString = Long.toString(idValue);
    int length = 16 - valueString.length();
    if (length > 0)
    {
      valueString = "0000000000000000".substring(0, length) + valueString;
    } //if
    return valueString;
  } //formatID()

  /**
   * Used only for the fallback system session, the only session that gets a reference lookup
   * property.
   */
  private SessionInfo()
  {
    this(-1, defaultTraceLevels, null, null);
    referenceLookup = new PropCnr(Atom.SYSTEM);
  } //SessionInfo()

  public SessionInfo(SocketAddress remoteAddress)
  {
    this(-1, defaultTraceLevels, remoteAddress, null);
  } //SessionInfo()

  public SessionInfo(long connectionID, SocketAddress remoteAddress, String remoteHostName)
  {
    this(connectionID, defaultTraceLevels, remoteAddress, remoteHostName);
  } //SessionInfo()

  /**
   * defaultGenerateBitSet is kept by reference, not copied, and must have one entry per trace
   * index. Every trace level starts at -1, so each do*Trace method reads the default until a level
   * is set. Without a host name, an InetSocketAddress supplies its host string.
   */
  public SessionInfo(long connectionID, byte[] defaultGenerateBitSet, SocketAddress remoteAddress, String remoteHostName)
  {
    super();
    if (defaultGenerateBitSet == null)
    {
      throw new NullPointerException("defaultTrace = null");
    } //if
    if (defaultGenerateBitSet.length != traceLevels.length)
    {
      throw new NullPointerException("defaultTrace.length != " + traceLevels.length);
    } //if
    if (remoteHostName == null)
    {
      if (remoteAddress instanceof InetSocketAddress)
      {
        remoteHostName = ((InetSocketAddress)remoteAddress).getHostString();
      } //if
    } //if
    this.connectionID = connectionID;
    this.defaultTrace = defaultGenerateBitSet;
    this.remoteAddress = remoteAddress;
    this.hostName = remoteHostName;
    traceLevels[COMMUNICATION_TRACE_INDEX]=-1; // use defaults-completely
    traceLevels[CONNECTOR_TRACE_INDEX]=-1; // use defaults-completely
    traceLevels[ENDPOINT_TRACE_INDEX]=-1; // use defaults-completely
    traceLevels[API_TRACE_INDEX]=-1; // use defaults-completely
  } //SessionInfo()

  /**
   * Return the private storage map of this session.
   * @return the private storage map
   */
  @Override
  public Map<String,Object> getPrivateStorageMap()
  {
    return privateStorage;
  } //getPrivateStorageMap()

  /**
   * Created at random on first call; the lock makes concurrent first callers agree on one UUID.
   */
  public UUID getUUID()
  {
    UUID uuid_value = uuid;
    if (uuid_value==null)
    {
      synchronized(this)
      {
        if (uuid==null)
        {
          uuid=UUID.randomUUID();
        } //if
        uuid_value=uuid;
      } //synchronized
    } //if
    return uuid_value;
  } //getUUID()

  /**
   * Cached after first use; threads racing here build equal strings from the same UUID.
   */
  public String getUUIDString()
  {
    String uuid_String=uuidString;
    if (uuid_String==null)
    {
      uuid_String=uuidString=getUUID().toString();
    } //if
    return uuid_String;
  } //getUUIDString()

  /**
   * A non-null domain may not replace a different non-null one, but null is accepted and clears
   * the stored domain. The host name comes from an InetSocketAddress when not given. All five
   * fields are overwritten on every call.
   */
  public void assignRemoteAddress
  (
    SocketAddress remoteAddress,
    String clientHostName,
    String domain,
    int port,
    boolean secure
  )
  {
    if (domain != null
        && this.domain != null
        && this.domain.equals(domain) == false)
    {
      throw new IllegalStateException("Cannot update the domain");
    } //if
    if (clientHostName == null)
    {
      if (remoteAddress instanceof InetSocketAddress)
      {
        clientHostName = ((InetSocketAddress)remoteAddress).getHostString();
      } //if
    } //if
    this.remoteAddress = remoteAddress;
    this.hostName = clientHostName;
    this.domain = domain;
    this.port = port;
    this.secure = secure;
  } //assignRemoteAddress()

  /**
   * Replaces the connection ID that the ID strings show.
   */
  public void assignServerSessionID(long sessionID)
  {
    this.connectionID = sessionID;
  } //assignServerSessionID()

  public SocketAddress getRemoteAddress()
  {
    return remoteAddress;
  } //getRemoteAddress()

  public String getHostName()
  {
    return hostName;
  } //getHostName()

  public String getDomain()
  {
    return domain;
  } //getDomain()

  public int getPort()
  {
    return port;
  } //getPort()

  public boolean isSecure()
  {
    return secure;
  } //isSecure()

  /**
   * Binds the current thread only if it has no binding yet. Otherwise it returns false and leaves
   * the existing binding in place, even one to another session.
   */
  public boolean assignThread()
  {
    return threadSessions.putIfAbsent(Thread.currentThread(), this) == null;
  } //assignThread()

  /**
   * Shallow copy: the clone shares the traceLevels array, the private storage map and the default
   * trace bits with this session, while worker and session ID are cleared. The class implements
   * Cloneable, so the catch branch is not reached.
   */
  public SessionInfo createClone()
  {
    try
    {
      SessionInfo info = (SessionInfo)clone();
      info.worker = null;
      info.sessionID = null;
      return info;
    }
    catch (CloneNotSupportedException exc)
    {
      return null;
    }
  } //createClone()

  public long getConnectionID()
  {
    return connectionID;
  } //getConnectionID()

  private static String systemIDString()
  {
    // Padded to 16 characters, the width formatID produces, so columns line up.
    return "<system>        ";
  } //systemIDString()

  public static String getConnectionIDString(SessionInfo info)
  {
    if (info != null 
        && info.connectionID != -1)
    {
      return formatID(info.connectionID);
    } //if
    return systemIDString();
  } //getConnectionIDString()

  public static String getConnectionIDString(SessionInfo info, String first, String second)
  {
    if (info != null 
        && info.connectionID != -1)
    {
      return formatID(info.connectionID) + "  " + first + "  " + second;
    } //if
    return systemIDString() + "  " + first + "  " + second;
  } //getConnectionIDString()

  /**
   * Uses the unpadded "<system>", since tabs already separate the columns.
   */
  public static String getTabDelimitedConnectionIDString(SessionInfo info, String first, String second)
  {
    String idString;
    if (info != null 
        && info.connectionID != -1)
    {
      idString = formatID(info.connectionID);
    }
    else
    {
      idString = "<system>";
    } //if
    return idString + "\t" + first + "\t" + second;
  } //getTabDelimitedConnectionIDString()

  public String getConnectionIDString()
  {
    if (this.connectionID == -1)
    {
      return systemIDString();
    } //if
    return formatID(this.connectionID);
  } //getConnectionIDString()

  public static String getIDString(long idValue)
  {
    return formatID(idValue);
  } //getIDString()

  /**
   * A negative level defers to the default bits; otherwise the level's own bits decide, so 3 turns
   * on both binary and verbose trace and 2 only verbose. The five methods below follow the same
   * rule for their own index.
   */
  public boolean doCommunicationBinaryTrace()
  {
    return traceLevels[COMMUNICATION_TRACE_INDEX]<0?
           (defaultTrace[COMMUNICATION_TRACE_INDEX]&TRACE_BIT_BINARY)!=0:
           (traceLevels[COMMUNICATION_TRACE_INDEX]&TRACE_BIT_BINARY)!=0;
  } //doCommunicationBinaryTrace()

  public boolean doCommunicationVerboseTrace()
  {
    return traceLevels[COMMUNICATION_TRACE_INDEX]<0?
           (defaultTrace[COMMUNICATION_TRACE_INDEX]&TRACE_BIT_VERBOSE)!=0:
           (traceLevels[COMMUNICATION_TRACE_INDEX]&TRACE_BIT_VERBOSE)!=0;
  } //doCommunicationVerboseTrace()

  public boolean doConnectorBinaryTrace()
  {
    return traceLevels[CONNECTOR_TRACE_INDEX]<0?
           (defaultTrace[CONNECTOR_TRACE_INDEX]&TRACE_BIT_BINARY)!=0:
           (traceLevels[CONNECTOR_TRACE_INDEX]&TRACE_BIT_BINARY)!=0;
  } //doConnectorBinaryTrace()

  public boolean doConnectorVerboseTrace()
  {
    return traceLevels[CONNECTOR_TRACE_INDEX]<0?
           (defaultTrace[CONNECTOR_TRACE_INDEX]&TRACE_BIT_VERBOSE)!=0:
           (traceLevels[CONNECTOR_TRACE_INDEX]&TRACE_BIT_VERBOSE)!=0;
  } //doConnectorVerboseTrace()

  public boolean doEndPointBinaryTrace()
  {
    return traceLevels[ENDPOINT_TRACE_INDEX]<0?
           (defaultTrace[ENDPOINT_TRACE_INDEX]&TRACE_BIT_BINARY)!=0:
           (traceLevels[ENDPOINT_TRACE_INDEX]&TRACE_BIT_BINARY)!=0;
  } //doEndPointBinaryTrace()

  public boolean doEndPointVerboseTrace()
  {
    return traceLevels[ENDPOINT_TRACE_INDEX]<0?
           (defaultTrace[ENDPOINT_TRACE_INDEX]&TRACE_BIT_VERBOSE)!=0:
           (traceLevels[ENDPOINT_TRACE_INDEX]&TRACE_BIT_VERBOSE)!=0;
  } //doEndPointVerboseTrace()

  public boolean doAPIBinaryTrace()
  {
    return traceLevels[API_TRACE_INDEX]<0?
           (defaultTrace[API_TRACE_INDEX]&TRACE_BIT_BINARY)!=0:
           (traceLevels[API_TRACE_INDEX]&TRACE_BIT_BINARY)!=0;
  } //doAPIBinaryTrace()

  public boolean doAPIVerboseTrace()
  {
    return traceLevels[API_TRACE_INDEX]<0?
           (defaultTrace[API_TRACE_INDEX]&TRACE_BIT_VERBOSE)!=0:
           (traceLevels[API_TRACE_INDEX]&TRACE_BIT_VERBOSE)!=0;
  } //doAPIVerboseTrace()

  /**
   * A new worker may replace the current one only after that one is disposed; null is rejected.
   */
  public void setWorker(Worker worker)
  {
    if (worker == null)
    {
      throw new NullPointerException("worker=null");
    } //if
    if (this.worker != null 
        && this.worker.isDisposed() == false)
    {
      throw new IllegalStateException("Worker is already set");
    } //if
    this.worker = worker;
  } //setWorker()

  public Worker getWorker()
  {
    return worker;
  }

  public SessionID getSessionID()
  {
    return sessionID;
  } //getSessionID()

  @Override
  public String toString()
  {
    // trim removes the padding of the system ID. uuid is printed as stored, so it shows null until
    // getUUID has been called.
    return new StringBuilder()
            .append("ID=").append(getConnectionIDString().trim())
            .append(", remoteAddress=").append(remoteAddress)
            .append(", secure=").append(secure)
            .append(", domain=").append(domain)
            .append(", port=").append(port)
            .append(", user=").append(user)
            .append(", uuid=").append(uuid)
            .append(", sessionID=").append(sessionID)
            .toString();
  } //toString()

  /**
   * Only schedules the asynchronous removal of thread bindings; the session's other state is left
   * as it is.
   */
  public void dispose()
  {
    scheduleCleanup();
  } //dispose()


  public IGProp<?> getReferenceLookupProperty()
  {
    return referenceLookup;
  } //getReferenceLookupProperty()
} //SessionInfo
