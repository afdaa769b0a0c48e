package unnamed;

/**
 * The traffic page (main menu id 5, under the label of the settings' traffic section): since when
 * traffic is counted, what this session and all sessions sent (>) and received (<), and what it
 * cost. Its menu resets the counters.
 */
final class TrafficScreen extends InfoScreen {
    TrafficScreen() {
        super("m");
        fill();
    }

    private void fill() {
        TrafficMonitor traffic = TrafficMonitor.getInstance();
        // The totals are read once, so the lines shown and the cost are based on the same numbers.
        int sent = traffic.getTotalSent();
        int received = traffic.getTotalReceived();
        // reset() clears the old lines so fill() can run again after the counters are reset.
        markBusy();
        reset();
        addTextLine(null, traffic.formatStartTime());
        addTextLine(null, "> " + StringUtil.formatSize(traffic.getSessionSent())
                + "  < " + StringUtil.formatSize(traffic.getSessionReceived()));
        addTextLine(null, ">> " + StringUtil.formatSize(sent)
                + "  << " + StringUtil.formatSize(received));
        addTextLine(null, TrafficMonitor.formatMoney(traffic.calculateCost(sent, received)));
        OptionList menu = new OptionList();
        menu.addLocalized("s4", null, 20);
        menu.addLocalized("o1", null, 2);
        menu.owner = this;
        show(menu, 2);
        finishUpdate();
    }

    public void onOptionSelected(MenuView view, OptionList menu, int id) {
        // Id 20 closes the menu, zeroes the counters and refills the page. Other ids go to
        // InfoScreen.
        if (20 == id) {
            view.dismissResult();
            TrafficMonitor.getInstance().reset();
            fill();
        } else {
            super.onOptionSelected(view, menu, id);
        }
    }
}
