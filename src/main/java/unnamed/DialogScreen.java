package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Single shared dialog: each show call replaces the previous screen and listener on the one static
 * instance.
 */
public final class DialogScreen implements CommandListener
{
    private ListScreen screen;
    private CommandListener listener;
    private static String prefix;
    
    private static DialogScreen instance = new DialogScreen();
    
    private DialogScreen()
    {
    }
    
    public final void commandAction(Command command, Displayable displayable)
    {
        CommandListener commandlistener;
        // The listener is read once into a local; a null listener (set by show) or a dialog
        // already handled makes every command a no-op here.
        if((commandlistener = listener) != null && screen != null)
        {
            // The listener may show another dialog, which replaces screen; this one is kept.
            ListScreen shown = screen;
        	commandlistener.commandAction(command, displayable);
        	// The forwarded listener runs before the screen is cleared and released, so it can
        	// still read the dialog's state.
        	shown.clear();
            // Only the close command triggers dismissResult; OK just drops the screen.
            if(shown.closeCommand == command)
                ((ScreenHolder)shown).dismissResult();
            // Clearing the screen makes isOkCommand return false until the next dialog is
            // shown.
            screen = null;
        }
    }

    public static boolean isOkCommand(Command command)
    {
        if(null != instance.screen && command == instance.screen.okCommand)
            return true;
        return false;
    }

    public static void showWithListener(String s, CommandListener commandlistener)
    {
        DialogScreen dialogscreen = instance;
        CommandListener commandlistener1 = commandlistener;
        String s1 = s;
        DialogScreen dialogscreen1 = dialogscreen;
        String s2 = Resources.getString("f1");
        dialogscreen1.screen = new ListScreen(s2, "Y5", "J3", dialogscreen1);
        dialogscreen1.screen.addLabel((String)null, s1);
        dialogscreen1.listener = commandlistener1;
        ((ScreenHolder)dialogscreen1.screen).goBack();
    }
    
    public static void show(String s)
    {
        instance.screen = new ListScreen("QIP Mobile", "", "", instance);
        instance.screen.addLabel((String)null, s);
        instance.listener = null;
        ((ScreenHolder)instance.screen).goBack();        
    }
    
    /**
     * Prefixes the first line and every line after a newline with "> ". For "a\nb" the result is
     * "> a\n> b". An empty string appends nothing.
     */
    public static void appendQuoted(StringBuffer stringbuffer, String s)
    {
        int i = s.length();
        boolean flag = true;
        for(int j = 0; j < i; j++)
        {
            char c = s.charAt(j);
            if(flag)
                stringbuffer.append('>').append(' ');
            stringbuffer.append(c);
            // A trailing newline sets the flag, but with no character after it no extra "> " is
            // written.
            flag = c == '\n';
        }
    }
    
    public static boolean isPrefixEmpty()
    {
        if(prefix == null)
            return true;
        return false;
    }
    
    public static String getPrefix()
    {
        if(isPrefixEmpty())
            return "";
        // A non-null prefix comes back with one trailing space, so "Re" gives "Re ".
        return new StringBuffer().append(prefix).append(" ").toString();
    }
    public static void setPrefix(String s)
    {
        prefix = s;
    }
    /**
     * Stores the prefix; the string built from the uid and message is discarded, so only the
     * prefix changes.
     */
    public static void setPrefixInfo(String message, String uid, String prefix)
    {
        DialogScreen.prefix = prefix;
        new StringBuffer().append(uid).append(' ').append(message).toString();
    }
    
    /**
     * Maps a key code to the action code stored in a settings slot; unbound keys give 0, and 0
     * also means "no action".
     */
    private static int mapKeyToSetting(int i)
    {
        int j = 0;
        switch(i)
        {
        case 42: // '*'
            j = AccountSettings.getInt(78);
            break;

        case 35: // '#'
            j = AccountSettings.getInt(82);
            break;

        case 52: // '4'
            j = AccountSettings.getInt(79);
            break;

        case 54: // '6'
            j = AccountSettings.getInt(80);
            break;

        case 48: // '0'
            j = AccountSettings.getInt(77);
            break;

        // Both of these key codes share slot 81.
        case 1048580:
        case 1048581:
            j = AccountSettings.getInt(81);
            break;
        }
        return j;
    }

    public static boolean isKeyBound(int i)
    {
        if(0 != mapKeyToSetting(i))
            return true;
        return false;
    }

    public static boolean handleKey(Contact contact, int i, int j)
    {
        int k = mapKeyToSetting(i);
        if(k != 0)
        {
            Contact contact1 = contact;
            boolean flag = false;
            // In modes 2 and 3 no key action runs and the method reports the key as unhandled.
            if(2 != j && 3 != j)
                if(7 == k)
                {
                    ScreenCanvas.dismissAll();
                    flag = true;
                } else
                {
                    AppController appcontroller = AppController.getInstance();
                    // Contact-specific actions run only when a contact is given; otherwise these
                    // codes fall through unhandled.
                    if(contact1 != null)
                        switch(k)
                        {
                        case 2: // '\002'
                            contact1.onShow();
                            flag = true;
                            break;

                        case 8: // '\b'
                            contact1.openChat();
                            flag = true;
                            break;

                        case 13: // '\r'
                            contact1.onHide();
                            flag = true;
                            break;
                        }
                    // An action code not matched above is returned as unhandled (false).
                    if(!flag)
                        switch(k)
                        {
                        case 4: // '\004'
                            // Toggles the flag and persists it before the view is rebuilt, so the
                            // restored entities see the new value.
                            AccountSettings.setBoolean(130, !AccountSettings.getBoolean(130));
                            AccountSettings.saveSettings();
                            appcontroller.restoreEntities();
                            AppController.refreshView();
                            flag = true;
                            break;

                        case 9: // '\t'
                            Notifier.setEnabled(true);
                            flag = true;
                            break;

                        case 16: // '\020'
                            ContactList.INSTANCE.showMenu();
                            flag = true;
                            break;

                        case 12: // '\f'
                            Backlight.setOn(true);
                            flag = true;
                            break;
                        }
                }
            if(flag)
                return true;
        }
        return false;
    }
}
