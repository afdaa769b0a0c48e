package unnamed;

/**
 * Status picker: the status codes in roster order, each with its icon. With an account it sets
 * that account's status; without one (main menu id 7) it sets the global mode of every account.
 */
class StatusPicker extends MenuView implements ListListener {
    final Account account;

    StatusPicker(Account account) {
        super(new OptionList());
        this.account = account;
        list.owner = this;
        fill();
    }

    /**
     * Codes are listed by rank. Each of the 14 ranks scans all 14 codes and adds those that
     * StatusIcons.orderOf places at that rank.
     */
    void fill() {
        // Without an account the icons come from StatusIcons(null).
        StatusIcons icons = null != account ? account.icons : new StatusIcons(null);
        Presence presence = new Presence();
        // Code 14 is the unknown status, which cannot be picked.
        for (int rank = 0; rank < 14; ++rank) {
            for (byte code = 0; code < 14; ++code) {
                presence.setCode(code);
                if (rank == StatusIcons.orderOf(presence)) {
                    list.add(StatusIcons.statusName(code), icons.iconAt(code), code);
                }
            }
        }
        // Preselects the account's current status, or the global mode.
        list.setSelected(null != account
                ? account.info.statusCode : AppController.getInstance().getMode());
    }

    public void onOptionSelected(MenuView view, OptionList list, int code) {
        AppController controller = AppController.getInstance();
        AppController.refreshView();
        if (null == account) {
            controller.setMode(code);
        } else {
            controller.updateAccountMode(account, code);
        }
    }
}
