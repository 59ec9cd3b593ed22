/*
 * MIDlet that owns the display and switches between the main menu, setup forms, entry editor,
 * cached entries list and blog selector. The constructor shows the main menu and queues run() on
 * the display thread, which creates the BlogPublisher worker that postEntry and retrieveBlogs rely
 * on. Each network task runs the worker on a new thread while a StatusDialog polls it.
 * onAsyncResult then receives the outcome and shows either an error alert over a fresh main menu
 * or the next screen.
 */
package org.tallatec.midlet2;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

import org.tallatec.kgui.Screen2;
import org.tallatec.xmlrpc.KXmlRpcFault;

public class TallatecMIDlet extends MIDlet implements BlogListener, Runnable {

	private Screen screen;

	protected BlogPublisher worker;

	Display display;

	private MainMenu mainMenu;

	private boolean started = false;

	protected Screen statusScreen;

	protected int asyncOp;

	protected Thread asyncThread;

	public TallatecMIDlet() {
		super();

		this.display = Display.getDisplay(this);

		this.mainMenu = new MainMenu(this);

		this.display.setCurrent(this.mainMenu);

		// The worker is created later, in run() on the display thread, so it stays null until that
		// call has happened.
		this.display.callSerially(this);
	}

	/**
	 * Drops references to the current screens before a new one is shown; a null statusScreen is
	 * what setScreen tests for.
	 */
	final protected void clearScreen() {
		this.mainMenu = null;
		this.screen = null;
		this.statusScreen = null;
	}

	final protected void showMainMenu() {
		clearScreen();

		this.mainMenu = new MainMenu(this);

		this.display.setCurrent(this.mainMenu);
	}

	public final void setScreen(Screen2 scr) {
		// While a status dialog is up, returning from a form does nothing, so the progress screen
		// stays visible.
		if (this.statusScreen == null) {
			showMainMenu();
		}
	}

	public final void showCachedEntries() {
		clearScreen();
		EntryStore store = EntryStore.getInstance();
		CachedEntriesForm f = new CachedEntriesForm(store, this);
		f.setMidlet(this);
		f.attach(this);
		this.screen = f;
		display.setCurrent(this.screen);
	}

	public final void postEntry(Vector entryIds, boolean deleteAfter) {
		Vector params = new Vector(2);
		params.addElement(entryIds);
		// params holds the id list first and then the delete flag.
		params.addElement(new Boolean(deleteAfter));

		// The dialog is set up before the thread starts so polling begins with the task.
		this.asyncOp = BlogPublisher.OP_POST;
		this.worker.setTask(this.asyncOp, params);
		this.asyncThread = new Thread(this.worker);
		showStatus(BlogPublisher.OP_POST);
		this.asyncThread.start();
	}

	public final void retrieveBlogs() {
		clearScreen();

		this.asyncOp = BlogPublisher.OP_GET_BLOGS;

		this.worker.setTask(this.asyncOp, null);
		this.asyncThread = new Thread(this.worker);
		showStatus(BlogPublisher.OP_GET_BLOGS);
		this.asyncThread.start();
	}

	final protected void showStatus(int opId) {
		String title = "Bogus";
		String prompt = "Bogus";
		boolean canCancel = false;

		this.asyncOp = opId;

		switch (opId) {
		case BlogPublisher.OP_GET_BLOGS:
			title = "Retrieving...";
			prompt = "Retrieving list of blogs. Please wait.";
			canCancel = false;
			break;
		case BlogPublisher.OP_POST:
			title = "Posting";
			prompt = "Please wait.";
			canCancel = false;
			break;
		}

		System.out.println("Setting up new StatusDialog...");
		statusScreen = new StatusDialog(title, prompt, this.worker, this,
				canCancel);

		System.out.println("calling display.setCurrent...");

		this.display.setCurrent(statusScreen);
	}

	public final void onAsyncResult(Object result, int resultCode) {
		clearScreen();

		// Non-zero codes show a modal alert that returns to a fresh main menu. Known codes get
		// fixed messages; any other code shows the fault's own message or the bare code.
		if (resultCode != 0) {
			String msg;
			this.mainMenu = new MainMenu(this);

			switch (resultCode) {
			case 1025:
				msg = "Bad username or password.";
				break;
			case KXmlRpcFault.BAD_TARGET:
				msg = "Invalid blog ID. Reselect target blog.";
				break;
			case KXmlRpcFault.USER_HAS_NO_BLOGS:
				msg = "User has no blogs. You may need to create some.";
				break;
			case 1035:
				msg = "Could not connect to server.";
				break;
			default:
				if (result instanceof KXmlRpcFault) {
					msg = ((KXmlRpcFault) result).getMessage();
				} else {
					msg = "Error code: " + Integer.toString(resultCode);
				}
			}
			Alert err = new Alert("Failed", msg, null, AlertType.ERROR);
			err.setTimeout(Alert.FOREVER);
			display.setCurrent(err, this.mainMenu);
		} else {
			// asyncOp tells which task finished; for OP_GET_BLOGS, result is expected to be a
			// Vector for BlogSelector.
			switch (this.asyncOp) {
			case BlogPublisher.OP_GET_BLOGS:
				this.screen = new BlogSelector(this, (Vector) result);
				display.setCurrent(this.screen);
				break;
			case BlogPublisher.OP_POST:
				showMainMenu();
				break;
			default:
				System.err.println("unk asyncOp: " + this.asyncOp);
				break;
			}
		}

		// Resetting these marks that no task is running.
		this.asyncOp = 0;
		this.asyncThread = null;
	}

	public final void showEntryEditor(EntryRecord entry) {
		clearScreen();
		EntryEditor ee = new EntryEditor(entry);
		ee.attach(this);
		ee.setMidlet(this);
		this.screen = ee;
		display.setCurrent(this.screen);
	}

	public final void newEntry() {
		showEntryEditor(null);
	}

	public final void showUserSetup() {
		clearScreen();
		this.screen = new UserSetupForm(this);
		display.setCurrent(this.screen);
	}

	public final void showHostSetup() {
		clearScreen();
		this.screen = new HostSetupForm(this);
		display.setCurrent(this.screen);
	}

	public final void exit() {
		this.destroyApp(false);
		this.notifyDestroyed();
	}

	public final void startApp() {
		if (this.started == false) {
			this.started = true;
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		clearScreen();

		this.worker = null;

	}

	String propsText;

	final void showProps() {
		readMediaProperties();
		Alert a = new Alert("Props", this.propsText, null, AlertType.INFO);

		a.setTimeout(Alert.FOREVER);
		// When dismissed, the alert returns to the main menu it was opened from.
		this.display.setCurrent(a, this.mainMenu);
	}

	final void appendProperty(String p) {
		String val;
		// Properties the device does not define are left out of the text.
		if ((val = System.getProperty(p)) != null) {
			this.propsText += p + ": " + val + "\n";
		}
	}

	final void readMediaProperties() {
		this.propsText = "";

		appendProperty("video.capture.encodings");
		appendProperty("video.encodings");
		appendProperty("video.snapshot.encodings");
	}

	public final void setDisplayable(Displayable nextScreen) {
		this.display.setCurrent(nextScreen);
	}

	public final void run() {
		// Creates the worker only once, even if run is called again.
		if (this.worker == null) {
			this.worker = new BlogPublisher();
		}
	}

	public final void post(Runnable task) {
		// Queues the task to run on the display's event thread, serially with UI events.
		Display.getDisplay(this).callSerially(task);
	}
}
