package unnamed;

/**
 * Setting 139: the connection's reader thread runs at the given priority, so that on slow phones
 * it leaves the screen its time.
 */
public final class ThreadPriority {
    private final int priority;

    public ThreadPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Sets the priority of the calling thread, so it must run on the reader thread itself.
     */
    public final void execute() {
        Thread.currentThread().setPriority(priority);
    }
}
