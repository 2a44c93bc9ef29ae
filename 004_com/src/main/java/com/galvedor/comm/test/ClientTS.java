/*
 * A test client that opens a TransactionComm to a server and, once connected, sends a random
 * multi-part transaction every half second until the comm reports it is closing. The constructor
 * starts a Worker on its own thread and passes that worker to the comm. main waits on that thread,
 * and the lambda ends the JVM when worker.process() returns. The listener's onCommConnected stores
 * the comm and starts the sender thread, and onCommClosing sets the shared closing flag that stops
 * it. Incoming transactions are split into sub-transactions, and each one's leading code byte and
 * remaining size are printed.
 */
package com.galvedor.comm.test;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;
import java.util.Random;

public class ClientTS
{
    private Worker          worker;
    private Thread          workerThread;
    private TransactionComm transComm;
    private boolean         closing;
    private TransactionComm connectedComm;

    public static void main(String[] args)
    {
        String host = (args.length > 0) ? args[0] : "localhost";
        String port = (args.length > 1) ? args[1] : "81";
        System.out.println("Testing WebSocket NIO socket to " + host + ":" + port + "\n");

        try
        {
            // Blocks main on the worker thread; after process() returns, that thread calls
            // System.exit, which also stops the sender thread.
            new ClientTS(host, port).workerThread.join();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private ClientTS(final String host, final String port) throws Exception
    {
        worker = new Worker(null);

        // start the worker thread
        workerThread = VirtualThreads.getVirtualThreads().startThread(() -> {
            System.out.println("Worker started");
            worker.process();
            System.out.println("\nWorker done: exiting");
            System.exit(1);
        }, "Worker");

        // create the transaction comm properties and set values
        TransactionCommProps props = new TransactionCommProps(Atom.get("TransactionComm"));
        props.setVersion(13);
        props.setHost(host);
        props.setPort(Integer.parseInt(port));
        props.setRequestURI("/iiziLink.ws");
        props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
        props.doFailForUnsupportedSubProtocol(false);

        // use props to create a TransactionComm
        transComm = new TransactionComm(props, worker, listener, null);

        // start opening the client comm to server (which should be running)
        transComm.open();
    }

    /**
     * The fixed seed of 11 makes every run produce the same sequence of sub-transaction counts,
     * codes, sizes and payload bytes.
     */
    private Random          random       = new Random(11);

    /**
     * This loop runs on the TransSender thread started by onCommConnected, which sets
     * connectedComm before starting it, so connectedComm is non-null here.
     */
    private Runnable        senderTask   = new Runnable()
    {
        @Override
        public void run()
        {
            while (!closing)
            {
                try
                {
                    // Paces sends at one about every 500 ms; an interrupt only cuts the pause
                    // short.
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    // continue
                }
                // Checks closing again after the pause so that nothing is sent if onCommClosing
                // ran during the sleep.
                if (closing)
                {
                    break;
                }
                SendTransaction trans = null;
                // nextInt(5) yields 0..4, so each transaction holds 1 to 5 sub-transactions.
                int paramCount = 1 + random.nextInt(5);

                String info = ", sub-trans count " + paramCount + ":";

                // The post-decrement runs the body exactly paramCount times, for example 3 passes
                // with the counter tested at 3, 2 and 1.
                while (paramCount --> 0)
                {
                    SendTransaction param = connectedComm.createTransaction();
                    // The code is in 1..100 and is written as the first byte, which a receiver
                    // reads back with readByte.
                    int methodID = 1 + random.nextInt(100);
                    param.appendByte(methodID);
                    // Adds 50 to 64049 random payload bytes after the code byte.
                    int byteCount = 50 + random.nextInt(64000);
                    while (byteCount --> 0)
                    {
                        // Masking with 0xFF keeps each value in 0..255.
                        param.appendByte(random.nextInt() & 0xFF);
                    }

                    info += "\n  - sub-trans code " + methodID + ", size " + param.getTotalSendSize();
                    // aggregate the parms into trans
                    if (trans == null)
                    {
                        // The first sub-transaction becomes the container and later ones are
                        // appended to it; because paramCount is at least 1, trans is never null
                        // after the loop.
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
                    System.out.println("TSENDER: sending trans size " + trans.getTotalSendSize() + info);
                    // The returned count is only printed. An IOException ends this loop and the
                    // sender thread, but it does not close the comm.
                    sentSize = connectedComm.send(trans, true);
                    System.out.println("TSENDER: sent byte size = " + sentSize);
                }
                catch (IOException e)
                {
                    System.out.println("TSENDER: send error: " + Utilities.getStackTrace(e));
                    break;
                }
            }
        }
    };

    private final TransactionCommListener listener = new TransactionCommListener()
    {
        @Override
        public void onCommConnected(TransactionComm comm)
        {
            System.out.println("Comm connected");
            connectedComm = comm;

            VirtualThreads.getVirtualThreads().startThread(ClientTS.this.senderTask, "TransSender");
        }
        @Override
        public void onCommData(TransactionComm comm, ReadTransaction trans, int compressedSize)
        {
            System.out.println("Comm data: BEGIN");

            // process the sub-transactions
            for (;;)
            {
                // readTransaction returns null once no sub-transaction remains, and that ends the
                // loop.
                ReadTransaction subTrans = trans.readTransaction();
                if (subTrans == null)
                {
                    break;
                }

                // The first byte is the code the sender wrote before the payload; the printed size
                // is what remains after it.
                int transCode = subTrans.readByte();
                System.out.println("Comm data: SubTransaction[" + transCode + "], size = " + subTrans.getRemainingReadSize());
            }

            System.out.println("Comm data: END");
        }

        @Override
        public void onCommHeartBeat(TransactionComm comm, long duration)
        {
            System.out.println("Comm heart-beat, duration = " + duration + " nanoseconds");
        }

        @Override
        public void onCommTimeout(TransactionComm comm, boolean read)
        {
            // continue the comm for now
        }

        @Override
        public void onCommError(TransactionComm comm, Throwable error)
        {
            System.out.println("Comm error: " + error);

            // Both onCommError and onCommClosed call dispose, so it can run twice; the message
            // prints only when it returns true.
            if (worker.dispose())
            {
                System.out.println("Worker disposed");
            }
        }

        @Override
        public void onCommClosing(TransactionComm comm)
        {
            System.out.println("Comm closing...");
            // The sender loop sees this flag at its next check and stops without sending.
            closing = true;
        }

        @Override
        public void onCommClosed(TransactionComm comm, int closeCode, String closeReason)
        {
            System.out.println("Comm closed");
            if (worker.dispose())
            {
                System.out.println("Worker disposed");
            }
        }
    };
}
