package unnamed;

/**
 * Owner of an OptionList: told which entry id was chosen in the MenuView showing it (the view is
 * null when the list is used without one).
 */
public interface ListListener {
    /**
     * Ids are whatever the entries were added with. MembersForm uses -10002 for close.
     */
    void onOptionSelected(MenuView view, OptionList list, int id);
}
