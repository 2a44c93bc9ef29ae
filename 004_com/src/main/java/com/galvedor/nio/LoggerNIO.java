package com.galvedor.nio;

/**
 * Receives the error messages of the NIO socket layer ({@link SocketCommNIO} and {@link WorkerNIO}).
 * Installed with {@link SocketCommNIO#setLogger(LoggerNIO)}; without one the messages go to
 * <code>System.err</code>.
 */
public abstract class LoggerNIO
{

    /**
     * Logs an error message.
     *
     * @param msg the message
     */
    public abstract void logErr( String msg );
}
