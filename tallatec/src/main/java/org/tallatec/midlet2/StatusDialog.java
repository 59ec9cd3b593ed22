/*
 * Progress form that polls a BlogPublisher once a second on its own thread, which the constructor
 * starts, and moves the gauge to the reported percentage. When progress reaches 100 or an error
 * code appears, it hands the result and code to the MIDlet's onAsyncResult, cancels the worker and
 * stops. Cancel, when offered, ends the loop without reporting anything.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class StatusDialog extends Form implements CommandListener, Runnable {

	Command cancelCommand;

	BlogPublisher worker;

	boolean cancelled;

	TallatecMIDlet midlet;

	Gauge gauge;

	Thread thread;

	public StatusDialog(String title, String text, BlogPublisher worker, TallatecMIDlet midlet, boolean cancelable) {
		super(title);

		this.midlet = midlet;

		this.worker = worker;

		append(text);

		this.gauge = new Gauge(null, false, 100, 0);
		append(this.gauge);

		if (cancelable) {
			this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
			addCommand(this.cancelCommand);
		}

		this.cancelled = false;

		setCommandListener(this);

		this.thread = new Thread(this);
		this.thread.start();

		System.out.println("<<< StatusDialog() ");
	}

	public final void commandAction(Command comm, Displayable d) {
		if (comm == cancelCommand) {
			this.cancelled = true;
			this.thread = null;
		}
	}

	public final void run() {
		pollStatus();
	}

	final protected void pollStatus() {
		System.out.println(">>> displayStatusLoop ");

		while (!this.cancelled) {
			int pct = this.worker.getProgress();
			int errorCode = this.worker.getErrorCode();
			// For example, progress 40 with error 0 only moves the gauge, while progress 100 or
			// any non-zero error ends polling.
			if ((pct != 100) && (errorCode == 0)) {
				this.gauge.setValue(pct);
			} else {
				this.midlet.onAsyncResult(this.worker.getResult(), errorCode);
				this.worker.cancel();
				this.thread = null;
				break;
			}

			try {
				Thread.sleep(1000);
			} catch (Throwable th) {
				System.err.println("loop threw: " + th);
				break;
			}

		}

		System.out.println("<<< displayStatusLoop ");
	}
}
