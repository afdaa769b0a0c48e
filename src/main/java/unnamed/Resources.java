package unnamed;

/**
 * Text lookup by short key. No language file is bundled, so a lookup gives back its key; texts that
 * are not keys (and null) pass through unchanged.
 */
public final class Resources {
    /** The locales there are texts for, and their names; one entry while only the keys exist. */
    public static final String[] localeCodes = {"en"};
    public static final String[] localeNames = {"en"};

    private Resources() {
    }

    /**
     * Hands back the key itself; null stays null.
     */
    public static String getString(String key) {
        return key;
    }

    /** The locale of the device when texts exist for it, otherwise the first one. */
    public static String getLocaleCode() {
        String locale = System.getProperty("microedition.locale");
        // Without the property the loop is skipped. The match is by prefix, so "en-US" gives "en".
        for (int i = 0; null != locale && i < localeCodes.length; i++) {
            if (locale.startsWith(localeCodes[i])) {
                return localeCodes[i];
            }
        }
        return localeCodes[0];
    }
}
