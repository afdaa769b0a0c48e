package unnamed;

import java.util.Vector;

public interface ContactStorage {
  public abstract boolean hasFeature(int feature);

  public abstract Vector filterContacts(Vector data);

  public abstract void addContact(Contact contact);

  public abstract void removeContact(Contact contact);

  /**
   * The parameter is named collapse although the method name says expanded; use it as the code
   * does.
   */
  public abstract void setGroupExpanded(ContactGroup group, boolean collapse);
  
  public abstract void setContactList(Account list);
  
  public abstract void saveContacts(Vector contacts);

  public abstract String getStoragePath();

  public abstract int getStorageVersion();

  public abstract void setStoragePath(String data);
  
  /**
   * The writes and reads below share the info and offset arguments; their meaning lies with the
   * implementations.
   */
  public abstract void writeBytes(byte[] extraLength);
  
  public abstract void writeRecord(CanvasScreen br);
  
  public abstract void writeEntry(ListScreen data, int info);
  
  public abstract int readBytes(byte[] data, int info);
  
  public abstract void writeRange(byte[] data, int info, int offset);
  
  public abstract byte[] readRecord(int info, int data);
  
  public abstract int decodeLength(int length);
  
  public abstract int encodeLength(int length);
  
  public abstract int alignOffset(int data);
  
  public abstract void flushStorage();

  public abstract void closeStorage();
}
