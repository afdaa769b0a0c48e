/*
 * Tests TextBox, the editor that holds more text than its device text box can. setAllText spreads
 * text over pages of textBox.getMaxSize characters and shows only the first page, while getAllText
 * joins the pages back. The tests also cover inserting a picked smiley into a full page, and
 * saving a text as a template and picking it again. They also check that a page that grows when
 * transliterated is cut to fit, and that slot 95 decides whether getTransliteratedText
 * transliterates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The message editor: text longer than the device box is kept in pages. */
public class ToolkitTextBoxTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /**
     * Builds n characters cycling from a to z, so the expected text is known without storing it.
     */
    private static String text(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append((char) ('a' + i % 26));
        }
        return sb.toString();
    }

    @Test
    public void longTextIsSplitIntoPagesAndJoinedBack() {
        TextBox box = new TextBox("s3", 10000);
        int page = box.textBox.getMaxSize();
        // Two full pages plus 17 characters make three pages, and only the first one appears in
        // the device box.
        String all = text(2 * page + 17);
        box.setAllText(all);
        assertEquals(all.substring(0, page), box.textBox.getString());
        assertEquals(all, box.getAllText());
        // Text of 20000 characters is cut to the 10000 limit given to the constructor, and null
        // reads back as an empty string.
        box.setAllText(text(20000));
        assertEquals(10000, box.getAllText().length());
        box.setAllText(null);
        assertEquals("", box.getAllText());
    }

    @Test
    public void insertIntoAFullBoxSpillsOverIntoANewPage() {
        TextBox box = new TextBox("s3", 10000);
        int page = box.textBox.getMaxSize();
        String full = text(page);
        box.setAllText(full);
        GridPicker picker = new GridPicker(IconStrip.messages, new String[] {":-)"}, new String[] {":-)"});
        // The box is set as the picker's listener, so choosing a smiley inserts it into the box at
        // the caret.
        picker.pickerListener = box;
        picker.onKey(0, 1048589, 1); // choose the only smiley; the caret is at 0
        String sep = TextBox.getSeparator();
        // With the caret at 0, the smiley goes before the full page with a separator on each side,
        // and the overflow moves into a new page so the device box stays within its maximum.
        assertEquals(sep + ":-)" + sep + full, box.getAllText());
        assertTrue(box.textBox.getString().length() <= page);
    }

    @Test
    public void theEditorsTextKeptAsATemplateIsInsertedWhenPicked() throws Exception {
        TextBox box = new TextBox("s3", "z4");
        box.setAllText("see you");
        // The pick command is found by field name through ChatSessionTest.command; the picker's
        // private add command then stores the box's current text as a template.
        box.commandAction(ChatSessionTest.command(box, "pickCommand"), null);
        java.lang.reflect.Field add = TextPicker.class.getDeclaredField("add");
        add.setAccessible(true);
        box.commandAction((javax.microedition.lcdui.Command) add.get(TextPicker.getInstance()), null);
        box.setAllText("");
        box.commandAction(ChatSessionTest.command(box, "pickCommand"), null);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Device.getCurrent();
        // The saved template is expected in the list's last row, and SELECT_COMMAND inserts it
        // into the emptied box.
        list.setSelectedIndex(list.size() - 1, true);
        box.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, null);
        assertEquals("see you", box.getAllText());
    }

    @Test
    public void aFullPageThatGrowsWhenTransliteratedIsCutToTheBox() throws Exception {
        TextBox box = new TextBox("s3", 10000);
        int page = box.textBox.getMaxSize();
        // Replacing every 'a' with a Cyrillic letter makes the page longer once transliterated, so
        // the device box keeps only the first page-length of the result.
        String full = text(page).replace('a', '\u0436');
        box.setAllText(full);
        box.commandAction(ChatSessionTest.command(box, "detransliterateCommand"), null);
        assertEquals(StringUtil.transliterate(full).substring(0, page), box.textBox.getString());
    }

    @Test
    public void transliterationFollowsSlot95() {
        TextBox box = new TextBox("s3", 100);
        box.setAllText("\u043f\u0440\u0438\u0432\u0435\u0442");
        // Slot 95 set to 0 returns the text unchanged, and set to 1 returns
        // StringUtil.transliterate of it; it is put back to 0 for later tests.
        AccountSettings.setInt(95, 0);
        assertEquals("\u043f\u0440\u0438\u0432\u0435\u0442", box.getTransliteratedText());
        AccountSettings.setInt(95, 1);
        assertEquals(StringUtil.transliterate("\u043f\u0440\u0438\u0432\u0435\u0442"), box.getTransliteratedText());
        AccountSettings.setInt(95, 0);
    }
}
