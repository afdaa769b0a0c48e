/*
 * Drives MenuView over an OptionList whose owner is a recording ListListener, checking that keys
 * pass the chosen entry's id to onOptionSelected. The menu helper sets the owner, builds the view
 * and calls refresh before any key is sent. Below stands in for the screen a menu returns to
 * through its result field. Its dismiss counts how often it is brought back, so a test can see
 * that a failing handler or the right soft key returns to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menus: MenuView hands the chosen entry id to the OptionList's owner. */
public class ToolkitMenuTest {
    private static final int FIRE = 1048589, DOWN = 1048588, LEFT_SOFT = 1048576, RIGHT_SOFT = 1048577;

    /** Records the last choice; id 99 throws, as a failing handler would. */
    static final class Owner implements ListListener {
        /**
         * The last view and id passed in; id stays -1 until a call arrives with an id other than
         * 99.
         */
        MenuView view;
        int id = -1;

        public void onOptionSelected(MenuView view, OptionList list, int id) {
            if (99 == id) {
                throw new IllegalStateException();
            }
            this.view = view;
            this.id = id;
        }
    }

    /** A screen that only notes that it was shown again. */
    static final class Below extends ScreenHolder {
        /**
         * How many times dismiss was called.
         */
        int shown;

        public void dismiss() {
            shown++;
        }

        public void show() {
        }
    }

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static MenuView menu(Owner owner, OptionList list) {
        // The owner is set before the view is built and refresh runs last, so the view sees the
        // full list and its owner before any key arrives.
        list.owner = owner;
        MenuView view = new MenuView(list);
        view.refresh();
        return view;
    }

    @Test
    public void fireAndLeftSoftKeyPassTheEntryIdNotThePosition() {
        OptionList list = new OptionList();
        list.addLocalized("a", null, 5);
        list.addLocalized("b", null, 7);
        // setSelected takes an entry id, not a position; the view then reports id 7 for the second
        // entry.
        list.setSelected(7);
        Owner owner = new Owner();
        MenuView view = menu(owner, list);
        assertEquals(7, view.getSelection());
        view.onKey(0, FIRE, 1);
        assertEquals(7, owner.id);
        assertSame(view, owner.view);

        // Up from the second entry gives position 0 in list.selected, and the left soft key then
        // hands that entry's id, 5, to the owner.
        view.onKey(0, 1048587, 1); // up
        assertEquals(0, list.selected);
        view.onKey(LEFT_SOFT, 0, 1);
        assertEquals(5, owner.id);
    }

    @Test
    public void separatorAndUnknownIdsNeverReachTheOwner() {
        OptionList list = new OptionList();
        // addBack adds the only entry; neither FIRE on it nor select with id 12345, which no entry
        // has, changes owner.id from -1.
        list.addBack();
        Owner owner = new Owner();
        MenuView view = menu(owner, list);
        view.onKey(0, FIRE, 1);
        assertEquals(-1, owner.id);
        list.select(view, 12345);
        assertEquals(-1, owner.id);
    }

    @Test
    public void failingHandlerClosesTheMenuToItsResult() {
        OptionList list = new OptionList();
        list.addLocalized("x", null, 99);
        Owner owner = new Owner();
        MenuView view = menu(owner, list);
        Below below = new Below();
        // The owner throws for id 99, so the view is expected to show its result once and then
        // clear the result field.
        view.result = below;
        view.onKey(0, FIRE, 1);
        assertEquals(1, below.shown);
        assertNull(view.result);
    }

    @Test
    public void rightSoftKeyGoesBackAndSelectionSurvivesARefresh() {
        OptionList list = new OptionList();
        for (int i = 0; i < 4; i++) {
            list.addLocalized("e" + i, null, 10 + i);
        }
        MenuView view = menu(new Owner(), list);
        // Two DOWN steps from id 10 reach id 12.
        view.onKey(0, DOWN, 1);
        view.onKey(0, DOWN, 2); // a repeat moves too
        assertEquals(12, view.getSelection());
        list.addLocalized("late", null, 20); // the list grows while shown
        // Refreshing after a fifth entry is added keeps the selection on id 12, not on some
        // position.
        view.refresh();
        assertEquals(12, view.getSelection());

        Below below = new Below();
        view.result = below;
        // The right soft key goes back to the result screen, which dismiss counts once.
        view.onKey(RIGHT_SOFT, 0, 1);
        assertEquals(1, below.shown);
    }
}
