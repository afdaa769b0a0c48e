/*
 * Base for timed jobs tied to an account; register sets ticksLeft to 120 and appends the task to
 * the controller's shared TaskList.
 */
package unnamed;

public abstract class Task {

    public int ticksLeft = 0;

    public final void register() {
        final AppController controller = AppController.getInstance();
        final TaskList timers = controller.getTimers();
        ticksLeft = 120;
        timers.items.addElement(this);
    }

    public abstract Account getAccount();

    public abstract void execute();
}
