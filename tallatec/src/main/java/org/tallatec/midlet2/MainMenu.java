/*
 * Implicit list that builds its items from the saved preferences and forwards each choice to the
 * MIDlet. Without stored prefs, only Setup User shows. Otherwise the first set flag among
 * blogSelected, hostConfigured and userConfigured decides the items, and each stage adds one more
 * action. A selected blog adds New Entry, plus View Cache when the entry store is non-empty.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu
		extends List
		implements CommandListener {

	protected Command exitCommand;

	protected BlogPrefs blogPrefs;

	protected TallatecMIDlet midlet;
	
	public MainMenu(TallatecMIDlet midlet) {
		super("Main Menu", Choice.IMPLICIT);
		this.midlet = midlet;

		this.blogPrefs = BlogPrefs.getInstance();
		buildMenu();

		exitCommand = new Command("Exit", Command.EXIT, 2);

		addCommand(exitCommand);
		setCommandListener(this);
	}

	final protected void buildMenu() {
		PrefsRecord prefs;

		if (blogPrefs.hasRecord()) {
			prefs = blogPrefs.getSettings();

			if (prefs.blogSelected) {
				EntryStore store = EntryStore.getInstance();
				int nEntries = store.size();

				// Listing is offered only when the store holds at least one entry.
				if (nEntries > 0) {
					append("View Cache", null);
				}
				append("New Entry", null);
				append("Select Blog", null);
				append("Setup Host", null);
				append("Setup User", null);
			} else if (prefs.hostConfigured) {
				append("Select Blog", null);
				append("Setup Host", null);
				append("Setup User", null);
			} else if (prefs.userConfigured) {
				append("Setup Host", null);
				append("Setup User", null);
			} else {
				append("Setup User", null);
			}
		} else {
			append("Setup User", null);
		}
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == List.SELECT_COMMAND) {
			// Dispatch is by label text, so these strings must match the ones appended in
			// buildMenu.
			String title = getString(this.getSelectedIndex());

			if (title != null) {
				if (title.equals("Setup User")) {
					midlet.showUserSetup();
				} else if (title.equals("Setup Host")) {
					midlet.showHostSetup();
				} else if (title.equals("Select Blog")) {
					midlet.retrieveBlogs();
				} else if (title.equals("New Entry")) {
					midlet.newEntry();
				} else if (title.equals("View Cache")) {
					midlet.showCachedEntries();
				} else if (title.equals("Test Profile")) {
					midlet.showProps();
				}

				// blogPrefs is only needed while building the menu.
				blogPrefs = null;
			}
		} else if (cmd == exitCommand) {
			midlet.exit();
		}
	}
}
