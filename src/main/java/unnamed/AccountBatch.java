package unnamed;

import java.util.Vector;

/**
 * The accounts that AppController.applyToAll switches, and the mode it switches them to.
 */
final class AccountBatch {
    /**
     * The vector is kept as passed, not copied.
     */
    final Vector accounts;
    final int mode;

    AccountBatch(Vector items, int mode) {
        this.accounts = items;
        this.mode = mode;
    }
}
