package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Message input form for a contact.
 */
public final class Composer implements CommandListener {
  public final TextBox chatForm = new TextBox("s3", "z4"); 
  
  /**
   * null until the first showContact; commandAction relies on it being set.
   */
  private Contact currentContact = null;
  
  /**
   * The form's commands come to this listener.
   */
  public Composer() {
    chatForm.forwardCommands=true;
    chatForm.commandListener=this;
  }
  
  /**
   * Opens TextBox and prepares its content
   * @param contact contact to add 
   * @param text text message to set to contact's textbox form
   */  
  public final void showContact(Contact contact, String text) {
    // Visibility is reported before the form shows. commandAction reports false on OK or cancel.
    contact.onVisibilityChanged(true);
    //preparing textbox
    if (text != null)
      chatForm.setAllText(text);
    else if (currentContact != contact) chatForm.setAllText(null);
    //showing new contact in title
    if (currentContact != contact) {
      // The title is rebuilt only when the contact changes; for the same contact a null text keeps
      // the draft.
      currentContact = contact;
      chatForm.updateTitle(new StringBuffer().append(Resources.getString("s3")).append(" ").append(contact.getNickname()).toString());
    }
    
    //opening the textbox
    chatForm.goBack();
  }

  /**
   * OK and close both report the form hidden before anything else runs.
   */
  public final void commandAction (Command c, Displayable d){
    if (chatForm.isCloseCommand(c)||chatForm.isOkCommand(c))
      currentContact.onVisibilityChanged(false);
    if (chatForm.isOkCommand(c)) {
      // Sends the transliterated text. Afterwards the contact's session opens if it has one;
      // otherwise the main view is redrawn.
      currentContact.sendText(chatForm.getTransliteratedText(), true);
      //close the textbox
      if (currentContact.hasActiveSession())
        currentContact.openSession();
      else AppController.refreshView();
      // Cleared only after OK, so a cancelled draft is still there when the same contact is opened
      // again.
      chatForm.setAllText(null);
    }
  }

  public final boolean isCurrentContact(Contact contact){
    return contact == currentContact;
  }
}
