/*
 * A test server that listens on a WebSocket port range and runs a TransactionComm for each
 * connection whose request URI the acceptor approves. The acceptor accepts only /iiziLink.ws and
 * returns a name built from a synchronized static counter; it returns null for any other URI. One
 * shared listener handles every connection. It logs incoming transactions and their
 * sub-transactions and, on connect, starts a per-connection thread that sends random multi-part
 * transactions every half second until that comm is closed. main joins the worker thread, and the
 * JVM exits when worker.process() returns.
 */
package com.galvedor.comm.test;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.WebSocketServerComm;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.WebSocketServerCommProps;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ServerWS
{
    private Worker          worker;
    private Thread          workerThread;
    private WebSocketServerComm serverComm;
    /**
     * This one instance serves every connection, so per-connection state lives only in each sender
     * Runnable and in the comm objects passed to the callbacks.
     */
    private TransactionCommListener transListener = new TransactionCommListener()
    {
        @Override
        public void onCommConnected(TransactionComm transComm)
        {
            System.out.println("TRANSCOMM [" + transComm.getAttachment() + "]: Connected");

            // start sending transactions
            Runnable runnable = new Runnable()
            {
                // Captures this connection's comm so that each sender thread works on its own
                // client.
                private TransactionComm comm = transComm;
                @Override
                public void run()
                {
                    // Each connection gets its own Random seeded with 11, so every client receives
                    // the same sequence of counts, codes and sizes.
                    Random random = new Random(11);

                    // Checks isClosed both before and after the 500 ms pause, so that no send
                    // starts on a comm that closed during the sleep.
                    while(!comm.isClosed())
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                            // continue
                        }
                        if (comm.isClosed())
                        {
                            break;
                        }
                        SendTransaction trans = null;
                        // Each transaction holds 1 to 5 sub-transactions; each sub-transaction is
                        // a code of 1..100 followed by 50..64049 random bytes in 0..255.
                        int paramCount = 1 + random.nextInt(5);

                        String info = ", sub-trans count " + paramCount + ":";

                        while (paramCount --> 0)
                        {
                            SendTransaction param = comm.createTransaction();
                            int methodID = 1 + random.nextInt(100);
                            param.appendByte(methodID);
                            int byteCount = 50 + random.nextInt(64000);
                            while (byteCount --> 0)
                            {
                                param.appendByte(random.nextInt() & 0xFF);
                            }

                            info += "\n  - sub-trans code " + methodID + ", size " + param.getTotalSendSize();
                            // aggregate the parms into trans
                            if (trans == null)
                            {
                                // The first sub-transaction becomes the container and later ones
                                // are appended, so trans is non-null after the loop.
                                trans = param;
                            }
                            else
                            {

                                trans.append(param);
                            }
                        }

                        int sentSize;
                        try
                        {
                            System.out.println("TSENDER [" + comm.getAttachment() + "]: sending trans size " + trans.getTotalSendSize() + info);
                            // An IOException ends only this connection's sender thread; the comm
                            // itself is left as it is.
                            sentSize = comm.send(trans, true);
                            System.out.println("TSENDER [" + comm.getAttachment() + "]: sent byte size = " + sentSize);
                        }
                        catch (IOException e)
                        {
                            System.out.println("TSENDER [" + comm.getAttachment() + "]: send error: " + Utilities.getStackTrace(e));
                            break;
                        }
                    }
                }
            };
            // The thread name carries the comm's attachment, so each client's sender can be told
            // apart.
            VirtualThreads.getVirtualThreads().startThread(runnable, "TransSender-" + transComm.getAttachment());
        }

        @Override
        public void onCommData(TransactionComm comm, ReadTransaction trans, int compressedSize)
        {
            System.out.println("TRANSCOMM [" + comm.getAttachment() + "]: Transaction, size = " + trans.getTotalReadSize() + ", compressedSize = " + compressedSize);

            // process the sub-transactions
            processSubTransactions(comm, trans);
        }

        @Override
        public void onCommHeartBeat(TransactionComm comm, long duration)
        {
            System.out.println("TRANSCOMM [" + comm.getAttachment() + "]: onCommHeartBeat: " + duration + " nanoseconds");
        }

        @Override
        public void onCommTimeout(TransactionComm comm, boolean read)
        {
            System.out.println("TRANSCOMM [" + comm.getAttachment() + "]: Timeout: isRead=" + read);
        }

        @Override
        public void onCommError(TransactionComm comm, Throwable error)
        {
            System.out.println("TRANSCOMM [" + comm.getAttachment() + "]: Error: " + error);
        }

        @Override
        public void onCommClosing(TransactionComm comm)
        {
            System.out.println("TRANSCOMM [" + comm.getAttachment() + "]: Closing...");
        }

        @Override
        public void onCommClosed(TransactionComm comm, int closeCode, String closeReason)
        {
            System.out.println("TRANSCOMM [" + comm.getAttachment() + "]: Closed");
        }

        private void processSubTransactions(TransactionComm comm, ReadTransaction trans)
        {
            System.out.println("TRANSCOMM [" + comm.getAttachment() + "]: Process main transaction, size = " + trans.getRemainingReadSize());
            for (;;)
            {
                // A null result means no sub-transaction remains, and the loop stops.
                ReadTransaction subTrans = trans.readTransaction();
                if (subTrans == null)
                {
                    break;
                }

                // The size is read before the code byte is consumed, so it includes that byte; for
                // example, a code followed by 100 payload bytes reports 101.
                int availableSize = subTrans.getRemainingReadSize();
                int methodID = subTrans.readByte(); // method ID of the transaction

                System.out.println("  - sub-trans code " + methodID + ", size " + availableSize);
                // Skips the rest of the payload, which is not used, so each sub-transaction is
                // fully consumed.
                subTrans.skipBytes(subTrans.getRemainingReadSize());
            }
        }
    };

    /**
     * Incremented only inside the synchronized nextClientName, so concurrent accepts get distinct
     * numbers.
     */
    private static long        clientCounter;
    private static final String[] contextPaths = new String[] {"/iiziLink.ws"};
    private WebSocketAcceptor acceptor = new WebSocketAcceptor()
    {
        @Override
        public String[] getHandledContextPaths()
        {
            return contextPaths;
        }

        @Override
        public Object isRequestURIAccepted(IWebSocketComm comm, String requestURI, Map<String, List<String>> headers)
        {
            System.out.println("ACCEPTOR: uri = " + requestURI);
            // An exact string match, so any other URI gets null.
            return (requestURI.equals("/iiziLink.ws")) ? ServerWS.nextClientName() : null;
        }
    };

    public static void main(String[] args)
    {
        // The sentinel "<all>" leaves the bind address unset.
        String host = (args.length > 0) ? args[0] : "<all>";
        String port = (args.length > 1) ? args[1] : "18123";
        System.out.println("Testing WebSocket NIO Server bound to " + host + ":" + port + "\n");

        try
        {
            new ServerWS(host, port).workerThread.join();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private ServerWS(final String host, final String port) throws Exception
    {
        worker = new Worker(null);

        // start the worker thread
        workerThread = VirtualThreads.getVirtualThreads().startThread(() -> {
            System.out.println("Server Worker started");
            worker.process();
            System.out.println("\nServer Worker done: exiting");
            System.exit(1);
        }, "Server-Worker");

        // create a WebSocket server comm properties and set values
        WebSocketServerCommProps props = new WebSocketServerCommProps(Atom.get("WebSocketServerComm"));
        if (!host.equals("<all>"))
        {
            props.setBindAddress(host);
        }
        int iport = Integer.parseInt(port);
        // Passes a range of eleven ports; with the default this is 18123 through 18133.
        props.setPortRange(iport, iport + 10);
        props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
        props.setMaskFrames(true);
        props.doFailForUnsupportedSubProtocol(false);
        props.setVerbose(true);

        // use props to create a WebSocketServerComm
        serverComm = new WebSocketServerComm(props, worker, transListener, acceptor);

        // start opening the server comm
        serverComm.open();
    }

    private static synchronized Object nextClientName()
    {
        // The pre-increment makes the first name Client{1}.
        return "Client{" + (++clientCounter) + "}";
    }
}
