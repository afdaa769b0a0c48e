package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Command listener that saves settings 137 and 142 only on OK. It always saves the version and
 * refreshes the view.
 */
final class CloseListener implements CommandListener {

  CloseListener(SettingsScreen settings) {
    owner = settings;
  }

  public final void commandAction(Command command, Displayable disp) {
    if(owner.view.okCommand == command) {
      owner.saveCheckbox(137);
      owner.saveCheckbox(142);

      AccountSettings.saveSettings();
    }
    AccountSettings.saveVersion();

    AppController.refreshView();
  }

  private final SettingsScreen owner;
}
