package org.tallatec.midlet2;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.tallatec.kdb.DbException;
import org.tallatec.kgui.Navigator;

/**
 * Form showing stored entries in a multiple-choice group. Rows map back to record ids by their
 * position.
 */
public class RecordListForm
	extends Form
	implements CommandListener, ReturnableForm {

	protected Navigator navigator;

	protected TallatecMIDlet midlet;

	protected EntryStore store;

	protected Command backCommand;

	protected boolean[] selectedFlags;

	protected Vector idsByRow;

	protected ChoiceGroup choices = null;

	public RecordListForm(String title, EntryStore store, Navigator navigator) {
		super(title);

		attach(navigator);

		this.store = store;

		rebuildList();

		this.backCommand = new Command("Back", Command.BACK, 1);

		addCommand(this.backCommand);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == this.backCommand) {
			navigator.setScreen(this);
		}
	}

	final protected void rebuildList() {
		// Removes the previous group so repeated rebuilds do not stack several lists on the form.
		if (this.choices != null) {
			for (int i = 0; i < this.size(); i++) {
				if (this.get(i).equals(this.choices)) {
					this.delete(i);
					break;
				}
			}
		}

		this.choices = null;

		try {
			this.store.rebuildEnumeration();

			this.idsByRow = new Vector(this.store.size());

			// Allow multiple selections
			this.choices = new ChoiceGroup(null, Choice.MULTIPLE);
			EntryRecord er;
			while ((er = this.store.loadEntry()) != null) {
				String lbl;

				// The label is the title, or the body when the title is empty, cut to 16 characters.
				// For example, "holiday photos at the beach" becomes "holiday photos a".
				if (((lbl = er.title) == null) || (lbl.length() == 0)) {
					lbl = "";
					if ((er.body != null) && (er.body.length() > 0)) {
						lbl = er.body;
					}
				}

				lbl = lbl.substring(0, (lbl.length() > 16) ? 16 : lbl.length());
				// Labels may repeat, so the id is kept at the row's position.
				this.idsByRow.addElement(new Integer(er.getRecordId()));

				this.choices.append(lbl, null);
			}
		} catch (DbException cse) {
		}

		// On a store error the rows read so far are still shown.
		if (this.choices != null) {
			this.append(this.choices);
		}
	}

	final protected Vector getSelectedIds() {
		Vector v = new Vector(this.choices.size());

		this.selectedFlags = new boolean[this.choices.size()];

		if (this.choices.getSelectedFlags(this.selectedFlags) > 0) {
			for (int i = 0; i < this.selectedFlags.length; i++) {
				if (this.selectedFlags[i] == true) {

					v.addElement(this.idsByRow.elementAt(i));
				}
			}
		}

		return v;
	}

	/**
	 * Removes only the first row that maps to this id.
	 */
	final protected void removeFromList(Integer recId) {
		for (int i = 0; i < this.choices.size(); i++) {
			Integer ii = (Integer) this.idsByRow.elementAt(i);
			if (ii == recId) {
				this.choices.delete(i);
				this.idsByRow.removeElementAt(i);
				return;
			}
		}
	}

	public final void attach(Navigator n) {
		this.navigator = n;
	}

	public final void setMidlet(TallatecMIDlet m) {
		this.midlet = m;
	}

	public final void activate() {
	}
}
