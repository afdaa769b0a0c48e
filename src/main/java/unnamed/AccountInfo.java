/*
 * Holds one account's settings: protocol code, login, password, title, status and extended status,
 * and auto-login, with static tables of protocol names, protocol codes and login field labels.
 */
package unnamed;

/**
 * Account settings.
 */
public final class AccountInfo {
  /**
   * substring(1) drops the leading separator, leaving eight names split by "|".
   */
  public static final String protocolNames =
    "|QIP.Ru|ICQ|VKontakte|XMPP (Jabber)|Yandex Online|Google Talk|Live Journal|Mail.ru Agent".substring(1);

  public static final byte[] protocolCodes = new byte[] { 15, 0, 13, 2, 12, 14, 11, 1 };


  /**
	 * Метки полей логина
	 */
  public static final String[] loginLabels = new String[] {
    "Login", "UIN/E-mail", "Login/ID", "jid", "Login", "Login", "Login", "Login", "e-mail" };

  public String guid;

  public byte protocol;

  public String login = "";

  public String password = "";

  public String title = "";

  public byte statusCode = 1;

  public String statusText;

  public byte xStatusType = -1;

  public String xStatusTitle;

  public String xStatusText;

  public boolean autoLogin;

  public AccountInfo() {
    // A new account starts with the first code in protocolCodes, 15.
    protocol = protocolCodes[0];
  }

}
