package org.tallatec.midlet2;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.tallatec.kdb.KDbException;
import org.tallatec.kgui.KViewParent;

/**
 * Form listing stored entries in a multiple-choice group, mapping each shown summary back to its
 * record ID.
 */
public class MultiEntryPicker
	extends Form
	implements CommandListener, BlogViewChild {

// Data
	// Used to let parent know when things have happened
	protected KViewParent viewParent;

	// pointer to the blog manager, who manages the BlogViews.
	protected BlogMgr blogParent;

	// The namesake menu item allows us to go back to the parent view.
	protected Command cmd_Back;

	// The Choice Group will contain a list of entries which
	// can be viewed / edited / deleted.
	protected ChoiceGroup choices = null;

	protected boolean[] selectedFlags;

	// We keep a vector, in which the element at each row's position
	// is the (Integer) of the slot number of the entry in the records
	// table. Summaries may repeat, so they can't be the keys.
	protected Vector entriesByRow;

	// The Entries database is our direct contact to what we show to
	// the user - it is used to populate the choice group.
	protected EntriesDB db;

	public final static boolean debugOn = false;

//---------------------- methods

	public MultiEntryPicker(
		String title,
		EntriesDB db,
		KViewParent parent) {

	 	super(title);
	 	setViewParent(parent);

		// Get ourselves a reference to the database
		this.db = db;

		rebuildDisplayList();

		cmd_Back = new Command("Back", Command.BACK, 1);
		addCommand(cmd_Back);
	}


	/**
	 * Only Back is handled; it returns control to the view parent.
	 */
	public void commandAction(Command cmd, Displayable dsply) {
		
		if (cmd == cmd_Back) {
			viewParent.childFinished(this);
		}
		
	}


	// rebuildDisplayList populates the display list with entry summaries
	protected void rebuildDisplayList() {

		// Remove an old display group
		if (choices != null) {
			// Removes the previous group from the form before building a new one, so repeated
			// rebuilds don't stack groups.
			for (int i=0; i<size(); i++) {
				Object x = (Object)get(i);
				if (x.equals(choices)) {
					delete(i);
					break;
				}
			}
		}

        choices = null;

		// read through the db, appending items to choice group.
		try {
			// Restarts iteration so getNextEntry walks from the first entry.
			db.resetSearch();

			EntryRecord curEr = null;
			entriesByRow = new Vector(db.getEntryCount());
			choices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);

			while ((curEr = db.getNextEntry()) != null) {
				// Grab a pointer to the summary.
				String sSummary = curEr.sTitle;

				// If there's no title, use the body.
				if ((sSummary == null) || (sSummary.length() == 0)) {
					sSummary = "";
					if ((curEr.sBody != null) && (curEr.sBody.length() > 0))
						sSummary = curEr.sBody;
				}

				// Truncate summary to 16 chars.
				int curLen = sSummary.length();
				// Summaries are cut to at most 16 characters, e.g. a 40-character title keeps its
				// first 16 and a 10-character one is kept whole.
				int len = 16;
				if (curLen < len)
					len = curLen;
				sSummary = sSummary.substring(0, len);

				// Make ChoiceGroup aware of our title
				entriesByRow.addElement(new Integer(curEr.getRecID()));
				choices.append(sSummary, null);
			}

		} catch (KDbException e) {
			// Show whatever was read before the failure.
		}

		// choices stays null if the database fails before the group is created; then nothing is
		// appended.
		if (choices != null)
			append(choices);
	}

	// getSelectedEntries figures out what entries the user selected,
	// returning their recIDs in int form in a vector.
	protected Vector getSelectedEntries() {
		// Each checked row's position is looked up in entriesByRow, so the result holds Integer
		// record IDs in display order.
		Vector retval = new Vector(choices.size());

		selectedFlags = new boolean[choices.size()];

		// getSelectedFlags fills an array that must be at least choices.size() long.
		int nSelected = choices.getSelectedFlags(selectedFlags);

		if (nSelected > 0) {
			for (int i=0; i<selectedFlags.length; i++) {
				if (selectedFlags[i] == true) {
					Integer iRecID = (Integer)entriesByRow.elementAt(i);
					retval.addElement(iRecID);
				}
			}
		}

		return retval;
	}

	/**
	 * Matches by reference, so toRemove should be an Integer taken from entriesByRow, such as one
	 * returned by getSelectedEntries.
	 */
	protected void removeEntryFromDisplayList(Integer toRemove) {
		Integer curElem = null;

		for (int i=0; i<choices.size(); i++) {
			curElem = (Integer)entriesByRow.elementAt(i);
			if (curElem == toRemove) {
				choices.delete(i);
				entriesByRow.removeElementAt(i);
				break;
			}
		}
	}


	// This method is called when the view containing us is being
	// terminated.
	public void doCleanup() {
	}


	public void setViewParent(KViewParent newparent) {
		viewParent = newparent;
	}

	public void setBlogParent(BlogMgr newparent) {
		blogParent = newparent;
	}


}
