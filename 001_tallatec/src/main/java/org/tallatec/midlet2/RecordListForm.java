package org.tallatec.midlet2;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.tallatec.kdb.DbException;
import org.tallatec.kgui.Navigator;

/**
 * Form showing stored entries in a multiple-choice group. Rows map back to record ids through
 * their label text.
 */
public class RecordListForm
	extends Form
	implements CommandListener, ReturnableForm {

	protected Navigator navigator;

	protected TallatecMIDlet midlet;

	protected EntryStore store;

	protected Command backCommand;

	protected boolean[] selectedFlags;

	protected Hashtable idsByLabel;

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
				Item item;
				item = this.get(i);
				if (item.equals(this.choices)) {
					this.delete(i);
					break;
				}
			}
		}

		this.choices = null;

		Vector entries = null;
		try {
			this.store.rebuildEnumeration();

			this.idsByLabel = new Hashtable(this.store.size());

			// Allow multiple selections
			this.choices = new ChoiceGroup(null, Choice.MULTIPLE);
			EntryRecord er;
			while ((er = this.store.loadEntry()) != null) {
				String lbl;

				// The label is the tags, or the excerpt when tags are empty, cut to 16 characters.
				// For example, "holiday photos at the beach" becomes "holiday photos a".
				if (((lbl = er.tags) == null) || (lbl.length() == 0)) {
					if ((er.excerpt != null) && (er.excerpt.length() > 0)) {
						lbl = er.excerpt;
					}
				}

				lbl = lbl.substring(0, (lbl.length() > 16) ? 16 : lbl.length());
				// Labels are hash keys, so two entries with the same first 16 characters map to
				// the later entry's id.
				this.idsByLabel.put(lbl, new Integer(er.getRecordId()));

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

		int nFlags;
		if ((nFlags = this.choices.getSelectedFlags(this.selectedFlags)) > 0) {
			for (int i = 0; i < this.selectedFlags.length; i++) {
				if (this.selectedFlags[i] == true) {

					String label = this.choices.getString(i);
					v.addElement((Integer) this.idsByLabel.get(label));
				}
			}
		}

		return v;
	}

	/**
	 * Removes only the first row whose label maps to this id.
	 */
	final protected void removeFromList(Integer recId) {
		for (int i = 0; i < this.choices.size(); i++) {
			String label = this.choices.getString(i);
			Integer ii = (Integer) this.idsByLabel.get(label);
			if (ii == recId) {
				this.choices.delete(i);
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
		;
	}
}
