package unnamed;

/** Test support for the app tests: a start as the MIDlet makes it, keys and typing into forms. */
final class AppFixture {
    /**
     * Codes above 1048584 are game actions. press sends them as the second argument of onKey, and
     * every other code as the first.
     */
    static final int LEFT_SOFT = 1048576, RIGHT_SOFT = 1048577, RIGHT = 1048585, FIRE = 1048589;

    private AppFixture() {
    }

    /** The start of QipMobile.startApp again, on what the record stores hold now. */
    static AppController restart() {
        AccountSettings.loadSettings();
        AccountSettings.loadAccounts();
        AppController app = AppController.getInstance();
        // This follows the start order: settings before accounts, the view built before the
        // default account is ensured, then meta.
        app.getMainCanvas().initView();
        AccountSettings.ensureDefaultAccount();
        app.loadMeta();
        // An older stored version shows the new-options form instead of the list.
        if (AccountSettings.isVersionOutdated()) {
            VersionParser.check();
        } else {
            AppController.refreshView();
        }
        return app;
    }

    /** Removes every stored account. */
    static void noAccounts() {
        // This always removes index 0, since the remaining accounts shift down after each removal.
        while (0 < AccountSettings.getAccountCount()) {
            AccountSettings.removeAccount(0);
        }
    }

    /** A key press and release on a canvas screen: a key code, or a game action (above 1048584). */
    static void press(CanvasScreen screen, int code) {
        boolean game = code > 1048584;
        // Key state 1 followed by 3 makes one full press; the tests use state 2 for a held key.
        screen.onKey(game ? 0 : code, game ? code : 0, 1);
        screen.onKey(game ? 0 : code, game ? code : 0, 3);
    }

    /** Picks an entry of the contact's chat menu (the left soft key in its chat) by its id. */
    static void chatMenu(Contact contact, int id) {
        ChatSession chat = contact.getOrCreateSession();
        chat.show();
        press(chat, LEFT_SOFT);
        MenuView menu = (MenuView) Device.getCurrent();
        menu.list.select(menu, id);
    }

    /** Types into the form's text field on that row through its editor and OK. */
    static void type(ListScreen form, int row, String text) {
        form.setSelectedIndex(row);
        press(form, FIRE);
        TextBox box = (TextBox) Device.getCurrent();
        box.setAllText(text);
        // The box's OK is handed to the form, because the form is what takes the text into its
        // row.
        form.commandAction(ToolkitFormTest.okOf(box), null);
    }
}
