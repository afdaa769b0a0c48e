/*
 * Holds the vector that Task.register appends tasks to.
 */
package unnamed;

import java.util.Vector;

public final class TaskList {

    public Vector items = new Vector();
}
