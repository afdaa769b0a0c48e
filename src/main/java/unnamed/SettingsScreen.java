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
	actionMenu = keyMenu = languageMenu = null;
	view = new ListScreen("V3", "u4", "o1", this);
	// actionIds and actionLabels are parallel arrays: actionIds[k] is the value a key slot stores
	// and actionLabels[k] is its caption key, so both must keep the same length and order.
	actionIds = new int[] { 0, 2, 16, 8, 4, 7, 9, 12, 13 };
	actionLabels = ByteCodec.split("n2|V2|U3|y|o2|13|w3|H0|K5", '|');
	// -1 means no key has been picked yet.
	selectedKey = -1;
	accountEditor = null;
  }

  /**
   * Each entry's third argument is the section number that onOptionSelected switches on, so entries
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
   * Adds "key: action" to the key menu, with the key's slot as the entry id. A stored action not
   * in actionIds shows as "<???>".
   */
  private void addKeyItem(String captionKey, int slot)
  {
    String label;
    int action = AccountSettings.getInt(slot);
    label = null;
	int k = 0;
	int count = actionLabels.length;

	// The loop does not stop on a match, so a duplicate id in actionIds would show the label of
	// the last match.
	for(; k < count; ++k) {
      if(actionIds[k] == action) {
		label = (new StringBuffer().append(Resources.getString(captionKey))).append(": ")
				.append(Resources.getString(actionLabels[k])).toString();
	  }
    }

    if(label == null) {
        label = (new StringBuffer().append(Resources.getString(captionKey))).append(": <???>").toString();
    }
    keyMenu.add(label, null, slot);
  }

  /**
   * The list is reused across rebuilds. selectedKey keeps the cursor on the entry last edited.
   */
  private void buildKeyMenu()
  {
    if(keyMenu == null)
        keyMenu = new OptionList();
    keyMenu.clear();
    addKeyItem("h2", 77);
    addKeyItem("i2", 79);
    addKeyItem("j2", 80);
    addKeyItem("l2", 78);
    addKeyItem("k2", 82);
    // Setting 81 uses a different caption when feature 0 is present, but it is stored under the
    // same id.
    if(Device.isOptionOn((byte) 0))
        addKeyItem("camera", 81);
    else
        addKeyItem("m2", 81);
    keyMenu.setSelected(selectedKey);
    keyMenu.owner = this;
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

  final void addCheckbox(String text, int slot) {
    view.addCheckbox(slot, text, AccountSettings.getBoolean(slot));
  }

  /**
   * Adds a choice item for alert slot id. It always has option "J3", plus "z5" when withNotice is
   * set, "C0" when there is a level id, and "F0" when sound can be played. The choice index
   * stored is the position in this list, so the meaning of an index depends on which options were
   * added.
   */
  private void addAlertItem(int id, int levelId, int feature, String captionKey, boolean withNotice)
  {
    String choices = "J3";
    if(withNotice)
        choices = (new StringBuffer().append(choices).append("|z5").toString());
    if(-1 != levelId)
        choices = (new StringBuffer().append(choices).append("|C0").toString());
    Alerts alerts = Alerts.getInstance();
    if(alerts.canPlaySound(feature))
        choices = (new StringBuffer().append(choices).append("|F0").toString());
    // With only "J3" present there is nothing to choose from, so the item is skipped.
    if(-1 != choices.indexOf('|'))
    {
        addChoice(captionKey, choices, id);
        if(-1 != levelId && alerts.canPlaySound(feature))
        {
            // level slider, stored in tenths
            int level = AccountSettings.getInt(levelId) / 10;
            FormItem item = view.createItem(levelId, (byte) 4, Resources.getString("N5"), null);
            item.value = level;
            view.appendItem(item);
        }
    }
  }

  private void addChoice(String text, String choices, int slot) {
    view.addChoice(slot, text, choices, AccountSettings.getInt(slot));
  }

  private void addTextField(int id, String key, int maxSize, int constraints)
  {
    view.addTextField(id, key, AccountSettings.getString(id), maxSize, constraints);
  }

  private void addNumberField(int id, String key, int width) {
    view.addTextField(id, key, String.valueOf(AccountSettings.getInt(id)), width, 2);
  }

  /**
   * Parses the field with fallback as the fallback value, then clamps it to [min, max]. Example:
   * "80" with bounds 0..50 stores 50.
   */
  private void saveNumber(int key, int fallback, int min, int max) {
    int value = ByteCodec.parseInt(view.getText(key), fallback);
    AccountSettings.setInt(key, Math.max(min, Math.min(value, max)));
  }

  final void saveCheckbox(int key) {
    AccountSettings.setBoolean(key, view.isChecked(key));
  }

  private void saveChoice(int key) {
    int index = view.getSelectedIndex(key);
    AccountSettings.setInt(key, index);
  }

  private void saveLevel(int key, int feature) {
    // Only a slider that addAlertItem added is read back; without one the stored level stays.
    if(!Alerts.getInstance().canPlaySound(feature))
        return;
    int level = view.getValue(key);
    AccountSettings.setInt(key, level * 10);
  }

  private void addAmountField(int key, String label) {
    view.addTextField(key, label, ByteCodec.formatValue(AccountSettings.getInt(key)), 6, 0);
  }

  private void saveText(int key) {
    AccountSettings.setString(key, view.getText(key));
  }

  private void saveAmount(int key) {
    AccountSettings.setInt(key, ByteCodec.parseValue(view.getText(key)));
  }

  /**
   * Close only closes the form. OK saves the fields of the section that is currently open and
   * then closes it. The ids read here must match those added for the same section in
   * onOptionSelected.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if(view.closeCommand == command)
        view.dismissResult();
    else if(command == view.okCommand)
    {
        switch(currentSection)
        {
        case 2:
            saveChoice(76);
            saveText(8);
            saveText(9);
            saveText(11);
            saveText(12);
            saveText(10);
            break;
        case 1:
            // Ids 128 and 138 are saved separately even though both were shown with caption "Y5".
            saveCheckbox(128);
            saveText(13);
            saveCheckbox(138);
            saveCheckbox(149);
            saveCheckbox(139);
            saveNumber(91, 1, 0, 50);
            saveNumber(107, 30, -1, 127);
            // The main menu is rebuilt because section 1 changes settings it depends on.
            buildMainMenu();
            AppController.getInstance().syncState();
            break;
        case 3:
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
            saveCheckbox(129);
            saveCheckbox(164);
            saveCheckbox(174);
            saveCheckbox(178);
            saveCheckbox(136);
            saveCheckbox(130);
            saveCheckbox(157);
            saveCheckbox(147);
            saveCheckbox(171);
            saveCheckbox(177);
            saveChoice(65);
            saveCheckbox(135);
            saveCheckbox(137);
            saveCheckbox(142);
            saveCheckbox(172);
            saveCheckbox(169);
            saveCheckbox(160);
            saveCheckbox(133);
            saveCheckbox(153);
            saveCheckbox(173);
            saveCheckbox(162);
            saveChoice(95);
            saveChoice(105);
            // When the saved locale differs from the active one, flag 148 is set. Its effect is
            // left to code elsewhere.
            if(!Resources.getLocaleCode().equals(AccountSettings.getString(3)))
                AccountSettings.setBoolean(148, true);
            AppController.getInstance().syncState();
            AppController.getInstance().reloadAccounts();
            break;
        case 6:
            saveChoice(75);
            saveChoice(88);
            saveChoice(68);
            saveLevel(69, 1);
            saveChoice(66);
            saveChoice(108);
            saveLevel(109, 5);
            saveLevel(67, 0);
            saveLevel(89, 2);
            saveChoice(84);
            saveCheckbox(176);
            saveCheckbox(170);
            saveCheckbox(151);
            saveCheckbox(168);
            break;
        case 7:
            saveAmount(70);
            saveAmount(71);
            // The field shows the value divided by 1024, so saving shifts it back. Example: "64"
            // becomes 65536. An unparsable entry becomes 0.
            AccountSettings.setInt(72, (ByteCodec.parseInt(view.getText(72), 0)) << 10);
            saveText(6);
            break;
        case 8:
            // The choice list runs from GMT-12 upward, so the index minus 12 gives the offset.
            // Example: index 15 gives +3.
            int zone = view.getSelectedIndex(87) - 12;
            AccountSettings.setInt(87, zone);
            // The result of this call is discarded.
            ByteCodec.toTimeFields(ByteCodec.currentTime(false));
            // Stores the hour correction relative to the chosen zone, wrapped into -12..11 by the
            // +24 and %24.
            AccountSettings.setInt(90, (view.getSelectedIndex(90) - zone - 12 + 12 + 24) % 24 - 12);
            break;
        case 9:
            saveText(24);
            saveText(26);
            saveText(25);
            saveText(29);
            saveCheckbox(158);
            saveCheckbox(159);
            break;
        case 11:
            saveCheckbox(175);
            // Choices step by 5, so index 2 stores 10.
            AccountSettings.setInt(106, view.getSelectedIndex(106) * 5);
            break;
        }
        AccountSettings.saveSettings();
        view.dismissResult();
    }
  }

  /**
   * Handles selections from several lists: key entries open the action list, an action is saved
   * straight away, language entries pick a language, and anything else is taken as a main-menu
   * section.
   */
  public final void onOptionSelected(MenuView menuView, OptionList optionList, int id) {
    if(keyMenu == optionList)
    {
        selectedKey = id;
        if(actionMenu == null)
            actionMenu = new OptionList();
        actionMenu.clear();
        for(int k = 0; k < actionLabels.length; k++)
            actionMenu.addLocalized(actionLabels[k], null, actionIds[k]);

        // selectedKey holds the key's slot, because key entries are keyed by slot in
        // addKeyItem.
        actionMenu.setSelected(AccountSettings.getInt(selectedKey));
        actionMenu.owner = this;
        (new MenuView(actionMenu)).goBack();
        return;
    }
    if(actionMenu == optionList)
    {
        AccountSettings.setInt(selectedKey, id);
        AccountSettings.saveSettings();
        buildKeyMenu();
        menuView.dismissResult();
        return;
    }
    if(languageMenu == optionList)
    {
        Languages.select(id);
        AccountSettings.saveSettings();
        menuView.dismissResult();
        languageMenu = null;
        return;
    }
    // Sections that only open another menu return before view.goBack, so the form is not shown for
    // them.
    view.clear();
    currentSection = id;
    switch(currentSection)
    {
    case 0:
        if(accountEditor == null)
            accountEditor = new AccountEditor();
        accountEditor.reset();
        accountEditor.goBack();
        return;

    case 1:
        view.addLabel("03", null);
        addCheckbox("Y5", 128);
        addTextField(13, "v5", 3, 2);
        view.addLabel("E1", null);
        addCheckbox("f4", 149);
        addCheckbox("Q4", 139);
        view.addLabel("j1", null);
        addCheckbox("Y5", 138);
        addNumberField(91, "g4", 2);
        addNumberField(107, "_3", 4);
        break;

    case 2:
        addChoice("1", "2|3|4", 76);
        addTextField(8, "5", 32, 0);
        addTextField(9, "6", 5, 2);
        addTextField(11, "7", 32, 0);
        addTextField(12, "8", 32, 65536);
        addTextField(10, "_", 5, 2);
        break;

    case 3:
        // Builds a "|"-joined list of locale names and preselects the saved locale. When nothing
        // matches, index 0 is used.
        if(Resources.localeCodes.length > 1)
        {
            String names = "";
            int selected = 0;
            for(int i = 0; i < Resources.localeCodes.length; i++)
            {
                boolean saved = Resources.localeCodes[i].equals(AccountSettings.getString(3));
                names = (new StringBuffer().append(names).append("|").append(Resources.localeNames[i]).toString());
                if(saved)
                    selected = i;
            }

            // Removes the leading "|" left by the loop.
            names = names.substring(1);
            view.addChoice(3, "63", names, selected);
        }
        view.addLabel("z3", null);
        addCheckbox("a2", 129);
        addCheckbox("q5", 164);
        addCheckbox("w1", 174);
        addChoice("_5", "25|15|05", 65);
        view.addLabel("M1", null);
        addCheckbox("I5", 178);
        addCheckbox("W4", 136);
        addCheckbox("M2", 130);
        addCheckbox("Y4", 157);
        addCheckbox("w4", 147);
        addCheckbox("F1", 171);
        addCheckbox("V4", 177);
        view.addLabel("u1", null);
        addCheckbox("Y4", 135);
        addCheckbox("G5", 137);
        addCheckbox("C", 142);
        addCheckbox("p5", 172);
        addCheckbox("i1", 169);
        addCheckbox("D5", 160);
        view.addLabel("45", null);
        addCheckbox("n0", 162);
        view.addLabel("v3", null);
        addCheckbox("O1", 133);
        addCheckbox("32", 153);
        addCheckbox("02", 173);
        addChoice("u3", "B3|82|y5|n3", 95);
        addChoice("X2", "92|a3|U1", 105);
        view.addTextField(1000, "o3", (new StringBuffer().append("")).append(Versions.current.describe()).toString(), 10, 131072);
        break;

    case 4:
        buildLanguageMenu();
        return;

    case 5:
        buildKeyMenu();
        (new MenuView(keyMenu)).goBack();
        return;

    case 6:
        addChoice("L5", "J3|Y5|U5", 75);
        addAlertItem(66, 67, 0, "t3", false);
        addAlertItem(68, 69, 1, "Q3", false);
        addAlertItem(108, 109, 5, "62", false);
        addAlertItem(88, 89, 2, "A5", true);
        addChoice("74", "J3|b4|c4", 84);
        addCheckbox("a1", 176);
        addCheckbox("84", 170);
        addCheckbox("q1", 151);
        addCheckbox("T4", 168);
        break;

    case 7:
        addAmountField(70, "Q1");
        addAmountField(71, "P1");
        view.addTextField(72, "54", String.valueOf(AccountSettings.getInt(72) / 1024), 4, 2);
        addTextField(6, "T1", 4, 0);
        break;

    case 8:
        String choices = "";
        int selected = 0;
        int zone = AccountSettings.getInt(87);
        // Offsets run from -12 to +13, which is 26 entries. The index is offset + 12.
        for(int offset = -12; offset <= 13; offset++)
        {
            choices = (new StringBuffer().append(choices).append("|GMT").append(offset < 0 ? "" : "+").append(offset).append(":00").toString());
            if(zone == offset)
                selected = offset - -12;
        }

        choices = choices.substring(1);
        view.addChoice(87, "u5", choices, selected);
        choices = "";
        selected = 0;
        int time[] = ByteCodec.toTimeFields(ByteCodec.currentTime(false));
        int minute = time[1];
        int hour = time[2];
        // The 24 hour entries start so that the entry at index selected = hour - start lines up
        // with the current clock. Case 8 of commandAction reverses this.
        int start = hour - AccountSettings.getInt(90) - AccountSettings.getInt(87) - 12;
        for(int h = start; h < start + 24; h++)
        {
            choices = (new StringBuffer().append(choices).append("|").append((h + 24) % 24).append(minute >= 10 ? ":" : ":0").append(minute).toString());
            if(hour == h)
                selected = h - start;
        }

        choices = choices.substring(1);
        view.addChoice(90, "h3", choices, selected);
        break;

    case 9:
        addCheckbox("P3", 158);
        addCheckbox("R0", 159);
        addTextField(24, "N0", 256, 0);
        addTextField(26, "P0", 256, 0);
        addTextField(25, "O0", 256, 0);
        addTextField(29, "Q0", 512, 0);
        break;

    case 11:
        addCheckbox("71", 175);
        // Index = stored value / 5. The labels' trailing spaces are part of the choice text.
        view.addChoice(106, "81", "04|5 |10 |15 ", AccountSettings.getInt(106) / 5);
        break;

    case 12:
        // Returns without opening the form.
        AccountSettings.resetSettings();
        return;

    case 10:
        break;
    }
    view.goBack();
  }

  public OptionList mainMenu;
  private OptionList languageMenu;
  private OptionList keyMenu;
  private OptionList actionMenu;
  ListScreen view;
  private int currentSection;
  private final String actionLabels[];
  private final int actionIds[];
  private int selectedKey;
  AccountEditor accountEditor;
}
