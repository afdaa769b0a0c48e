package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Settings screen: the main menu picks a section, each section fills the shared form view, and the
 * OK command writes that section's form fields back to AccountSettings.
 */
public final class SettingsScreen implements CommandListener, ListListener {

  public SettingsScreen() {
	mainMenu = new OptionList();
	valueMenu = displayMenu = languageMenu = null;
	view = new ListScreen("V3", "u4", "o1", this);
	// labelIds and labels are parallel arrays: labelIds[k] is the stored value for a display
	// setting and labels[k] is its caption key, so both must keep the same length and order.
	labelIds = new int[] { 0, 2, 16, 8, 4, 7, 9, 12, 13 };
	labels = ByteCodec.split("n2|V2|U3|y|o2|13|w3|H0|K5", '|');
	// -1 means no display setting has been picked yet.
	menuSelection = -1;
	accountEditor = null;
  }

  /**
   * Each entry's third argument is the section number that onMenuSelected switches on, so entries
   * can be reordered freely but the numbers must stay matched to their cases.
   */
  public final void buildMainMenu() {
    mainMenu.clear();
    mainMenu.addLocalized("W3", null, 0);
    mainMenu.addLocalized("Z3", null, 1);
    // The section-2 entry is offered only when setting 83 equals 1.
    if(1 == AccountSettings.getInt(83))
        mainMenu.addLocalized("0", null, 2);
    mainMenu.addLocalized("X3", null, 3);
    // The entry for section 4 appears when buildLanguageMenu has a menu to open: two or more.
    if(Languages.getLanguages().length > 1)
        mainMenu.addLocalized("B1", null, 4);
    mainMenu.addLocalized("Y3", null, 5);
    mainMenu.addLocalized("_4", null, 6);
    mainMenu.addLocalized("m", null, 7);
    mainMenu.addLocalized("M0", null, 9);
    mainMenu.addLocalized("01", null, 11);
    mainMenu.addLocalized("u5", null, 8);
    mainMenu.addLocalized("s4", null, 12);
    mainMenu.owner = this;
    mainMenu.setSelected(currentSection);
  }

  /**
   * Adds "caption: value" to the display menu, with setting id i as the entry key. A stored value
   * not in labelIds shows as "<???>".
   */
  private void addSettingItem(String s, int i)
  {
    String s1;
    int j = AccountSettings.getInt(i);
    s1 = null;
	int k = 0;
	int l = labels.length;

	// The loop does not stop on a match, so a duplicate id in labelIds would show the label of the
	// last match.
	for(; k < l; ++k) {
      if(labelIds[k] == j) {
		s1 = (new StringBuffer().append(Resources.getString(s))).append(": ")
				.append(Resources.getString(labels[k])).toString();
	  }
    }

    if(s1 == null) {
        s1 = (new StringBuffer().append(Resources.getString(s))).append(": <???>").toString();
    }
    displayMenu.add(s1, null, i);
  }

  /**
   * The list is reused across rebuilds. menuSelection keeps the cursor on the entry last edited.
   */
  private void buildDisplayMenu()
  {
    if(displayMenu == null)
        displayMenu = new OptionList();
    displayMenu.clear();
    addSettingItem("h2", 77);
    addSettingItem("i2", 79);
    addSettingItem("j2", 80);
    addSettingItem("l2", 78);
    addSettingItem("k2", 82);
    // Setting 81 uses a different caption when feature 0 is present, but it is stored under the
    // same id.
    if(Device.isOptionOn((byte) 0))
        addSettingItem("camera", 81);
    else
        addSettingItem("m2", 81);
    displayMenu.setSelected(menuSelection);
    displayMenu.owner = this;
  }

  /**
   * Builds and opens the language list only when there are at least two languages. Otherwise
   * languageMenu stays null, and a later selection cannot match it.
   */
  private void buildLanguageMenu()
  {
    String languages[] = Languages.getLanguages();
    languageMenu = null;
    if(languages.length > 1)
    {
        languageMenu = new OptionList();
        languageMenu.owner = this;
        for(int i = 0; i < languages.length; i++)
            languageMenu.add(languages[i], null, i + 1);
	languageMenu.setSelected(AccountSettings.getInt(73));
        (new MenuView(languageMenu)).goBack();
    }
  }

  final void setItemText(String text, int labelId) {
    view.addCheckbox(labelId, text, AccountSettings.getBoolean(labelId));
  }

  /**
   * Adds a choice item for setting id. It always has option "J3", plus "z5" when flag is set, "C0"
   * when there is a level id, and "F0" when the backlight supports the feature. The choice index
   * stored is the position in this list, so the meaning of an index depends on which options were
   * added.
   */
  private void addToggleItem(int id, int levelId, int feature, String s, boolean flag)
  {
    String s1 = "J3";
    if(flag)
        s1 = (new StringBuffer().append(s1).append("|z5").toString());
    if(-1 != levelId)
        s1 = (new StringBuffer().append(s1).append("|C0").toString());
    Alerts backlight = Alerts.getInstance();
    if(backlight.canPlaySound(feature))
        s1 = (new StringBuffer().append(s1).append("|F0").toString());
    // With only "J3" present there is nothing to choose from, so the item is skipped.
    if(-1 != s1.indexOf('|'))
    {
        setItemOptions(s, s1, id);
        if(-1 != levelId && backlight.canPlaySound(feature))
        {
            // level slider, stored in tenths
            int level = AccountSettings.getInt(levelId) / 10;
            FormItem item = view.createItem(levelId, (byte) 4, Resources.getString("N5"), null);
            item.value = level;
            view.appendItem(item);
        }
    }
  }

  private void setItemOptions(String text, String choices, int selected) {
    view.addChoice(selected, text, choices, AccountSettings.getInt(selected));
  }

  private void setItemSelection(int id, String s, int maxSize, int constraints)
  {
    view.addTextField(id, s, AccountSettings.getString(id), maxSize, constraints);
  }

  private void setItemNumber(int id, String key, int width) {
    view.addTextField(id, key, String.valueOf(AccountSettings.getInt(id)), width, 2);
  }

  /**
   * Parses the field with i as the fallback value, then clamps it to [j, k]. Example: "80" with
   * bounds 0..50 stores 50.
   */
  private void adjustItemValue(int key, int i, int j, int k) {
    int l = ByteCodec.parseInt(view.getText(key), i);
    AccountSettings.setInt(key, Math.max(j, Math.min(l, k)));
  }

  final void toggleItemValue(int key) {
    AccountSettings.setBoolean(key, view.isChecked(key));
  }

  private void cycleItemValue(int key) {
    int l = view.getSelectedIndex(key);
    AccountSettings.setInt(key, l);
  }

  private void scaleItemValue(int key, int feature) {
    // Only a slider that addToggleItem added is read back; without one the stored level stays.
    if(!Alerts.getInstance().canPlaySound(feature))
        return;
    int i = view.getValue(key);
    AccountSettings.setInt(key, i * 10);
  }

  private void setItemChoice(int key, String label) {
    view.addTextField(key, label, ByteCodec.formatValue(AccountSettings.getInt(key)), 6, 0);
  }

  private void saveText(int key) {
    AccountSettings.setString(key, view.getText(key));
  }

  private void invertItemValue(int key) {
    AccountSettings.setInt(key, ByteCodec.parseValue(view.getText(key)));
  }

  /**
   * Close only closes the form. OK saves the fields of the section that is currently open and
   * then closes it. The ids read here must match those added for the same section in
   * onMenuSelected.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if(view.closeCommand == command)
        view.dismissResult();
    else if(command == view.okCommand)
    {
        switch(currentSection)
        {
        case 2: // '\002'
            cycleItemValue(76);
            saveText(8);
            saveText(9);
            saveText(11);
            saveText(12);
            saveText(10);
            break;
        case 1: // '\001'
            // Ids 128 and 138 are saved separately even though both were shown with caption "Y5".
            toggleItemValue(128);
            saveText(13);
            toggleItemValue(138);
            toggleItemValue(149);
            toggleItemValue(139);
            adjustItemValue(91, 1, 0, 50);
            adjustItemValue(107, 30, -1, 127);
            // The main menu is rebuilt because section 1 changes settings it depends on.
            buildMainMenu();
            AppController.getInstance().syncState();
            break;
        case 3: // '\003'
            // This must use the same condition that added choice 3, or getSelectedIndex would read
            // a field that does not exist. The choice index is taken to be an index into
            // localeCodes.
            if(Resources.localeCodes.length > 1)
            {
                int i = view.getSelectedIndex(3);
                {
                    String s = Resources.localeCodes[i];
                    AccountSettings.setString(3, s);
                }
            }
            toggleItemValue(129);
            toggleItemValue(164);
            toggleItemValue(174);
            toggleItemValue(178);
            toggleItemValue(136);
            toggleItemValue(130);
            toggleItemValue(157);
            toggleItemValue(147);
            toggleItemValue(171);
            toggleItemValue(177);
            cycleItemValue(65);
            toggleItemValue(135);
            toggleItemValue(137);
            toggleItemValue(142);
            toggleItemValue(172);
            toggleItemValue(169);
            toggleItemValue(160);
            toggleItemValue(133);
            toggleItemValue(153);
            toggleItemValue(173);
            toggleItemValue(162);
            cycleItemValue(95);
            cycleItemValue(105);
            // When the saved locale differs from the active one, flag 148 is set. Its effect is
            // left to code elsewhere.
            if(!Resources.getLocaleCode().equals(AccountSettings.getString(3)))
                AccountSettings.setBoolean(148, true);
            AppController.getInstance().syncState();
            AppController.getInstance().reloadAccounts();
            break;
        case 6: // '\006'
            cycleItemValue(75);
            cycleItemValue(88);
            cycleItemValue(68);
            scaleItemValue(69, 1);
            cycleItemValue(66);
            cycleItemValue(108);
            scaleItemValue(109, 5);
            scaleItemValue(67, 0);
            scaleItemValue(89, 2);
            cycleItemValue(84);
            toggleItemValue(176);
            toggleItemValue(170);
            toggleItemValue(151);
            toggleItemValue(168);
            break;
        case 7: // '\007'
            invertItemValue(70);
            invertItemValue(71);
            // The field shows the value divided by 1024, so saving shifts it back. Example: "64"
            // becomes 65536. An unparsable entry becomes 0.
            AccountSettings.setInt(72, (ByteCodec.parseInt(view.getText(72), 0)) << 10);
            saveText(6);
            break;
        case 8: // '\b'
            // The choice list runs from GMT-12 upward, so the index minus 12 gives the offset.
            // Example: index 15 gives +3.
            int j = view.getSelectedIndex(87) - 12;
            AccountSettings.setInt(87, j);
            // The result of this call is discarded.
            ByteCodec.toTimeFields(ByteCodec.currentTime(false));
            // Stores the hour correction relative to the chosen zone, wrapped into -12..11 by the
            // +24 and %24.
            AccountSettings.setInt(90, (view.getSelectedIndex(90) - j - 12 + 12 + 24) % 24 - 12);
            break;
        case 9: // '\t'
            saveText(24);
            saveText(26);
            saveText(25);
            saveText(29);
            toggleItemValue(158);
            toggleItemValue(159);
            break;
        case 11: // '\013'
            toggleItemValue(175);
            // Choices step by 5, so index 2 stores 10.
            AccountSettings.setInt(106, view.getSelectedIndex(106) * 5);
            break;
        }
        AccountSettings.saveSettings();
        view.dismissResult();
    }
  }

  /**
   * Handles selections from several lists: display entries open a value list, a value is saved
   * straight away, language entries pick a language, and anything else is taken as a main-menu
   * section.
   */
  public final void onOptionSelected(MenuView menuView, OptionList optionList, int i) {
    if(displayMenu == optionList)
    {
        menuSelection = i;
        if(valueMenu == null)
            valueMenu = new OptionList();
        valueMenu.clear();
        for(int k = 0; k < labels.length; k++)
            valueMenu.addLocalized(labels[k], null, labelIds[k]);

        // menuSelection holds the setting id, because display entries are keyed by id in
        // addSettingItem.
        valueMenu.setSelected(AccountSettings.getInt(menuSelection));
        valueMenu.owner = this;
        (new MenuView(valueMenu)).goBack();
        return;
    }
    if(valueMenu == optionList)
    {
        AccountSettings.setInt(menuSelection, i);
        AccountSettings.saveSettings();
        buildDisplayMenu();
        menuView.dismissResult();
        return;
    }
    if(languageMenu == optionList)
    {
        Languages.select(i);
        AccountSettings.saveSettings();
        menuView.dismissResult();
        languageMenu = null;
        return;
    }
    // Sections that only open another menu return before view.goBack, so the form is not shown for
    // them.
    view.clear();
    currentSection = i;
    switch(currentSection)
    {
    case 0: // '\0'
        if(accountEditor == null)
            accountEditor = new AccountEditor();
        accountEditor.reset();
        accountEditor.goBack();
        return;

    case 1: // '\001'
        view.addLabel("03", null);
        setItemText("Y5", 128);
        setItemSelection(13, "v5", 3, 2);
        view.addLabel("E1", null);
        setItemText("f4", 149);
        setItemText("Q4", 139);
        view.addLabel("j1", null);
        setItemText("Y5", 138);
        setItemNumber(91, "g4", 2);
        setItemNumber(107, "_3", 4);
        break;

    case 2: // '\002'
        setItemOptions("1", "2|3|4", 76);
        setItemSelection(8, "5", 32, 0);
        setItemSelection(9, "6", 5, 2);
        setItemSelection(11, "7", 32, 0);
        setItemSelection(12, "8", 32, 65536);
        setItemSelection(10, "_", 5, 2);
        break;

    case 3: // '\003'
        // Builds a "|"-joined list of locale names and preselects the saved locale. When nothing
        // matches, index 0 is used.
        if(Resources.localeCodes.length > 1)
        {
            String s = "";
            int l = 0;
            for(int i1 = 0; i1 < Resources.localeCodes.length; i1++)
            {
                boolean flag = Resources.localeCodes[i1].equals(AccountSettings.getString(3));
                s = (new StringBuffer().append(s).append("|").append(Resources.localeNames[i1]).toString());
                if(flag)
                    l = i1;
            }

            // Removes the leading "|" left by the loop.
            s = s.substring(1);
            view.addChoice(3, "63", s, l);
        }
        view.addLabel("z3", null);
        setItemText("a2", 129);
        setItemText("q5", 164);
        setItemText("w1", 174);
        setItemOptions("_5", "25|15|05", 65);
        view.addLabel("M1", null);
        setItemText("I5", 178);
        setItemText("W4", 136);
        setItemText("M2", 130);
        setItemText("Y4", 157);
        setItemText("w4", 147);
        setItemText("F1", 171);
        setItemText("V4", 177);
        view.addLabel("u1", null);
        setItemText("Y4", 135);
        setItemText("G5", 137);
        setItemText("C", 142);
        setItemText("p5", 172);
        setItemText("i1", 169);
        setItemText("D5", 160);
        view.addLabel("45", null);
        setItemText("n0", 162);
        view.addLabel("v3", null);
        setItemText("O1", 133);
        setItemText("32", 153);
        setItemText("02", 173);
        setItemOptions("u3", "B3|82|y5|n3", 95);
        setItemOptions("X2", "92|a3|U1", 105);
        view.addTextField(1000, "o3", (new StringBuffer().append("")).append(Versions.current.describe()).toString(), 10, 131072);
        break;

    case 4: // '\004'
        buildLanguageMenu();
        return;

    case 5: // '\005'
        buildDisplayMenu();
        (new MenuView(displayMenu)).goBack();
        return;

    case 6: // '\006'
        setItemOptions("L5", "J3|Y5|U5", 75);
        addToggleItem(66, 67, 0, "t3", false);
        addToggleItem(68, 69, 1, "Q3", false);
        addToggleItem(108, 109, 5, "62", false);
        addToggleItem(88, 89, 2, "A5", true);
        setItemOptions("74", "J3|b4|c4", 84);
        setItemText("a1", 176);
        setItemText("84", 170);
        setItemText("q1", 151);
        setItemText("T4", 168);
        break;

    case 7: // '\007'
        setItemChoice(70, "Q1");
        setItemChoice(71, "P1");
        view.addTextField(72, "54", String.valueOf(AccountSettings.getInt(72) / 1024), 4, 2);
        setItemSelection(6, "T1", 4, 0);
        break;

    case 8: // '\b'
        String s1 = "";
        int j = 0;
        int zone = AccountSettings.getInt(87);
        // Offsets run from -12 to +13, which is 26 entries. The index is offset + 12.
        for(int offset = -12; offset <= 13; offset++)
        {
            s1 = (new StringBuffer().append(s1).append("|GMT").append(offset < 0 ? "" : "+").append(offset).append(":00").toString());
            if(zone == offset)
                j = offset - -12;
        }

        s1 = s1.substring(1);
        view.addChoice(87, "u5", s1, j);
        s1 = "";
        j = 0;
        int time[] = ByteCodec.toTimeFields(ByteCodec.currentTime(false));
        int minute = time[1];
        int hour = time[2];
        // The 24 hour entries start so that the entry at index j = hour - start lines up with the
        // current clock. Case 8 of commandAction reverses this.
        int start = hour - AccountSettings.getInt(90) - AccountSettings.getInt(87) - 12;
        for(int h = start; h < start + 24; h++)
        {
            s1 = (new StringBuffer().append(s1).append("|").append((h + 24) % 24).append(minute >= 10 ? ":" : ":0").append(minute).toString());
            if(hour == h)
                j = h - start;
        }

        s1 = s1.substring(1);
        view.addChoice(90, "h3", s1, j);
        break;

    case 9: // '\t'
        setItemText("P3", 158);
        setItemText("R0", 159);
        setItemSelection(24, "N0", 256, 0);
        setItemSelection(26, "P0", 256, 0);
        setItemSelection(25, "O0", 256, 0);
        setItemSelection(29, "Q0", 512, 0);
        break;

    case 11: // '\013'
        setItemText("71", 175);
        // Index = stored value / 5. The labels' trailing spaces are part of the choice text.
        view.addChoice(106, "81", "04|5 |10 |15 ", AccountSettings.getInt(106) / 5);
        break;

    case 12: // '\f'
        // Returns without opening the form.
        AccountSettings.resetSettings();
        return;

    case 10: // '\n'
        break;
    }
    view.goBack();
  }

  public OptionList mainMenu;
  private OptionList languageMenu;
  private OptionList displayMenu;
  private OptionList valueMenu;
  ListScreen view;
  private int currentSection;
  private final String labels[];
  private final int labelIds[];
  private int menuSelection;
  AccountEditor accountEditor;
}
