package org.tallatec.midlet2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Root menu whose items depend on how far setup has progressed.
 */
public class MainMenu extends List implements CommandListener {

// Constants

	// Menu items
	protected static final String MI_SETUPUSER = "Setup User";
	protected static final String MI_SETUPHOST = "Setup Host";
	protected static final String MI_SELECTBLOG = "Select Blog";
	protected static final String MI_NEW_ADV_ENTRY = "New Entry";
	protected static final String MI_VIEW_CACHE = "View Cache";
	protected static final String MI_TAKE_SNAPSHOT = "Take Snapshot";
	protected static final String MI_RECORD_SOUND = "Record Sound";
	protected static final String MI_TEST_PROFILE = "Test Profile";

	// Debugging flag
	protected final static boolean debugOn = false;

// Data

	// Lets the boss know when we're dead.
	protected TallatecMIDlet parent;

	protected Command cmd_Exit;
	protected TallatecPrefsDB prefsDB;



//------------- initializer
	public MainMenu(TallatecMIDlet parent) {
	 	super("Main Menu", List.IMPLICIT);
	 	this.parent = parent;
		prefsDB = TallatecPrefsDB.getDB();

	 	// Menu contents reflect the prefs as they are when this menu is constructed.
	 	setupMenuItems();
	 	
	 	cmd_Exit = new Command("Exit", Command.EXIT, 2);
	 	addCommand(cmd_Exit);
	 	
		setCommandListener(this);
	}

	// Maintain structural invariants.
	// The menu system is a simple state machine.
	protected void setupMenuItems() {
		// Calculate current state.
		if (prefsDB.prefsExist()) {
			// States are checked from most to least configured, so a selected blog wins whatever
			// the edit flags say.
			TallatecPrefs prefs = prefsDB.getTallatecPrefsRecord();

			// FULLY CONFIGURED STATE
			if (prefs.bBlogSelected == true) {
				// We have a cache?
				int nEntryCount = EntriesDB.getDB().getEntryCount();
				// View Cache is offered only when at least one entry is stored.
				if (nEntryCount > 0)
					append(MI_VIEW_CACHE, null);

				append(MI_NEW_ADV_ENTRY, null);
				append(MI_SELECTBLOG, null);
				append(MI_SETUPHOST, null);
				append(MI_SETUPUSER, null);
			}

			// HOST INFO ENTERED STATE
			else if (prefs.bHostInfoEdited == true) {
				append(MI_SELECTBLOG, null);
				append(MI_SETUPHOST, null);
				append(MI_SETUPUSER, null);
			}
			
			// USER INFO ENTERED STATE
			else if (prefs.bUserInfoEdited == true) {
				append(MI_SETUPHOST, null);
				append(MI_SETUPUSER, null);
			}

			// INITIAL STATE - prefs exist, but have bad data.
			else {
				append(MI_SETUPUSER, null);
			}
		}
	
		// INITIAL STATE - prefs don't exist.
		else {
			append(MI_SETUPUSER, null);
		}
	
	}
	



	public void commandAction(Command cmd, Displayable dsply) {

        if (cmd == List.SELECT_COMMAND) {
			// Selection is matched by text, so every appended item must be one of the MI_
			// constants to be dispatched.
			String sel = getString(getSelectedIndex());
	
			if (sel != null) {
				if (sel.equals(MI_SETUPUSER)) {
					parent.doUserPrefsEdit();
				} else if (sel.equals(MI_SETUPHOST)) {
					parent.doHostPrefsEdit();
				} else if (sel.equals(MI_SELECTBLOG)) {
					parent.doTargetBlogSelect();
				} else if (sel.equals(MI_NEW_ADV_ENTRY)) {
					parent.doLaunchAdvEditor();
				} else if (sel.equals(MI_VIEW_CACHE)) {
					parent.doLaunchCacheViewer();
				} else if (sel.equals(MI_TEST_PROFILE)) {
					parent.doProfileTest();
				}
				
				// The user can visit us >1 times in our life.
				// Get rid of our model so we don't get stale.
				prefsDB = null;
			}

        } else if (cmd == cmd_Exit) {
        	// when the user hits the exit command, the app terminates
			parent.doExitApp();
        }
        
	}

}
