package unnamed;

/**
 * Anti-spam test for messages from senders outside the roster (settings section 9): slot 158
 * drops them all, slot 29 lists stop words, and with slot 159 a sender must first answer the
 * question of slot 24 with the answer of slot 25; the right answer is thanked with slot 26.
 */
public final class MessageFilter {
    private MessageFilter() {
    }

    /** True when the message is to be dropped. */
    public static boolean matches(Account account, ChatMessage message) {
        // The checks run in this order: drop all, stop words, then the question.
        if (AccountSettings.getBoolean(158)) {
            return true;
        }
        String text = StringUtil.lowerCase(message.getText()).trim();
        String[] words = ByteCodec.split(StringUtil.lowerCase(AccountSettings.getString(29)), ' ');
        for (int i = 0; i < words.length; i++) {
            // Stop words match as case-insensitive substrings. Example: "spam" also drops
            // "spammers". Empty words from repeated spaces are skipped.
            if (0 < words[i].length() && -1 != text.indexOf(words[i])) {
                return true;
            }
        }
        if (!AccountSettings.getBoolean(159)) {
            return false;
        }
        String answer = StringUtil.lowerCase(AccountSettings.getString(25)).trim();
        // An empty answer never matches, so with the question on, every such message is answered
        // with the question and dropped.
        if (0 < answer.length() && text.equals(answer)) {
            reply(account, message, AccountSettings.getString(26));
            // The right answer is thanked and the message is kept.
            return false;
        }
        reply(account, message, AccountSettings.getString(24));
        return true;
    }

    private static void reply(Account account, ChatMessage message, String text) {
        Contact sender = account.getOrCreateContact(message.getUserId(), message.getUserId());
        // When no contact comes back, nothing is sent.
        if (null != sender) {
            sender.sendText(text, false);
        }
    }
}
