package com.galvedor.nio;

import java.nio.ByteBuffer;

/**
 * A socket communication served by a {@link WorkerNIO}: it is the attachment of its channel's
 * selection key, the worker hands it the selected keys' work and checks its time-outs.
 */
public interface ISocketComm extends IWorkerTimeout
{
    /**
     * Processes the ready operations of the communication's selection key: finishes connecting,
     * writes pending output and reads and dispatches incoming data.
     *
     * @param readBuffer a buffer of the worker to read into; its content is only valid during the call
     */
    public void process( ByteBuffer readBuffer );

    /**
     * Closes the communication.
     *
     * @param force true to close at once, false to send pending output first
     * @return false if the communication was already closed, true otherwise
     */
    public boolean close( boolean force );
}
