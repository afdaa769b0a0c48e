/*
 * Checks how ListScreen settings forms react to keys and report their rows. Sliders and choices
 * step in place, labels are skipped, checkboxes toggle, and text fields open a TextBox editor.
 * Soft keys deliver okCommand or closeCommand to the CommandListener. The nested Listener records
 * both commands and entryChanged ids, so a test can count the reports and check their order. Keys
 * go through the key helper, which sends a type 1 event and then a type 3 event for a game action.
 * Two tests reach below ListScreen: one paints a form into an Image and compares pixels, and the
 * other scrolls an anonymous BaseForm.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings forms: ListScreen rows (slots) step, toggle and report as the settings expect. */
public class ToolkitFormTest {
    /**
     * Game actions, passed as the second argument of onKey while the key code argument stays 0.
     */
    private static final int RIGHT = 1048585, LEFT = 1048586, DOWN = 1048588, FIRE = 1048589;

    /**
     * Implements both listener interfaces, so one object can serve as a form's command listener
     * and also be assigned to its changeListener.
     */
    static final class Listener implements CommandListener, EntryListener {
        final Vector commands = new Vector();
        /**
         * Ids passed to entryChanged, boxed as Integer, in the order the form reported them.
         */
        final Vector changed = new Vector();

        public void commandAction(Command c, Displayable d) {
            commands.addElement(c);
        }

        public void entryChanged(ListScreen screen, int id) {
            changed.addElement(new Integer(id));
        }
    }

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /**
     * Sends the action as a type 1 event followed by a type 3 event, both with key code 0, so each
     * call acts as one full key stroke.
     */
    private static void key(ListScreen form, int action) {
        form.onKey(0, action, 1);
        form.onKey(0, action, 3);
    }

    @Test
    public void sliderAndChoiceStepInPlace() {
        Listener l = new Listener();
        ListScreen form = new ListScreen("t", "u4", "o1", l);
        form.changeListener = l;
        FormItem slider = form.createItem(67, (byte) 4, "N5", null);
        // The value is set before appendItem, so the slider starts at 9.
        slider.value = 9;
        form.appendItem(slider);
        form.addChoice(66, "t3", "J3|C0|F0", 5); // 5 wraps to 2
        // With three '|'-separated options, a start index of 5 gives 5 mod 3 = 2.
        assertEquals(2, form.getSelectedIndex(66));

        // From 9, the first RIGHT reaches 10 and the second is held at 10 but still reported; with
        // the LEFT back to 9 that makes three change reports.
        key(form, RIGHT);
        key(form, RIGHT); // clamped at 10, still reported
        assertEquals(10, form.getValue(67));
        key(form, LEFT);
        assertEquals(9, form.getValue(67));
        assertEquals(3, l.changed.size());

        // DOWN moves to the choice row; RIGHT from index 2 wraps to 0 and LEFT from 0 wraps back
        // to 2, each reported with id 66.
        key(form, DOWN);
        key(form, RIGHT);
        assertEquals(0, form.getSelectedIndex(66));
        key(form, LEFT);
        assertEquals(2, form.getSelectedIndex(66));
        assertEquals(new Integer(66), l.changed.lastElement());
    }

    @Test
    public void labelsAreSkippedCheckboxesToggleAndMissingIdsGiveDefaults() {
        ListScreen form = new ListScreen("t", "u4", "o1", null);
        // The label occupies index 0 and cannot be selected, so one DOWN lands on the checkbox at
        // index 1, and FIRE toggles it on.
        form.addLabel("z3", "text");
        form.addCheckbox(130, "M2", false);
        form.addTextField(1000, "o3", "1.3.85", 10, 131072);
        assertFalse(form.isSelectable(0));
        key(form, DOWN);
        assertEquals(1, form.getSelectedIndex());
        key(form, FIRE);
        assertTrue(form.isChecked(130));

        // Lookups by an id that no row has return defaults: null text, value 0 and unchecked.
        assertNull(form.getText(99));
        assertEquals(0, form.getValue(99));
        assertFalse(form.isChecked(99));
        assertEquals("1.3.85", form.getText(1000));
    }

    @Test
    public void softKeysSendAcceptAndCloseCommands() {
        Listener l = new Listener();
        ListScreen form = new ListScreen("t", "u4", "o1", l);
        form.addCheckbox(1, "x", true);
        // Raw key codes with action 0: the first yields okCommand and the other two yield
        // closeCommand, recorded in that order.
        form.onKey(1048576, 0, 1);
        form.onKey(1048577, 0, 1);
        form.onKey(1048579, 0, 1);
        assertSame(form.okCommand, l.commands.elementAt(0));
        assertSame(form.closeCommand, l.commands.elementAt(1));
        assertSame(form.closeCommand, l.commands.elementAt(2));
    }

    @Test
    public void infoRowIsAddedOnceAndThenReplaced() {
        ListScreen form = new ListScreen("S3", "O3", "r1", null);
        form.addTextField(0, "I3", "nick", 32, 0);
        // Two calls with the same key "72" leave one text row plus one info row, so the second
        // call replaces the first info row instead of adding another.
        form.setInfo("72", "first");
        form.setInfo("72", "second");
        assertEquals(2, form.getItemCount());
    }

    @Test
    public void textFieldOpensTheEditorAndOkStoresTheText() {
        ListScreen form = new ListScreen("t", "u4", "o1", null);
        form.addTextField(9, "g4", "10", 3, 2);
        // The form is shown first, so the editor that FIRE opens replaces it as the current screen
        // and the form comes back after OK.
        Device.show(form);
        key(form, FIRE);
        Object editor = Device.getCurrent();
        assertTrue(editor instanceof TextBox);
        TextBox box = (TextBox) editor;
        box.setAllText("42");
        // OK goes to the form's own commandAction, using the editor's okCommand read by reflection
        // through okOf.
        form.commandAction(okOf(box), null);
        assertEquals("42", form.getText(9));
        assertSame(form, Device.getCurrent());
    }

    @Test
    public void aPasswordFieldWithAnotherConstraintIsStillShownAsStars() {
        int[][] shown = new int[2][];
        for (int i = 0; i < 2; i++) {
            ListScreen form = new ListScreen("t", "u4", "o1", null);
            // 65536 is the MIDP TextField.PASSWORD flag; loop index 1 also adds 2, NUMERIC, and
            // both renders must match pixel for pixel.
            form.addTextField(2, "14", "1234", 32, 65536 | 2 * i);
            // Paints the whole form into an off-screen image the size of the canvas, then reads
            // every pixel as an ARGB int for the comparison.
            Image img = Image.createImage(ScreenCanvas.getWidth(), ScreenCanvas.getHeight());
            Painter p = new Painter();
            p.setGraphics(img.getGraphics());
            CanvasScreen.paintScreen(p, form);
            shown[i] = new int[img.getWidth() * img.getHeight()];
            img.getRGB(shown[i], 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        }
        assertArrayEquals(shown[0], shown[1]);
    }

    @Test
    public void anItemAsTallAsTheViewOrTallerBecomesTheTopWhenSelected() {
        // The item height lives in an array so the test can change it after the anonymous BaseForm
        // is built.
        final int[] h = {1};
        BaseForm form = new BaseForm("t") {
            protected int getItemCount() {
                return 5000;
            }

            protected int getItemHeight(int index) {
                return h[0];
            }

            protected void drawItem(Painter p, int index, int top, int right, int bottom) {
            }
        };
        h[0] = form.countVisibleItems(); // items 1 px high: the view's height
        // With each of the 5000 items as tall as the view, selecting index 1 must scroll so that
        // this item becomes the top.
        form.setSelectedIndex(1);
        assertEquals(1, form.topIndex);
        // When an item is one pixel taller than the view, the selected item 2 must still become
        // the top item.
        h[0]++;
        form.setSelectedIndex(2);
        assertEquals(2, form.topIndex);
    }

    /** The editor's OK command, found among the commands it accepts. */
    static Command okOf(TextBox box) {
        try {
            // Reads the private okCommand field by reflection and wraps any failure in a
            // RuntimeException, so callers need no throws clause.
            java.lang.reflect.Field f = TextBox.class.getDeclaredField("okCommand");
            f.setAccessible(true);
            return (Command) f.get(box);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
