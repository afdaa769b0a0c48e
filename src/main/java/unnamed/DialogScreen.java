/*
 * Keeps one shared message dialog at a time and routes its commands to the caller's listener. show
 * and showWithListener replace the current ListScreen, and commandAction forwards a command and
 * then clears the screen. Also holds a static text prefix and quotes text with "> ". It maps
 * keypad keys to actions read from AccountSettings slots 77–82; handleKey runs those actions.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DialogScreen implements CommandListener
{
    private ListScreen screen;
    private CommandListener listener;
    private static String prefix;
    
    /**
     * Single instance; every static method works on this object's screen and listener.
     */
    private static DialogScreen instance = new DialogScreen();
    
    private DialogScreen()
    {
    }
    
    public final void commandAction(Command command, Displayable displayable)
    {
        CommandListener target;
        // The listener is read once into a local; a null listener (set by show) or a dialog
        // already handled makes every command a no-op here.
        if((target = listener) != null && screen != null)
        {
            // The listener may show another dialog, which replaces screen; this one is kept.
            ListScreen shown = screen;
        	target.commandAction(command, displayable);
        	// Clear runs only after the listener returns, so the listener still sees the screen's
        	// contents.
        	shown.clear();
            // Only the close command triggers dismissResult; OK just drops the screen.
            if(shown.closeCommand == command)
                shown.dismissResult();
            // Clearing the screen makes isOkCommand return false until the next dialog is
            // shown.
            screen = null;
        }
    }

    public static boolean isOkCommand(Command command)
    {
        // Only true while a dialog is pending; after commandAction clears the screen no command
        // matches.
        if(null != instance.screen && command == instance.screen.okCommand)
            return true;
        return false;
    }

    public static void showWithListener(String text, CommandListener listener)
    {
        DialogScreen dialog = instance;
        dialog.screen = new ListScreen(Resources.getString("f1"), "Y5", "J3", dialog);
        dialog.screen.addLabel(null, text);
        dialog.listener = listener;
        dialog.screen.goBack();
    }
    
    public static void show(String text)
    {
        instance.screen = new ListScreen("QIP Mobile", "", "", instance);
        instance.screen.addLabel(null, text);
        instance.listener = null;
        instance.screen.goBack();        
    }
    
    /**
     * Prefixes each line with "> ", e.g. "a\nb" becomes "> a\n> b"; empty text appends nothing.
     */
    public static void appendQuoted(StringBuffer buffer, String text)
    {
        int length = text.length();
        boolean lineStart = true;
        for(int i = 0; i < length; i++)
        {
            char c = text.charAt(i);
            if(lineStart)
                buffer.append('>').append(' ');
            buffer.append(c);
            // A trailing newline sets lineStart, but with no character after it no extra "> " is
            // written.
            lineStart = c == '\n';
        }
    }
    
    public static boolean isPrefixEmpty()
    {
        if(prefix == null)
            return true;
        return false;
    }
    
    /**
     * Only null counts as empty, so an empty prefix still yields a single space.
     */
    public static String getPrefix()
    {
        if(isPrefixEmpty())
            return "";
        return new StringBuffer().append(prefix).append(" ").toString();
    }
    public static void setPrefix(String prefix)
    {
        DialogScreen.prefix = prefix;
    }
    public static void setPrefixInfo(String message, String uid, String prefix)
    {
        DialogScreen.prefix = prefix;
        new StringBuffer().append(uid).append(' ').append(message).toString();
    }
    
    /**
     * Keys map to configurable slots: '*' to 78, '#' to 82, '4' to 79, '6' to 80, '0' to 77, and
     * the two remaining codes to 81. Unlisted keys and unset slots give 0, meaning no action.
     */
    private static int actionForKey(int keyCode)
    {
        int action = 0;
        switch(keyCode)
        {
        case 42: // '*'
            action = AccountSettings.getInt(78);
            break;

        case 35: // '#'
            action = AccountSettings.getInt(82);
            break;

        case 52: // '4'
            action = AccountSettings.getInt(79);
            break;

        case 54: // '6'
            action = AccountSettings.getInt(80);
            break;

        case 48: // '0'
            action = AccountSettings.getInt(77);
            break;

        case 1048580:
        case 1048581:
            action = AccountSettings.getInt(81);
            break;
        }
        return action;
    }

    public static boolean isKeyBound(int keyCode)
    {
        if(0 != actionForKey(keyCode))
            return true;
        return false;
    }

    public static boolean handleKey(Contact contact, int keyCode, int eventType)
    {
        // With initDefaults values, '#' gives action 7 and dismisses all screens, while '0' gives
        // 13, which only acts when a contact is given.
        int action = actionForKey(keyCode);
        if(action != 0)
        {
            boolean handled = false;
            // On event types 2 and 3 (repeat, release) no key action runs and the method reports
            // the key as unhandled.
            if(2 != eventType && 3 != eventType)
                if(7 == action)
                {
                    ScreenCanvas.dismissAll();
                    handled = true;
                } else
                {
                    AppController controller = AppController.getInstance();
                    // Actions 2, 8 and 13 need a contact; without one they reach the second
                    // switch, match nothing, and the key is reported as unhandled.
                    if(contact != null)
                        switch(action)
                        {
                        case 2: // '\002'
                            contact.onShow();
                            handled = true;
                            break;

                        case 8: // '\b'
                            contact.openChat();
                            handled = true;
                            break;

                        case 13: // '\r'
                            contact.onHide();
                            handled = true;
                            break;
                        }
                    if(!handled)
                        switch(action)
                        {
                        case 4: // '\004'
                            // Toggles the flag and persists it before the view is rebuilt, so the
                            // reloaded accounts see the new value.
                            AccountSettings.setBoolean(130, !AccountSettings.getBoolean(130));
                            AccountSettings.saveSettings();
                            controller.reloadAccounts();
                            AppController.refreshView();
                            handled = true;
                            break;

                        case 9: // '\t'
                            Device.setMinimized(true);
                            handled = true;
                            break;

                        case 16: // '\020'
                            OpenChats.INSTANCE.showMenu();
                            handled = true;
                            break;

                        case 12: // '\f'
                            Alerts.toggleBacklight(true);
                            handled = true;
                            break;
                        }
                }
            if(handled)
                return true;
        }
        return false;
    }
}
