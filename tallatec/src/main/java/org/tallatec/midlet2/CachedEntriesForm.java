/*
 * Lists cached entries from an EntryStore and offers actions on the checked rows. itemStateChanged
 * recounts the checked rows on every change, showing Edit only for exactly one selection and Post
 * and Delete for one or more. commandAction turns the selection into record ids through the
 * row-to-id mapping kept by RecordListForm, hands them to the MIDlet or the store, and passes Back
 * to the superclass.
 */
package org.tallatec.midlet2;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import org.tallatec.kdb.DbException;
import org.tallatec.kgui.Navigator;

public final class CachedEntriesForm extends RecordListForm implements
		ItemStateListener {

	Command postCommand;

	Command editCommand;

	Command deleteCommand;

	public CachedEntriesForm(EntryStore store, Navigator navigator) {
		super("Cached Entries", store, navigator);
		this.editCommand = new Command("Edit", Command.SCREEN, 2);
		this.postCommand = new Command("Post", Command.SCREEN, 2);
		this.deleteCommand = new Command("Delete", Command.SCREEN, 3);

		setCommandListener(this);
		setItemStateListener(this);
	}

	public final void itemStateChanged(Item it) {
		if (this.choices.equals(it)) {
			this.selectedFlags = new boolean[choices.size()];

			choices.getSelectedFlags(this.selectedFlags);

			int nSelected = 0;

			for (int i = 0; i < this.selectedFlags.length; i++) {
				if (selectedFlags[i] == true) {
					nSelected++;
				}
			}

			if (nSelected > 0) {
				// For example, two checked rows add Post and Delete but remove Edit, since the
				// editor takes a single entry.
				if (nSelected == 1) {
					this.addCommand(editCommand);
				} else {
					this.removeCommand(editCommand);
				}

				this.addCommand(postCommand);
				this.addCommand(deleteCommand);
			} else {
				this.removeCommand(editCommand);
				this.removeCommand(postCommand);
				this.removeCommand(deleteCommand);
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		Vector v;

		if (c == postCommand) {
			v = getSelectedIds();

			// Posts the selected ids with deleteAfter true, through the worker task and status
			// dialog that postEntry starts.
			midlet.postEntry(v, true);

			midlet.setScreen(this);
		} else if (c == editCommand) {
			this.selectedFlags = new boolean[choices.size()];

			if (choices.getSelectedFlags(this.selectedFlags) > 0) {
				for (int i = 0; i < selectedFlags.length; i++) {
					if (selectedFlags[i] != true) {
						continue;
					}

					Integer recId = (Integer) idsByRow.elementAt(i);

					System.out.println("### recID: " + recId);

					try {
						EntryRecord e = (EntryRecord) this.store.load(recId
								.intValue());
						midlet.showEntryEditor(e);
					} catch (DbException cse) {
						// A load failure shows a modal error alert in place of the editor.
						Alert failed = new Alert("Failed", "Could not load entry.", null, AlertType.ERROR);
						failed.setTimeout(Alert.FOREVER);
						midlet.setDisplayable(failed);
					}
				}
			}
		} else if (c == deleteCommand) {
			v = getSelectedIds();

			for (int i = 0; i < v.size(); i++) {
				try {
					Integer recId = (Integer) v.elementAt(i);
					// The store delete comes first, and the row is removed only when it succeeded;
					// a failed delete keeps its row and the loop goes on to the next id.
					store.delete(recId.intValue());
					removeFromList(recId);
				} catch (DbException cse) {
				}
			}

			this.navigator.setScreen(this);
		} else {
			super.commandAction(c, d);
		}
	}
}
