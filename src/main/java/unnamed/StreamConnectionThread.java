package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Runs connection processing routines: sets up connection, polls for
 * incoming data, sends enqueued commands.
 * <p>
 * Descendants should store enqueued commands through enqueue()
 * method. Thread will call handleCommand() for each of dequeued
 * command.
 */
abstract class StreamConnectionThread extends Task implements Runnable
{
    /** Concrete connection per account. */
    protected ConnectionWrapper conn;

    /** Listens for connection's events. */
    protected volatile Account listener;
    
    /** True if thread is running. */
    boolean running;
    
    /** Time of the last idle callback. */
    private long lastIdleTime;

    /** Idle callback interval, milliseconds. */
    private long idleInterval;

    /** Outgoing commands queue. */
    private final Vector cmdQueue;

    /**
     * Initializes thread.
     *
     * @param account account for connection event assignment
     */
    public StreamConnectionThread(Account account) {
        super();

        lastIdleTime = 0;
        idleInterval = 0;
        cmdQueue = new Vector();

        listener = account;
    }

    /**
     * Sends buffer to server.
     *
     * @param buf buffer to store
     */
    protected final void send(byte[] buf) {
        try {
            conn.send(buf);
        } catch (IOException e) {
            conn.close();
            // On a failed send the connection is closed before the error propagates, so run() sees
            // conn.open false.
            throw new AppException(120, 2, (byte) 0);
        }

        // Compressed output is counted while deflating
        if (!conn.compressed) {
            // Uncompressed traffic is counted as 1.5 times the payload; for example, 100 bytes
            // counts as 150.
            TrafficMonitor.getInstance().addSent(buf.length * 3 / 2);
        }
    }

    /**
     * Opens connection to specified URI.
     *
     * @param uri connection URI
     */
    protected final void open(String uri) {
        try {
            conn = new ConnectionWrapper();
            conn.open(uri);
        } catch (AppException err) {
            // A failed open still closes the partly opened wrapper before rethrowing.
            conn.close();
            throw err;
        }
    }

    /**
     * Returns parent account pointer used for connection.
     * 
     * @return account
     */
    public final Account getAccount() {
        return listener;
    }

    /**
     * Stops thread.
     */
    public final void execute() {
        // Clearing listener is the stop signal: the run loop exits on its next check, and any
        // error raised after that is not reported.
        running = false;
        listener = null;
    }
    
    /**
     * Determines if there's some data to receive.
     *
     * @return non-zero if there's data to receive
     */
    protected final int available() {
        return conn.available();
    }

    /** Processes activities within stream after connect. */
    protected abstract void connect() throws AppException;

    /**
     * Called when data comes in.
     */
    protected abstract void onDataAvailable();

    /**
     * Called periodically while connection is idle.
     */
    protected abstract void onIdle();

    /**
     * Enqueues specified outgoing commands so it can be processed by
     * inner thread.
     *
     * @param cmd command or command list
     */
    protected final void enqueue(Object cmd) {
        synchronized (cmdQueue) {
            cmdQueue.addElement(cmd);
        }
    }

    /**
     * Determines if there are some pending commands for sending.
     * @return <code>true</code> if there are outgoing commands
     */
    private boolean hasPendingCommands() {
        synchronized (cmdQueue) {
            return !cmdQueue.isEmpty();
        }
    }
    
    /**
     * Handles specified command.
     * @param cmd command
     */
    protected abstract void handleCommand(String cmd);
    
    /** Finalizes stream. */
    protected abstract void disconnect();

    /**
     * Runs thread. It connects to server, processes received data,
     * handles pending commands.
     */
    public final void run() {
        AppException err;
        Account account;

        err = null;
        // Setting 13 gives the idle interval in seconds, default 120 and at least 1. For example,
        // 120 becomes 120000 ms.
        idleInterval = Math.max(ByteCodec.parseInt(AccountSettings.getString(13), 120), 1) * 1000;

        try {
            // Process connect handshake
            connect();

            // Queued commands take priority over reading incoming data. The thread only sleeps and
            // checks idleness when both are empty.
            while ((listener != null) && conn.open) {
                if (hasPendingCommands()) {
                    String cmd;

                    // The queue holds Strings only. A non-String passed to enqueue would throw
                    // ClassCastException here and end the loop as error 100.
                    synchronized (cmdQueue) {
                        cmd = (String) cmdQueue.elementAt(0);
                        cmdQueue.removeElementAt(0);
                    }

                    handleCommand(cmd);
                } else if (0 < available()) {
                    onDataAvailable();
                } else {
                    try {
                        // The 200 ms sleep bounds polling cost. Idle callbacks therefore fire no
                        // more precisely than that.
                        Thread.sleep(200);
                    } catch (Exception e) {}

                    // Idle callbacks run only while setting 128 is on. lastIdleTime starts at 0, so
                    // the first idle pass fires immediately.
                    if (AccountSettings.getBoolean(128)) {
                        long curTime;

                        if ((curTime = System.currentTimeMillis()) > lastIdleTime + idleInterval) {
                            lastIdleTime = curTime;
                            onIdle();
                        }
                    }
                }
            }
        } catch (AppException error) {
            err = error;
        } catch (OutOfMemoryError e) {
            err = new AppException(100, 0, (byte) 0);
            e.printStackTrace();
        } catch (Exception e) {
            err = new AppException(100, 0, (byte) 0);
        }

        // Report error to account
        if (err != null && (account = listener) != null) {
            account.handleError(err);
        }

        // Close connection
        if (conn != null) {
            // execute() runs before disconnect so the account pointer is cleared. disconnect is
            // called only if the connection is still open.
            execute();
            if (conn.open) {
                disconnect();
            }
            conn.close();
            conn = null;
        }
    }
}
