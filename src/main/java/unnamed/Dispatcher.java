package unnamed;

import java.util.Vector;

/**
 * The session of one ICQ connection: it dials the login server on the reader thread's first tick,
 * then sends the requests queued by IcqAccount.submit once the session is open and drops the
 * requests that are done.
 */
public final class Dispatcher {
    public final Vector pending = new Vector();
    final Vector queue = new Vector();
    public final IcqAccount defaultHandler;
    public final Account account;
    private final SocketConnection connection;
    private boolean dialled;

    public Dispatcher(IcqAccount account, SocketConnection connection) {
        this.account = account;
        this.defaultHandler = account;
        this.connection = connection;
    }

    public final void onError(AppException error) {
        account.handleError(error);
    }

    public final void tick() {
        // Dialling happens once, on the first tick, so it runs on the reader thread.
        if (!dialled) {
            dialled = true;
            connection.connect(loginServer());
            account.setConnectProgress(10);
        }
        // Going backwards keeps removals from skipping the next element.
        for (int i = pending.size() - 1; i >= 0; i--) {
            PendingRequest request = (PendingRequest) pending.elementAt(i);
            if (request.isComplete() || request.isCancelled()) pending.removeElementAt(i);
        }
        // Requests leave the queue in order, and only while the account is connected; until then
        // they wait.
        while (account.isConnected() && queue.size() > 0) {
            PendingRequest request = (PendingRequest) queue.elementAt(0);
            queue.removeElementAt(0);
            request.start(defaultHandler, connection);
            // A request that completes during start is not kept.
            if (!request.isComplete()) pending.addElement(request);
        }
    }

    /** The first host of setting 1 (a list), with the port of setting 2 unless it has its own. */
    static String loginServer() {
        // Newlines count as spaces. With setting 1 "h1\nh2" and setting 2 "p", the result is
        // "h1:p".
        String host = ByteCodec.split(AccountSettings.getString(1).replace('\n', ' ').trim(), ' ')[0];
        return host.indexOf(':') < 0 ? host + ':' + AccountSettings.getString(2) : host;
    }
}
