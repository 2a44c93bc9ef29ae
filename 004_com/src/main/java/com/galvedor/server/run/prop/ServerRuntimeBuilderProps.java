package com.galvedor.server.run.prop;

import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.RuntimeBuilderProps;
import com.galvedor.server.run.remote.ClientBuilder;
import com.galvedor.server.run.remote.RemoteBuilderEndPoint;

/**
 * The server side of the {@link RuntimeBuilderProps} that a client sends as the <code>build</code> property of
 * its root container to the remote runtime builder. It is assigned to the {@link RemoteBuilderEndPoint} of the
 * connection and hands the remote events of the client to its {@link ClientBuilder}, which sends back the queue
 * position, the progress, the messages, the console output and the result URLs of the build.
 */
public class ServerRuntimeBuilderProps extends RuntimeBuilderProps {

  private ClientBuilder clientBuilder;

  public ServerRuntimeBuilderProps() {
  }

  @Override
  public ServerRuntimeBuilderProps clone() {
    ServerRuntimeBuilderProps proto = (ServerRuntimeBuilderProps) super.clone();
    proto.clientBuilder = null;
    return proto;
  }

  /**
   * Assigns these settings to the end point of the connection of the client: creates the builder that runs the
   * build for the client, once; a later call returns the same builder.
   *
   * @param endPoint the end point
   * @return the builder of the client
   */
  public synchronized ClientBuilder assign(RemoteBuilderEndPoint endPoint) {
    if (this.clientBuilder == null) {
      this.clientBuilder = new ClientBuilder(this);
    }
    return this.clientBuilder;
  }

  @Override
  public void onRemoteEvent(RemoteEvent event) {
    ClientBuilder builder;
    synchronized (this) {
      builder = this.clientBuilder;
    }
    if (builder == null || !builder.processRemoteEvent(event)) {
      super.onRemoteEvent(event);
    }
  }

  /**
   * Stops the build of the client when the connection is gone.
   */
  @Override
  protected void onPropDispose() {
    ClientBuilder builder;
    synchronized (this) {
      builder = this.clientBuilder;
      this.clientBuilder = null;
    }
    if (builder != null) {
      builder.dispose();
    }
    super.onPropDispose();
  }
}
