package org.tallatec.midlet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet running in MicroEmulator headless, RMS in memory, on a phone with FileConnection
 * whose file system root is a new folder. Screens are driven through their own commands, as the
 * emulator's keys drive them.
 */
public final class Phone {

	public final TallatecMIDlet midlet;

	/** The emulator's file system root: its roots are the folders below it. */
	public final File fsRoot;

	private Phone(TallatecMIDlet midlet, File fsRoot) {
		this.midlet = midlet;
		this.fsRoot = fsRoot;
	}

	/** Starts the MIDlet; snapshotEncodings, when not null, turns the camera on. */
	public static Phone start(String snapshotEncodings) throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		if (snapshotEncodings == null) {
			System.clearProperty("video.snapshot.encodings");
		} else {
			System.setProperty("video.snapshot.encodings", snapshotEncodings);
		}
		// a new phone: the stores the last run opened are gone with its memory RMS
		setStatic(org.tallatec.kprefs.PrefsStore.class, "instance", null);
		setStatic(org.tallatec.kdb.RecordDatabase.class, "instance", null);
		Headless.main(new String[] { "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", TallatecMIDlet.class.getName() });
		waitUntil("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof TallatecMIDlet
				&& ((TallatecMIDlet) MIDletBridge.getCurrentMIDlet()).worker != null);
		Phone phone = new Phone((TallatecMIDlet) MIDletBridge.getCurrentMIDlet(),
				new File(home, ".microemulator/filesystem"));
		phone.await(MainMenu.class);
		return phone;
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Displayable current() {
		return display().getCurrent();
	}

	/** Waits until a screen of this type shows, and returns it. */
	public <T> T await(Class<T> type) {
		waitUntil(type.getSimpleName() + ", showing " + current(), () -> type.isInstance(current()));
		return type.cast(current());
	}

	public static void waitUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/** The labels of the current screen's commands. */
	public java.util.List<String> commands() {
		java.util.List<String> labels = new ArrayList<String>();
		for (Object c : commandsOf(current())) {
			labels.add(((Command) c).getLabel());
		}
		return labels;
	}

	/** Presses the current screen's command with this label. */
	public void press(String label) {
		Displayable d = current();
		for (Object c : commandsOf(d)) {
			if (((Command) c).getLabel().equals(label)) {
				display().commandAction((Command) c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle() + ": " + commands());
	}

	/** Chooses the entry of the current List that reads text. */
	public void choose(String text) {
		List list = await(List.class);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(text)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no entry " + text + " in " + entries(list));
	}

	/** The texts of a List or ChoiceGroup. */
	public static java.util.List<String> entries(Choice choice) {
		java.util.List<String> texts = new ArrayList<String>();
		for (int i = 0; i < choice.size(); i++) {
			texts.add(choice.getString(i));
		}
		return texts;
	}

	/** Sets a choice on a form the way the user's key does, telling the form's listener. */
	public static void tick(Form form, Choice choice, int index, boolean on) throws Exception {
		choice.setSelectedIndex(index, on);
		Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
		fire.setAccessible(true);
		fire.invoke(form, choice);
	}

	/** The nth item of this type on a form, counting from 0. */
	public static <T> T item(Form form, Class<T> type, int nth) {
		for (int i = 0; i < form.size(); i++) {
			if (type.isInstance(form.get(i)) && nth-- == 0) {
				return type.cast(form.get(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " on " + form.getTitle());
	}

	public void assertMenu(String... items) {
		assertEquals(java.util.Arrays.asList(items), entries(await(MainMenu.class)));
	}

	/** The entries in the RMS store, in store order. */
	public static java.util.List<EntryRecord> storedEntries() throws Exception {
		EntryStore store = EntryStore.getInstance();
		store.rebuildEnumeration();
		java.util.List<EntryRecord> all = new ArrayList<EntryRecord>();
		for (EntryRecord e; (e = store.loadEntry()) != null;) {
			all.add(e);
		}
		return all;
	}

	/** The preferences as stored, read anew from RMS. */
	public static PrefsRecord storedPrefs() throws Exception {
		setStatic(org.tallatec.kprefs.PrefsStore.class, "instance", null);
		return BlogPrefs.getInstance().getSettings();
	}

	private static Vector<?> commandsOf(Displayable d) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector<?>) m.invoke(d);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
