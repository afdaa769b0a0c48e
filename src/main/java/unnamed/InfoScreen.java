/*
 * Fills a text view with labelled entries, lines, links and section headers, and gives each
 * selectable item a group id from a running counter. showAbout builds the about page from a
 * newline-split resource string, platform details and memory figures. showList fills the view with
 * the links found in a string. Each of them attaches an option menu whose choices come back
 * through onOptionSelected. Most actions there read the text of entry 0 and open it as a URL, open
 * it as an xmpp address, or copy it to the dialog prefix. reset clears the counter and any pending
 * header together with the inherited content.
 */
package unnamed;

import java.util.Vector;

import ru.ralnerel.QipMobile;

public class InfoScreen
extends TextView
implements ListListener
{
	private OptionList menu;
	public String pendingHeader = null; // section header to show before next item
	/**
	 * reset sets this back to 0; addEntry, addLine, addTextLine and the links in showAbout each
	 * take the next value.
	 */
	private int itemCount = 0; // number of items with consecutive indexes upwards from 0
	
	
	public InfoScreen(String title) {
		super(title);
		setFonts(8);
	}
	

	/**
	 * Calls DialogScreen.setPrefix with the text of the first entry of the list.
	 */
	public final void copyToPrefix(boolean all) {
		// The prefix is set only when the entry text is not null.
		String s = getEntryText(0, all);
		if (null != s) {
			DialogScreen.setPrefix(s);
		}
		
	}
	protected OptionList getMenu()
	{
		return menu;
	}
	
	public final void show(OptionList menu, int backId) {
		this.menu = menu;
		// A fire id of -1 leaves no fire action bound.
		bindKeys(backId,-1);
	}
	
	
	public final void showRange(OptionList menu, int backId, int fireId) {
		this.menu = menu;
		bindKeys(backId, fireId);
	}
	
	protected void resetCanvas()
	{
		// The right label appears only while a menu is attached.
		ScreenCanvas.setLabels(null == getMenu() ? null : "r3", "o1");
	}

	protected final void onFire()
	{
		// -2 marks the footer selection
		if (-2 == fireId)
		{
			try { Device.openUrl(getEntryText(0, false)); }
			catch(Exception e) {}
			return;
		}
		super.onFire();
	}
	
	/**
	 * About screen menu
	 */
	public final void showAbout() {
		// Garbage is collected first, so the free-memory figure, in KB, is not inflated by dead
		// objects.
		System.gc();
		System.gc();
		long freeMemory = Runtime.getRuntime().freeMemory() / 1024L;
		
		// Repaints are held back while the page is rebuilt; finishUpdate at the end releases them.
		markBusy();
		reset();
		setFonts(0);
		setTitle(Resources.getString("Z0"));
		
		String s = Resources.getString("_1"); // about string
		String[] lines = ByteCodec.split(s, '\n');
		
		// Line 0 is the name and line 2 the text (empty when the about string is shorter); line 1
		// is skipped.
		addText("\n " + lines[0] + "\n\n", (byte) 1, 0, -1);
		addText(""+(lines.length > 2 ? lines[2] : "")+"\n", (byte) 1, 0, -1);
		for (int i = 3; i < lines.length; i++) {
			int pos = lines[i].indexOf(':');
			if (-1 == pos) {
				addText("\n", (byte) 1, 0, -1);
				continue;
			}
			String key = lines[i].substring(0, pos);
			String value = lines[i].substring(pos + 1).trim();
	    	if (value.startsWith("http://")) {
	    		int linkId = itemCount++;
	    		if (null != key) {
	    			addText(Resources.getString(key) + ":", (byte) 1, 0, -1);
	    			commit();
	    		}
	    		addText(value, (byte) 4, 0, linkId);
	    		commit();
	    	} else {
	    		appendEntry(key, null, value, -1);
	    	}
		}
		addText("\n", (byte) 1, 0, -1);
		String platform = Device.platformName; 
		if (null != Device.buildInfo) {
			platform += ", " + Device.buildInfo;
		}
		String locale = System.getProperty("microedition.locale");
		if (null != locale) {
			platform += ", " + locale;
		}
		appendEntry("j3", null, platform, -1);
		
		appendEntry("x2" ,null, freeMemory + " kb", -1);
		appendEntry("x5", null, Runtime.getRuntime().totalMemory() / 1024L +" kb", -1);
		if (null != QipMobile.aboutInfo) {
			addText("\n", (byte) 1, 0, -1);
			appendEntry("93", null, QipMobile.aboutInfo, -1);
		}
		addText("\n", (byte) 1, 0, -1);
		
		OptionList menu = new OptionList();
		menu.addLocalized("E5", null, 0);
		menu.addLocalized("o1", null, 2);
		menu.owner = this;
		
		// Back maps to option 2 and fire to -2, so firing opens the first entry as a URL in
		// onFire.
		showRange(menu, 2, -2);
		finishUpdate();
	}


	/**
	 * Shows string containing NL delimited list.
	 */
	public final InfoScreen showList(String s) {
		Vector v = ByteCodec.findLinks(s);
		if (null == v)
			return null;
		
		v.size();
		setTitle(Resources.getString("F2"));
		
		OptionList menu = new OptionList();
		menu.addLocalized("y4", null, 10);
		menu.addLocalized("41", null, 11);
		menu.addLocalized("J1", null, 12);
		menu.addLocalized("o1", null, 2);
		menu.owner = this;
		
		// Fire maps to option 10, which opens the first entry.
		showRange(menu, 2, 10);
		
		// A null return means findLinks found no link, and the screen is left unchanged.
		reset();
		for (int i = 0; i < v.size(); i++) {
			// Each link's group id is its index in the vector; itemCount is not advanced.
			addText((String)v.elementAt(i), (byte) 1, 0, i).commit();
		}
		return this;
	}

	private void appendEntry(String label, IconRef icon, String text, int groupId) {
		// An entry with no icon and empty text adds nothing, so a pending header waits for the
		// first entry that is not empty.
		if (null == icon && (null == text || 0 == text.length())) {
			return;
		}
		if (null != pendingHeader) {
			addText(Resources.getString(pendingHeader), (byte) 1, 1, -1);
			commit();
			pendingHeader = null;
		}
		if (null != label && label.length() > 0) {
			addText(Resources.getString(label) + ": ", (byte) 1, 0, groupId);
		}
		if (null != icon) {
			addIcon(icon, groupId);
		}
		if (null != text && text.length() > 0) {
			addText(text, (byte) 4, 0, groupId);
		}
		commit();

	}
	
	public final void addEntry(String label, IconRef icon, String text) {
		appendEntry(label, icon, text, itemCount++);
	}
	
	/**
	 * Unlike addTextLine, this does not skip null text.
	 */
	public final void addLine(IconRef icon, String text) {
		if (null != icon) {
			addIcon(icon, itemCount);
		}
		addText(text, (byte) 1, 1, itemCount);
		commit();
		itemCount++;
	}
	
	public final void addTextLine(IconRef icon, String text) {
		if (null == text)
			return;
		if (null != icon) {
			addIcon(icon, itemCount);
		}
		addText(text, (byte) 1, 0, itemCount);
		commit();
		itemCount++;
	}
	
	/**
	 * This does not touch itemCount; the caller supplies the group id.
	 */
	public final void addBlock(String text, int groupId, boolean bold) {
		addText(text, (byte) 1, bold ? 1:0, groupId);
		commit();
	}
	
	public final void reset()
	{
		itemCount = 0;
		pendingHeader = null;
		super.reset();
	}

	public void onOptionSelected(MenuView sender, OptionList menu, int op)
	{
		// URL failures in options 10 and 11 are ignored. Option 2 dismisses the result and clears
		// the view. Option 12 copies the first entry to the prefix before dismissing.
		switch(op)
		{
			case  0: dismissResult(); new VersionParser(3).show(); break;
			case  1: new VersionParser(0).show(); dismiss(); break;
			case  2: dismissResult(); reset(); break;
			case 10: dismissResult();
				try { Device.openUrl(getEntryText(0, false)); }
				catch (Exception e) {}
				break;
			case 11:
				try { Device.openUrl("xmpp:" + ByteCodec.normalizeAddress(getEntryText(0, false))); }
				catch (Exception e) {}
				break;
			case 12:
				copyToPrefix(false);
				dismiss();
				break;
		}
	}
}
