/*
 * Shows a progress form for a network operation and polls the client from a thread started in the
 * constructor. Each second the loop reads progress and failure code and moves the gauge. When
 * progress reaches 100 or the failure code is nonzero, it passes the async result and code to the
 * parent's asyncOpComplete, then resets the client. The Cancel command sets bCancelled, which ends
 * polling at the loop's next check, and asks the client to cancel if it allows that.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.tallatec.kgui.KNetworkClient;

public class StatusDialog
extends Form implements CommandListener, Runnable {

// Data
// Form
StringItem msgField;
Command cmd_Cancel;
KNetworkClient netClient;
boolean bCancelled;
TallatecMIDlet parent;
Gauge progressGauge; 
Thread statusThread = null;
 
 
//-------- initalizer
public StatusDialog(
 		String title,
 		String statusMessage,
 		KNetworkClient netClient,
 		TallatecMIDlet parent,
 		boolean bCancellable) {
 	super(title);

 	this.parent = parent;
 	
 	this.netClient = netClient;
 	append(statusMessage);
 	progressGauge = new Gauge(null, false, 100, 0);
 	append(progressGauge);
 	
 	// Without this flag no Cancel command exists, so the dialog runs until the operation completes
 	// or fails.
 	if (bCancellable) {	
 		cmd_Cancel = new Command("Cancel", Command.CANCEL, 1);
 		addCommand(cmd_Cancel);
 	}
 	
 	this.bCancelled = false;
 	 	
 	setCommandListener(this);

 	// Started last, after the gauge and listener exist, so the first poll already has a gauge to
 	// update.
 	statusThread = new Thread(this);
 	statusThread.start();
 	
	System.out.println("<<< StatusDialog() ");
 }

//-------- methods 


public void commandAction(Command cmd, Displayable dsply) {

		if (cmd == cmd_Cancel) {
			bCancelled = true;
			// The client is only told to cancel when it reports it can be; the flag is set either
			// way.
			if (netClient.isCancellable())
				netClient.cancel();
			if (null != statusThread)
				statusThread = null;
		}
		
	}


	public void run() {
		displayStatusLoop();
	}

	/**
	 * Does one poll per call and, while unfinished, queues this object's run on the display thread
	 * through callSerially.
	 */
	protected void displayStatusSerially() {
		if (bCancelled == true)
			return;

		int prog = netClient.getProgress();
		int failstatus = netClient.getFailureCode();

		// If it's time to leave..
		if ((prog == 100) || (failstatus != 0)) {
			parent.asyncOpComplete(
					netClient.getAsyncResult(),
					failstatus);
			netClient.reset();

		} else {
			// Otherwise, keep processing.
			progressGauge.setValue(prog);
			Display.getDisplay(parent).callSerially(this);
		}
		
	}

	protected void displayStatusLoop() {
		System.out.println(">>> displayStatusLoop ");
		// Leaves on cancel, on completion or failure, or if the sleep throws.
		while (bCancelled == false) {
			int prog = netClient.getProgress();
			int failstatus = netClient.getFailureCode();
	
			// If it's time to leave..
			if ((prog == 100) || (failstatus != 0)) {
				parent.asyncOpComplete(netClient.getAsyncResult(), failstatus);
				netClient.reset();
				statusThread = null;
				break;
			}
	
			// Otherwise, keep processing.
			progressGauge.setValue(prog);
			try {
				// A one-second poll means the gauge lags progress by up to a second.
				Thread.sleep(1000);
			} catch (Throwable ex) {
				System.err.println("loop threw: " + ex);
				break;
			}
		}
		System.out.println("<<< displayStatusLoop ");
	}


}
