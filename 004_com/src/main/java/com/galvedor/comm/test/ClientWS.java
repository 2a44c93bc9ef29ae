/*
 * A test client that opens a plain WebSocketComm and, once connected, sends ten text messages.
 * Each message is the Base64 form of a SendTransaction holding a count byte and a greeting string.
 * Any text or binary data received is printed. A worker thread is started first and passed to the
 * comm; main joins that thread, and the JVM exits when worker.process() returns. The error and
 * close callbacks dispose the worker.
 */
package com.galvedor.comm.test;

import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.comm.WebSocketComm;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.WebSocketCommProps;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;

public class ClientWS
{
    private Worker          worker;
    private Thread          workerThread;
    private WebSocketComm wsComm;

    public static void main(String[] args)
    {
        String host = (args.length > 0) ? args[0] : "localhost";
        // The defaults of port 18123 and path /iiziLink.ws match the port and the only accepted
        // path in ServerWS.
        String port = (args.length > 1) ? args[1] : "18123";
        String requestURI = (args.length > 2) ? args[2] : "/iiziLink.ws";
        System.out.println("Testing WebSocket NIO socket to " + host + ":" + port + "\n");

        try
        {
            // Blocks main until the worker thread ends; that thread calls System.exit once
            // process() returns.
            new ClientWS(host, port, requestURI).workerThread.join();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private ClientWS(final String host, final String port, final String requestURI) throws Exception
    {
        worker = new Worker(null);

        // start the worker thread
        workerThread = VirtualThreads.getVirtualThreads().startThread(() -> {
            System.out.println("Worker started");
            worker.process();
            System.out.println("\nWorker done: exiting");
            System.exit(1);
        }, "Worker");

        // create a WebSocket comm properties and set values
        WebSocketCommProps props = new WebSocketCommProps(Atom.get("WebSocketComm"));
        props.setVersion(0);
        props.setHost(host);
        props.setPort(Integer.parseInt(port));
        props.setRequestURI(requestURI);
        props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
        props.doFailForUnsupportedSubProtocol(false);
        props.setVerbose(true);

        // use props to create a WebSocketComm
        wsComm = new WebSocketComm(props, worker, listener, null);

        // start opening the client comm to server (which should be running)
        wsComm.open();
    }

    private final WebSocketCommListener listener = new WebSocketCommListener()
    {
        @Override
        public void onCommOpen(IWebSocketComm comm)
        {
            System.out.println("Comm opened");
        }

        @Override
        public void onCommConnected(IWebSocketComm comm)
        {
            System.out.println("Comm connected, protocol = " + comm.getSubProtocol());

            try
            {
                // Sends counts 1 through 10; each count is written as the first byte and also
                // appears in the string.
                for (int count = 1; count <= 10; count++)
                {
                    String out = "Hello from ClientWS " + count;
                    SendTransaction trans = new SendTransaction();
                    trans.appendByte(count);
                    trans.appendString(out);
                    // The transaction bytes are Base64-encoded before sending, so the payload goes
                    // out through the send overload that takes the encoded value rather than raw
                    // bytes.
                    comm.send(Utilities.encodeBase64(trans.getData()));
                }
            }
            catch (IOException e)
            {
                System.out.println("Send error: " + Utilities.getStackTrace(e));
                // The first IOException skips any remaining messages and closes the comm.
                comm.close();
                System.out.println("Comm close()");
            }
        }
        @Override
        public void onCommData(IWebSocketComm comm, byte[] array, int offset, int length)
        {
            // The printed size is the length of the whole array, while the text is decoded only
            // from the offset/length slice using the platform default charset.
            System.out.println("Comm data: size=" + array.length + "\n\n" + new String(array, offset, length) + "\n");
        }

        @Override
        public void onCommData(IWebSocketComm comm, String str)
        {
            System.out.println("Comm string: " + str.length() + "\n\n" + str + "\n");
        }

        @Override
        public void onCommHeartBeat(IWebSocketComm comm, long duration)
        {
            System.out.println("Comm data: heart-beat duration = " + duration + " nanoseconds");
        }

        @Override
        public void onCommTimeout(IWebSocketComm comm, boolean read)
        {
            // continue the comm for now
        }

        @Override
        public void onCommError(IWebSocketComm comm, Throwable error)
        {
            System.out.println("Comm error: " + Utilities.getStackTrace(error));

            // Both onCommError and onCommClosed call dispose; the message prints only when it
            // returns true.
            if (worker.dispose())
            {
                System.out.println("Worker disposed");
            }
        }

        @Override
        public void onCommClosing(IWebSocketComm comm)
        {
            System.out.println("Comm closing");
        }

        @Override
        public void onCommClosed(IWebSocketComm comm, int closeCode, String closeReason)
        {
            System.out.println("Comm closed");
            if (worker.dispose())
            {
                System.out.println("Worker disposed");
            }
        }
    };
}
