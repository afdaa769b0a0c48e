package unnamed;

public abstract class Task {

    public int status = 0;

    public final void register() {
        final AppController controller = AppController.getInstance();
        final TaskList tl = controller.getTimers();
        status = 120;
        tl.items.addElement(this);
    }

    public abstract Account getPayload();

    public abstract void execute();
}
