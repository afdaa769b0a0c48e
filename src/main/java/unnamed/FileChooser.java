package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File chooser of "send file or photo" (Contact command 1005): a menu of the phone's files
 * (JSR-75, file:///). A folder opens as the next menu; a file goes to task to be uploaded.
 */
public final class FileChooser implements ListListener {

    public SnapshotTask task;
    /**
     * The listing starts at the file system root.
     */
    private String path = "file:///";
    private Vector names = new Vector();

    /** Shows the folder path. */
    public final void execute() {
        OptionList list = new OptionList();
        list.owner = this;
        // Option ids are indexes into names, so the list restarts at 0 for each listing.
        this.names.removeAllElements();
        try {
            FileConnection folder = (FileConnection) Connector.open(this.path, Connector.READ);
            try {
                for (Enumeration e = folder.list(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    list.add(name, null, this.names.size());
                    this.names.addElement(name);
                }
            } finally {
                folder.close();
            }
        } catch (Exception e) {
            AppException.report(new AppException(194, 0));
            return;
        }
        list.addBack();
        new MenuView(list).goBack();
    }

    public final void onOptionSelected(MenuView view, OptionList list, int id) {
        String name = (String) this.names.elementAt(id);
        // Each folder gets its own chooser sharing the task, and this one keeps its path.
        FileChooser next = new FileChooser();
        next.task = this.task;
        next.path = this.path + name;
        // JSR-75 lists folders with a trailing '/'.
        if (name.endsWith("/")) {
            next.execute();
            return;
        }
        try {
            FileConnection file = (FileConnection) Connector.open(next.path, Connector.READ);
            this.task.send(name, (int) file.fileSize(), file.openInputStream());
        } catch (Exception e) {
            AppException.report(new AppException(194, 0));
        }
    }
}
