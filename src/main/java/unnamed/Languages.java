package unnamed;

/**
 * The languages the program's texts come in (Resources' locales); slot 73 holds the chosen one,
 * counted from 1.
 */
final class Languages {
    static String[] getLanguages() {
        // This returns Resources' own array, so writing into it changes the locale names there.
        return Resources.localeNames;
    }

    static void select(int id) {
        AccountSettings.setInt(73, id);
    }
}
