/*
 * Starts a fresh phone in each test and walks the setup forms, checking which main-menu entries
 * appear after each save and what the stored PrefsRecord holds. setupHost is shared with the other
 * test classes. It saves USER and PASSWORD first when the menu lacks Setup Host, then fills the
 * host form's URL, type index and blog id, and waits until the main menu is back. Exit is checked
 * by polling, because the MIDlet is torn down asynchronously.
 */
package org.tallatec.midlet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Start, the setup forms and the menu that grows with them, Exit. */
public class SetupTest {

	@Test
	public void startShowsMainMenuWithOnlySetupUser() throws Exception {
		Phone phone = Phone.start(null);
		assertEquals("Main Menu", phone.current().getTitle());
		// A fresh start offers Setup User only.
		phone.assertMenu("Setup User");
	}

	@Test
	public void setupUserSaveStoresLoginAndCancelStoresNothing() throws Exception {
		Phone phone = Phone.start(null);
		phone.choose("Setup User");
		UserSetupForm form = phone.await(UserSetupForm.class);
		Phone.item(form, TextField.class, 0).setString("typed");
		phone.press("Cancel");
		phone.assertMenu("Setup User");
		// Cancel must leave the typed name unsaved.
		assertFalse("typed".equals(Phone.storedPrefs().username));

		phone.choose("Setup User");
		form = phone.await(UserSetupForm.class);
		Phone.item(form, TextField.class, 0).setString("alice");
		Phone.item(form, TextField.class, 1).setString("secret");
		phone.press("Save");
		phone.assertMenu("Setup Host", "Setup User");

		PrefsRecord stored = Phone.storedPrefs();
		assertEquals("alice", stored.username);
		assertEquals("secret", stored.password);
		// A MainMenu built anew on the same MIDlet shows the same two entries.
		assertEquals(java.util.Arrays.asList("Setup Host", "Setup User"),
				Phone.entries(new MainMenu(phone.midlet)));
	}

	@Test
	public void setupHostStoresHostAndABlogIdCompletesTheMenu() throws Exception {
		Phone phone = Phone.start(null);
		// An empty blog id stores the host without selecting a blog, so New Entry is still absent.
		setupHost(phone, "http://blog.example/xmlrpc.php", 1, "");
		phone.assertMenu("Select Blog", "Setup Host", "Setup User");
		PrefsRecord stored = Phone.storedPrefs();
		assertEquals("http://blog.example/xmlrpc.php", stored.blogUrl);
		assertEquals(1, stored.blogType);
		assertFalse(stored.blogSelected);

		setupHost(phone, "http://blog.example/xmlrpc.php", 2, "42");
		// A non-empty id selects the blog, and New Entry appears.
		phone.assertMenu("New Entry", "Select Blog", "Setup Host", "Setup User");
		assertEquals("42", Phone.storedPrefs().currentBlogId);

		// an empty blog id leaves the selection as it was
		setupHost(phone, "http://other.example/xmlrpc.php", 0, "");
		stored = Phone.storedPrefs();
		assertTrue(stored.blogSelected);
		assertEquals("42", stored.currentBlogId);
		assertEquals("http://other.example/xmlrpc.php", stored.blogUrl);
	}

	@Test
	public void exitDestroysTheMIDlet() throws Exception {
		Phone phone = Phone.start(null);
		phone.press("Exit");
		// Both conditions are needed: the worker is cleared and the emulator no longer reports
		// this MIDlet as current.
		Phone.waitUntil("the MIDlet to be destroyed", () -> phone.midlet.worker == null
				&& org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	/**
	 * PostTest checks that each call carries these credentials.
	 */
	static final String USER = "poster";

	static final String PASSWORD = "poster-pass";

	/** Setup Host through its form; the user is set up first when the menu lacks Setup Host. */
	static void setupHost(Phone phone, String url, int type, String blogId) throws Exception {
		// Skipping the user form once Setup Host is listed lets a test call setupHost again, as
		// PostTest does when it switches host type.
		if (!Phone.entries(phone.await(MainMenu.class)).contains("Setup Host")) {
			phone.choose("Setup User");
			UserSetupForm user = phone.await(UserSetupForm.class);
			Phone.item(user, TextField.class, 0).setString(USER);
			Phone.item(user, TextField.class, 1).setString(PASSWORD);
			phone.press("Save");
		}
		phone.choose("Setup Host");
		HostSetupForm form = phone.await(HostSetupForm.class);
		Phone.item(form, TextField.class, 0).setString(url);
		// The type is an index into the host form's choice group.
		Phone.item(form, ChoiceGroup.class, 0).setSelectedIndex(type, true);
		Phone.item(form, TextField.class, 1).setString(blogId);
		phone.press("Save");
		phone.await(MainMenu.class);
	}
}
