package unnamed;

/**
 * A request of the ICQ account that IcqAccount.submit queues; the Dispatcher sends it once the
 * session is open and offers it the SNACs that come in until it completes or a minute passes.
 * The server answers with a SNAC of the same family and the request's id.
 */
public abstract class PendingRequest {
    protected IcqAccount account;
    protected SequencedMessage request;
    protected boolean complete;
    private long deadline;

    /** The request to send, built when the session is open; null sends nothing. */
    protected abstract SequencedMessage build();

    /** Takes the reply; the default request expects none. */
    protected boolean accept(DataMessage reply) {
        return false;
    }

    final void start(IcqAccount owner, SocketConnection connection) {
        account = owner;
        // After one minute from start, isCancelled turns true.
        deadline = System.currentTimeMillis() + 60000L;
        // build runs only here. answers() reads request, so it may only be called when build
        // returned one.
        request = build();
        if (request != null) connection.send(request);
    }

    public final boolean handle(Packet message) {
        // Only SNACs reach accept; other frames answer false.
        return message instanceof DataMessage && accept(((DataMessage) message).rewind());
    }

    /** Whether the SNAC is the server's answer to this request. */
    protected final boolean answers(DataMessage reply) {
        return reply.family == request.family && reply.requestId == request.requestId;
    }

    public final boolean isComplete() {
        return complete;
    }

    public final boolean isCancelled() {
        // Cancelled strictly after the deadline, not at it.
        return deadline < System.currentTimeMillis();
    }
}
