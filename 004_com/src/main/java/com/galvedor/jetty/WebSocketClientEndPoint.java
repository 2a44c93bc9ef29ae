/*
 * Client-side WebSocket connection built on Jetty's WebSocketClient, which forwards connection
 * events and incoming data to a WebSocketCommListener obtained from TransactionComm.
 * openConnection builds a ws or wss URI from domain, port and path, applies any configured proxy,
 * TLS and timeouts, starts the client and then connects asynchronously. Jetty then drives the
 * annotated callbacks: on open the session is stored, the listener is told, and a timer sends PING
 * frames every 15 seconds. The closing and closed flags are shared by caller threads, the timer
 * thread and Jetty callbacks. They decide which listener events still fire and whether sends are
 * refused. cleanup stops the timer, then the WebSocket client, then the HTTP client.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.comm.State;
import com.galvedor.comm.TransactionComm;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.util.NanoTime;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Frame;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

@WebSocket(autoDemand = true)

/**
* Jetty based implementation of the {@link IWebSocketComm} interface for client use.
* 
*/

public class WebSocketClientEndPoint implements IWebSocketComm, Session.Listener.AutoDemanding
{
  /**
   * Applied to the WebSocketClient only when openConnection is not asked for unlimited timeouts.
   */
  private static final Duration idleTimeout = Duration.ofSeconds(60);
  private final String               domain;
  private final int                  port;
  private final String               path;
  private final boolean              secure;
  private final boolean              debug;
  private final String               logPrefix;
  private final TransactionComm      transactionComm;
  /**
   * Assigned in openConnection before connect is issued, so Jetty callbacks that follow the
   * connect find it set.
   */
  private       WebSocketCommListener commListener;
  /**
   * Set by openConnection and cleared by cleanup. While it is non-null, openConnection refuses to
   * run again.
   */
  private       HttpClient           httpClient;
  private       WebSocketClient      webSocketClient;
  private       CompletableFuture<Session> connectFuture;
  private       Session            session;
  private       Object             attachment;
  /**
   * Neither flag is ever reset to false once set. closing means a close has begun; closed means
   * the listener has been, or is being, told that the connection ended.
   */
  private       boolean            closing;
  private       boolean            closed;
  private       Timer              heartBeatTimer;
  private static ByteBuffer        emptyBuffer;

  WebSocketClientEndPoint(String domain, int port, String path, boolean secure, boolean debug, TransactionComm transactionComm)
  {
    this.domain = domain;
    this.port   = port;
    this.path   = path;
    this.secure = secure;
    this.debug  = debug;

    this.transactionComm = transactionComm;

    String prefix = "WebSocket "+(secure?"wss":"ws")+"://"+domain;
    if (secure&&(port!=443))
      prefix += ":"+port;
    else if (!secure&&(port!=80))
      prefix += ":"+port;

    logPrefix = prefix+path+": ";
    
    if (debug)
      ILog.INFO(getClass(),logPrefix+"CREATED");
  }

  @Override
  public boolean isCompressionSupported()
  {
    return true;
  }

  /**
   * With no session, only the clients are stopped. With a session that is not yet closed, it goes
   * through close(), which stops the heartbeat and, when it starts a close handshake, cleans up
   * when that completes. An already closed session is cleaned up directly.
   */
  public void dispose()
  {
    if (session==null)
      cleanup();
    else
    if (!closing)
      close();
    else
    if (!closed)
      close();
    else
      cleanup();
  }

  /**
  This open methods sets up and starts the client 
  */
  
  @Override
  public void open() throws IOException
  {
    openConnection(false);
  }
  
  /**
   * Returns once the connect has been issued, not when it completes; the outcome arrives later
   * through onWebSocketOpen or onWebSocketError. It throws IOException on a second open, an
   * unparsable URI or a client that fails to start. With noTimeouts, address resolution, connect,
   * idle and stop timeouts are all set to Long.MAX_VALUE.
   */
  void openConnection(boolean noTimeouts) throws IOException
  {
    if (debug)
      ILog.INFO(getClass(),logPrefix+"OPEN");

    if (httpClient!=null)
    {
      if (debug)
        ILog.INFO(getClass(),logPrefix+"OPEN error: WebSocket client connection has already been opened once before");
      throw new IOException("WebSocket client connection has already been opened once before");
    }

    String wsProto;
    String httpProto;
    int    defaultPort;
    if (secure)
    {
      wsProto     = "wss://";
      httpProto   = "https://";
      defaultPort = 443;
    }
    else
    {
      wsProto     = "ws://";
      httpProto   = "http://";
      defaultPort = 80;
    }

    String portSuffix = (port!=defaultPort)?(":"+port):"";

    String dest = domain+portSuffix+path;

    String wsURI   = wsProto+dest;
    String httpURI = httpProto+dest;

    URI wsURL;
    URL httpURL;
    try
    {
      wsURL   = URI.create(wsURI);
      // The http form of the URL is used only to look up the proxy for this destination.
      httpURL = URI.create(httpURI).toURL();
    }
    catch (Throwable t)
    {
      ILog.WARNING(getClass(),logPrefix+"OPEN error: Invalid destination URI: "+wsURI,t);
      throw new IOException("Invalid destination URI: "+wsURI,t);
    }

    httpClient = new HttpClient();

    // install the proxy

    Proxy proxy = RunMode.getWebServiceConfigurator().getProxy(httpURL);
    // Any proxy other than a direct connection whose address is an InetSocketAddress is added as
    // an HTTP proxy by host string and port. The contains check keeps an equal proxy from being
    // added twice.
    if ((proxy!=null)&&!proxy.equals(Proxy.NO_PROXY))
    {
      // Add an HTTP proxy.
      if(proxy.address() instanceof InetSocketAddress socketAddress)
      {
        if (debug)
          ILog.INFO(getClass(),"Active proxy "+proxy);
        HttpProxy httpProxy = new HttpProxy(socketAddress.getHostString(),socketAddress.getPort());
        ProxyConfiguration proxyConfiguration = httpClient.getProxyConfiguration();
        
        if (!proxyConfiguration.getProxies().contains(httpProxy))
        {
          proxyConfiguration.addProxy(httpProxy);
        }
      }
    }
    
    if (secure)
    {
      // TLS uses a default client SslContextFactory with no further settings applied here.
      SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
      httpClient.setSslContextFactory(sslContextFactory);
    }

    webSocketClient = new WebSocketClient(httpClient);

    webSocketClient.setAutoFragment(true); // fragment the transmitted messages when required and transparently

    if (noTimeouts)
    {
      ILog.WARNING(getClass(),logPrefix+"Using NO TIMEOUT's");
      httpClient.setAddressResolutionTimeout(Long.MAX_VALUE);
      httpClient.setConnectTimeout(Long.MAX_VALUE);
      httpClient.setIdleTimeout(Long.MAX_VALUE);
      httpClient.setDestinationIdleTimeout(Long.MAX_VALUE);
      webSocketClient.setStopTimeout(Long.MAX_VALUE);
    }
    else
      webSocketClient.setIdleTimeout(idleTimeout);

    try
    {
      // Starting the WebSocketClient also starts the HttpClient it wraps, which is why cleanup
      // later stops both.
      webSocketClient.start();
    }
    catch (Exception e)
    {
      ILog.WARNING(getClass(),logPrefix+"OPEN error: Failed webSocketClient.start()",e);
      throw(new IOException("Failed webSocketClient.start("+wsURI+")",e));
    }

    ClientUpgradeRequest request = new ClientUpgradeRequest(wsURL);
    // The "iizi" subprotocol is the only one offered, which is why setSubProtocol accepts nothing
    // else.
    request.setSubProtocols("iizi");

    // The current attachment is handed over here, so setAttachment must be called before open for
    // TransactionComm to receive it.
    commListener = transactionComm.setWebSocket(this,attachment);

    // The future is kept only as a marker that a connect was started; getState and isConnecting
    // test it for null.
    connectFuture = webSocketClient.connect(this,request);
  }

  @Override
  public State getState()
  {
    // The flags are read under the lock so a close in progress wins over the session checks.
    // Example: a session that is open but has closing set reports CLOSING, not OPEN.
    synchronized (this)
    {
      if (closed)
        return(State.CLOSED);
      if (closing)
        return(State.CLOSING);
    }
    if (isConnecting())
      return(State.CONNECTING);
    if (isConnected())
      return(State.OPEN);
    // Never opened: no connect was issued.
    if (connectFuture==null)
      return(State.UNINITIALIZED);
    return(State.CONNECTING);
  }

  @Override
  public boolean isConnecting()
  {
    Session session = this.session;
    return((connectFuture!=null)&&!closing&&!closed&&((session==null)||!session.isOpen()));
  }

  @Override
  public boolean isConnected()
  {
    Session session = this.session;
    return((session!=null)&&!closing&&!closed&&session.isOpen());
  }

  @Override
  public boolean isClosing()
  {
    return(closing);
  }

  @Override
  public boolean isClosed()
  {
    return(closed);
  }

  /*
  The heartbeat sends WebSocket PING frames carrying the send time (NanoTime) as payload,
  at a fixed rate while connected.
  */
  
  private void startHeartBeat()
  {
    // Only the first call creates the timer. It is a daemon timer, so it does not keep the JVM
    // alive, and the first PING goes out 15 seconds after opening.
    if (heartBeatTimer==null)
    {
      if (debug)
        ILog.INFO(getClass(),"Heartbeat timer started, interval @15000 ms");

      heartBeatTimer = new Timer(true);
      heartBeatTimer.scheduleAtFixedRate(new TimerTask()
      {
        @Override
        public void run()
        {
          sendHeartBeatIfConnected();
        }
      },15000L,15000L);
    }
  }

  private void sendHeartBeatIfConnected()
  {
    try
    {
      // Failures are caught and logged, because an exception escaping a java.util.Timer task would
      // stop the timer for good.
      if (isConnected())
        sendHeartBeat();
    }
    catch (Throwable t)
    {
      ILog.WARNING(getClass(),logPrefix+"Failed sending heartbeat",t);
    }
  }

  private void cleanup()
  {
    stopHeartBeat();

    // Each field is read into a local and nulled before stop, so a repeated or concurrent cleanup
    // does not stop the same client twice through the field. A failed stop is logged, not thrown.
    WebSocketClient webSocketClient = this.webSocketClient;
    if (webSocketClient!=null)
    {
      this.webSocketClient = null;
      if (debug)
        ILog.INFO(getClass(),"Cleanup webSocketClient");
      try
      {
        webSocketClient.stop();
      }
      catch (Exception e)
      {
        ILog.SEVERE(getClass(),logPrefix+"Failed WebSocketClient stop()",e);
      }
    }

    HttpClient httpClient = this.httpClient;
    if (httpClient!=null)
    {
      this.httpClient = null;
      if (debug)
        ILog.INFO(getClass(),"Cleanup httpClient");
      try
      {
        httpClient.stop();
      }
      catch (Exception e)
      {
        ILog.SEVERE(getClass(),logPrefix+"Failed HTTPClient stop()",e);
      }
    }
  }

  private void stopHeartBeat()
  {
    Timer timer;

    // Taking and clearing the timer under the lock lets only one caller cancel it.
    synchronized (this)
    {
      timer = heartBeatTimer;
      if (timer==null)
        return;
      heartBeatTimer = null;
    }
    
    if (debug)
      ILog.INFO(getClass(),"Heartbeat timer stopped");

    timer.cancel();
    // purge drops the cancelled task from the timer's queue.
    timer.purge();
  }

  @Override
  public void close()
  {
    // 1000 is the WebSocket normal-closure code.
    close(1000,null);
  }

  @SuppressWarnings("null")
  @Override
  public void close(int code, String reason)
  {
    if (debug)
      ILog.INFO(getClass(),"close("+code+","+reason+")");

    stopHeartBeat();

    @SuppressWarnings("resource")
    Session session = this.session;

    // Without a session this only stops the heartbeat. The synchronized check lets only the first
    // caller start the close handshake.
    if (session!=null)
    {
      synchronized (this)
      {
        if (closing)
          return;
        closing = true;
      }

      // Both outcomes end in cleanup. Success reports onCommClosed unless closed is already set.
      // Failure reports onCommError and then onCommClosed, each only while closed is still false.
      session.close(code,reason,Callback.from(
        () -> 
        {
          if (debug)
            ILog.INFO(getClass(),logPrefix+"Connection closed successfully");
          closing = true;
          if (!closed)
          {
            closed = true;
            commListener.onCommClosed(this,code,reason);
          }
          cleanup();          
        },
        t -> 
        {
          if (debug)
          {
            if (WSHelper.isDisconnectException(t))
              ILog.INFO(getClass(),logPrefix+"Connection closed with error: "+t);
            else
              ILog.WARNING(getClass(),logPrefix+"Connection closed with error",t);
          }
          if (!closed)
          {
            commListener.onCommError(this,t);
          }
          if (!closed)
          {
            commListener.onCommClosed(this,code,reason);
          }
          cleanup();
        }
      ));
    }
  }

  /**
   * Closes underlying connection.
   * 
   * @param immediate when <code>true</code> closes connection immediately otherwise attempts to flush remaining messages to the remote endpoint
   * @return is returned <code>false</code>
   */

  @SuppressWarnings("null")
  @Override
  public boolean close(boolean immediate)
  {
    if (debug)
      ILog.INFO(getClass(),"close("+immediate+")");

    @SuppressWarnings("resource")
    Session session = this.session;

    if (session!=null)
    {
      synchronized (this)
      {
        if (closed)
          return(false);
        if (immediate)
        {
          closing = true;
          closed  = true;
        }
        else
        {
          if (closing)
            return(false);
          closing = true;
        }
      }
      if (immediate)
        session.disconnect();
      else
        session.close();
    }

    return(false);
  }

  @Override
  public void setSubProtocol(String subProtocol) throws IllegalStateException
  {
    // Any other name, including a different case of "iizi", throws.
    if (!subProtocol.equals("iizi"))
      throw(new IllegalStateException("Cannot set subprotocol: it is fixed to 'iizi'"));
  }

  @Override
  public String getSubProtocol()
  {
    return((session!=null)?"iizi":null);
  }

  @Override
  public boolean areBinaryDataFramesSupported()
  {
    return(true);
  }

  @SuppressWarnings("null")
  @Override
  public void send(byte[] byteBuf) throws IOException
  {
    @SuppressWarnings("resource")
    Session session = this.session;

    // The checks run in a fixed order, so the message names the first failing condition. A send
    // that is accepted completes later, and a failure then goes through onWebSocketError, which
    // closes the connection.
    if (session==null)
      throw(new IOException("Not connected"));
    if (closed)
      throw(new IOException("Connection closed"));
    if (closing)
      throw(new IOException("Connection closing"));
    if (!session.isOpen())
      throw(new IOException("Connection is not open"));

    if (debug)
      ILog.INFO(getClass(),logPrefix+"send binary data, size = "+byteBuf.length);

    // ByteBuffer.wrap shares the caller's array, so the array should not be changed until the send
    // completes.
    session.sendBinary(ByteBuffer.wrap(byteBuf),Callback.from( 
      () -> 
      { 
        if (debug)
          ILog.INFO(getClass(),logPrefix+"binary data sent successfully, size = "+byteBuf.length); 
      },
      t -> 
      { 
        if (WSHelper.isDisconnectException(t))
          ILog.WARNING(getClass(),logPrefix+"SEND BINARY DATA ERROR, size = "+byteBuf.length+": "+t);
        else
          ILog.SEVERE(getClass(),logPrefix+"SEND BINARY DATA ERROR, size = "+byteBuf.length,t);
        onWebSocketError(t); 
      }
    ));
  }

  @SuppressWarnings("null")
  @Override
  public void send(String message) throws IOException
  {
    @SuppressWarnings("resource")
    Session session = this.session;

    if (session==null)
      throw(new IOException("Not connected"));
    if (closed)
      throw(new IOException("Connection closed"));
    if (closing)
      throw(new IOException("Connection closing"));
    if (!session.isOpen())
      throw(new IOException("Connection is not open"));

    if (debug)
      ILog.INFO(getClass(),logPrefix+"send String data, size = "+message.length());

    session.sendText(message,Callback.from( 
      () -> 
      { 
        if (debug)
          ILog.INFO(getClass(),logPrefix+"String data sent successfully, size = "+message.length()); 
      },
      t -> 
      { 
        if (WSHelper.isDisconnectException(t))
          ILog.WARNING(getClass(),logPrefix+"SEND STRING ERROR, size = "+message.length()+": "+t);
        else
          ILog.SEVERE(getClass(),logPrefix+"SEND STRING ERROR, size = "+message.length(),t);
        onWebSocketError(t); 
      }
    ));
  }

  @SuppressWarnings("null")
  @Override
  public boolean sendHeartBeat() throws IOException
  {
    @SuppressWarnings("resource")
    Session session = this.session;

    if (session==null)
      throw(new IOException("Not connected"));
    if (closed)
      throw(new IOException("Connection closed"));
    if (closing)
      throw(new IOException("Connection closing"));
    if (!session.isOpen())
      throw(new IOException("Connection is not open"));

    if (emptyBuffer==null)
      emptyBuffer = ByteBuffer.wrap(new byte[]{});
    if (debug)
      ILog.INFO(getClass(),logPrefix+"Send heartbeat");
    session.sendPing(ByteBuffer.allocate(8).putLong(NanoTime.now()).flip(),Callback.from( 
      () -> 
      { 
        if (debug)
          ILog.INFO(getClass(),logPrefix+"PING sent successfully"); 
      },
      t -> 
      { 
        if (WSHelper.isDisconnectException(t))
          ILog.WARNING(getClass(),logPrefix+"PING send error: "+t);
        else
          ILog.SEVERE(getClass(),logPrefix+"PING send error",t);
        onWebSocketError(t);
      }
    ));

    return(true);
  }

  @Override
  public String getDomain()
  {
    return(domain);
  }

  @Override
  public int getPort()
  {
    return(port);
  }

  @Override
  public boolean isSecure()
  {
    return(secure);
  }

  @Override
  public String getRemoteAddr()
  {
    Session session = this.session;
    // When there is no session or its address is not an InetSocketAddress, the configured domain
    // is returned instead.
    if ((session!=null)&&(session.getRemoteSocketAddress() instanceof InetSocketAddress socketAddress))
    {
      return(socketAddress.getAddress().getHostAddress());
    }
    return(domain);
  }

  @Override
  public String getRemoteHost()
  {
    Session session = this.session;
    if ((session!=null)&&(session.getRemoteSocketAddress() instanceof InetSocketAddress socketAddress))
    {
      return(socketAddress.getAddress().getHostName());
    }
    return(domain);
  }

  @Override
  public SocketAddress getSocketAddress()
  {
    Session session = this.session;
    return((session!=null)?session.getRemoteSocketAddress():null);
  }

  @Override
  public Object getAttachment()
  {
    return(attachment);
  }

  @Override
  public void setAttachment(Object attachment)
  {
    this.attachment = attachment;
  }

  @OnWebSocketOpen
  public void onWebSocketOpen(Session session)
  {
    if (debug)
      ILog.SEVERE(getClass(),logPrefix+"onOpen, session = "+session);
    
    // The check only runs with assertions enabled; otherwise a second open silently replaces the
    // session.
    assert (this.session==null) : "Session is already set";

    this.session = session;
    
    // The listener hears about the connection before the first heartbeat can be scheduled.
    commListener.onCommConnected(this);
    startHeartBeat();
  }

  @OnWebSocketError
  public void onWebSocketError(Throwable t)
  {
    if (WSHelper.isDisconnectException(t))
      ILog.WARNING(getClass(),logPrefix+"connection closed - "+t);
    else
      ILog.WARNING(getClass(),logPrefix+"onError",t);
    commListener.onCommError(this,t);
    
    if (!closing&&!closed)
    {
      closing = true;
      commListener.onCommClosing(this);
    }
    if (!closed)
    {
      closed = true;
      // 1006 is the WebSocket code for an abnormal closure.
      commListener.onCommClosed(this,1006,"Error: "+t.getMessage());
      Session session = this.session;
      if ((session!=null)&&session.isOpen())
        session.close(1006,null,Callback.NOOP);
    }
    stopHeartBeat();

    cleanup();
  }

  @OnWebSocketClose
  public void onWebSocketClose(int statusCode, String reason)
  {
    if (debug)
      ILog.INFO(getClass(),logPrefix+"onClose, code = "+statusCode+", reason = "+reason);

    // The listener hears closing and closed only for transitions not already reported, and then
    // both flags are set.
    if (!closing&&!closed) 
      commListener.onCommClosing(this);
    
    if (!closed) 
      commListener.onCommClosed(this,statusCode,reason);
    
    closing = true;
    closed  = true;
    
    // close() finds closing already set, so here it only stops the heartbeat before returning.
    close();
  }

  public void onWebSocketPong(java.nio.ByteBuffer buffer)
  {
    // Reads the first 8 bytes as the NanoTime value written by sendHeartBeat; NanoTime.since gives
    // the elapsed time in nanoseconds.
    long dt = NanoTime.since(buffer.getLong());

    if (debug)
      ILog.INFO(getClass(),logPrefix+"onPong, heartbeat duration = "+dt);
    commListener.onCommHeartBeat(this,dt);
  }

  @OnWebSocketFrame
  public void onWebSocketFrame(Frame f)
  {
    if (debug)
      ILog.INFO(getClass(),"onWebSocketFrame @"+Utilities.formatCurrentDate()+" --> "+f);

    // A PONG with a 1 to 31 byte payload is read as ISO-8859-1 hexadecimal text. The delta is
    // nanoseconds subtracted from System.nanoTime() and divided by 1,000,000 to get milliseconds.
    // Example: payload "ff" gives 255, so the reported delta is (System.nanoTime()-255)/1000000.
    // An empty, longer or non-hex payload falls through to onWebSocketError, which closes the
    // connection.
    switch (f.getType())
    {
      case PONG:
        int iLen = 0;
        if (f.hasPayload())
        {
          ByteBuffer pongData = f.getPayload();
          iLen = f.getPayloadLength();
          if ((iLen>0)&&(iLen<32))
          {
            byte payLoad[] = new byte[iLen];
            pongData.get(payLoad);
            try
            {
              long pingNanoTime = Long.parseLong(new String(payLoad,StandardCharsets.ISO_8859_1),16);
              long pongTime = System.nanoTime();
              long delta = (pongTime-pingNanoTime)/1000000;  // delta time in msec
              commListener.onCommHeartBeat(this,delta);
              return;
            }
            catch (NumberFormatException e)
            { // inconsistent PONG payload
            }
          } // Pong heartbeat
        }
        ILog.WARNING(getClass(),"Unexcepted format encountered in Pong Frame");
        onWebSocketError(new IOException("Unexcepted format encountered in Pong Frame: no or invalid data payload size = "+iLen));
        break;
        
      case CLOSE:
        // Only the first CLOSE frame, and only if no local close had begun, reaches onCommClosing.
        synchronized (this)
        {
          if (closing)
            return; // early exit 
          closing = true;
        }
        commListener.onCommClosing(this);
        break;
        
      default:
        break;
    }
  }

  @OnWebSocketMessage
  public void onWebSocketText(String data)
  {
    if (debug)
      ILog.INFO(getClass(),logPrefix+"onWebSocketMessage: length = "+data.length()+", string = "+data);
    commListener.onCommData(this,data);
  }

  @OnWebSocketMessage
  public void onWebSocketBinary(ByteBuffer buffer, Callback callback)
  {
    // The remaining bytes are copied into a new array before the listener runs, so the listener
    // never sees the frame buffer itself. callback.succeed is reached only after the listener
    // returns; any exception is passed to callback.fail.
    int  len = buffer.remaining();
    try
    {
      byte dataBuffer[] = new byte[len];      
      buffer.get(dataBuffer,0,len);
      
      if (debug)
        ILog.INFO(getClass(),logPrefix+"onWebSocketMessage: binary message length = "+len);
      commListener.onCommData(this,dataBuffer,0,len);

      callback.succeed();
    }
    catch (Throwable t)
    {
      if (WSHelper.isDisconnectException(t))
        ILog.WARNING(getClass(),logPrefix+"onWebSocketMessage: binary message failed: "+t);
      else
        ILog.SEVERE(getClass(),logPrefix+"onWebSocketMessage: binary message failed",t);
      callback.fail(t);
    }
  }
  
}
