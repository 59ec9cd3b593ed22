/*
 * Abstract base for preference setup forms, built on the shared prefs record from TallatecPrefsDB.
 * The constructor adds Save and Cancel commands and has the subclass append its fields, filled
 * from that record. Save has the subclass copy field values back into the same record and flushes
 * it to storage. Cancel saves nothing, and either command then hands control back through the
 * parent's childFinished.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.tallatec.kgui.KViewChild;
import org.tallatec.kgui.KViewParent;

public abstract class SetupFormBase
	extends Form
	implements CommandListener, KViewChild {

//-------------- data 
	protected KViewParent parent;

	protected Command cmd_Cancel;
	protected Command cmd_Save;

	// Debugging flag
	protected final static boolean debugOn = false;

//-------------- abstracts 
	public abstract void collectFormData(TallatecPrefs prefsPtr);
	public abstract void addFormItems(TallatecPrefs prefsPtr);

//-------------- initializers
	 public SetupFormBase(String title, TallatecMIDlet parent) {
	 	super(title);
	 	this.parent = parent;
		// Get the prefs database
		TallatecPrefsDB prefsDB = TallatecPrefsDB.getDB();

		// Set up Cancel & Save commands.
	 	cmd_Cancel = new Command("Cancel", Command.SCREEN, 2);
	 	cmd_Save = new Command("Save", Command.SCREEN, 2);
	 	
	 	addCommand(cmd_Save);
	 	addCommand(cmd_Cancel);
	 	
	 	// Runs inside the superclass constructor, before subclass field initializers, so any
	 	// subclass field set in addFormItems must have no explicit initializer or it is
	 	// overwritten once super() returns.
	 	addFormItems(prefsDB.getTallatecPrefsRecord());
		setCommandListener(this);
	}

	protected void doClosePrefs() {
	}
	
	// This method is called when the view containing us is being
	// terminated.
	public void doCleanup() {
	}


//-------------- methods 

	protected void doSavePrefs() {
		TallatecPrefsDB prefsDB = TallatecPrefsDB.getDB();
		// The record is edited in place and then flushed, so what is saved is whatever
		// collectFormData wrote into the shared record.
		collectFormData(prefsDB.getTallatecPrefsRecord());
		prefsDB.flushPrefs();
	}

	// Command Processing Routine
	public void commandAction(Command cmd, Displayable dsply) {
		if (cmd == cmd_Save) {
			doSavePrefs();
		} else if (cmd == cmd_Cancel) {
			// No changes were copied into the record, so cancelling just closes the form.
			doClosePrefs();
		}

		// Un-yield in either case.
		parent.childFinished(this);
	}

	public void setViewParent(KViewParent newparent) {
		parent = newparent;
	}


}
