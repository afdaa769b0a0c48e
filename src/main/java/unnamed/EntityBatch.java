package unnamed;

import java.util.Vector;

/**
 * The accounts that AppController.applyToAll switches, and the mode it switches them to.
 */
final class EntityBatch {
    final Vector items;
    final int mode;

    EntityBatch(Vector items, int mode) {
        this.items = items;
        this.mode = mode;
    }
}
