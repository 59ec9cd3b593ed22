/*
 * Tests New Entry and View Cache on the emulated phone, reading back what RMS holds with
 * Phone.storedEntries. write() chooses New Entry, fills the editor through fill() with the fixed
 * CREATED date, saves, and waits for the menu. The menu offers View Cache only once an entry is
 * stored. The second case stores four entries and checks the cache's labels, cut to 16 characters,
 * and which commands each count of ticked rows offers. It also checks that Edit keeps the record
 * id and that Delete removes each ticked row even when two labels are the same.
 */
package org.tallatec.midlet2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** New Entry and View Cache. */
public class EntryTest {

	/**
	 * A fixed instant, so the stored date string and the editor's DateField can be compared with
	 * it.
	 */
	static final Date CREATED = new Date(1234567890000L);

	@Test
	public void newEntrySaveStoresTheFormAndCancelStoresNothing() throws Exception {
		Phone phone = Phone.start(null);
		SetupTest.setupHost(phone, "http://blog.example/xmlrpc.php", 1, "7");

		phone.choose("New Entry");
		EntryEditor editor = phone.await(EntryEditor.class);
		Phone.item(editor, TextField.class, 0).setString("not kept");
		phone.press("Cancel");
		// Cancel stores nothing, and with no stored entry the menu has no View Cache.
		phone.assertMenu("New Entry", "Select Blog", "Setup Host", "Setup User");
		assertEquals(0, Phone.storedEntries().size());

		write(phone, "Holiday", "<p>Sunny", new boolean[] { true, false, true });
		phone.assertMenu("View Cache", "New Entry", "Select Blog", "Setup Host", "Setup User");
		List<EntryRecord> stored = Phone.storedEntries();
		assertEquals(1, stored.size());
		EntryRecord e = stored.get(0);
		assertEquals("Holiday", e.title);
		assertEquals("<p>Sunny", e.body);
		// The date is stored as KDateConverter's string, so CREATED is converted the same way for
		// the comparison.
		assertEquals(org.tallatec.xmlrpc.KDateConverter.dateToIso8601String(CREATED, 3), e.created);
		// Allow Comments, Publish, Convert Breaks
		assertArrayEquals(new boolean[] { true, false, true },
				new boolean[] { e.commentsEnabled, e.published, e.convertBreaks });
		assertEquals(null, e.imageData);
	}

	@Test
	public void viewCacheListsTicksEditsDeletesAndGoesBack() throws Exception {
		Phone phone = Phone.start(null);
		SetupTest.setupHost(phone, "http://blog.example/xmlrpc.php", 1, "7");
		write(phone, "A title of more than sixteen", "<p>one", new boolean[] { false, true, false });
		// An empty title makes the label come from the body: "<p>body stands i".
		write(phone, "", "<p>body stands in for the title", new boolean[] { false, true, false });
		write(phone, "Third", "<p>three", new boolean[] { true, true, true });
		// The first 16 characters match the first entry's, so two rows read "A title of more " and
		// only three distinct labels are checked.
		write(phone, "A title of more than sixteen, again", "<p>two", new boolean[] { false, true, false });

		phone.choose("View Cache");
		CachedEntriesForm cache = phone.await(CachedEntriesForm.class);
		ChoiceGroup rows = Phone.item(cache, ChoiceGroup.class, 0);
		List<String> labels = Phone.entries(rows);
		assertEquals(4, labels.size());
		assertTrue(labels.containsAll(Arrays.asList("A title of more ", "<p>body stands i", "Third")));
		// With nothing ticked, Back is the only command.
		assertEquals(Arrays.asList("Back"), phone.commands());

		int third = labels.indexOf("Third");
		Phone.tick(cache, rows, third, true);
		assertTrue(phone.commands().containsAll(Arrays.asList("Edit", "Post", "Delete")));
		Phone.tick(cache, rows, labels.indexOf("A title of more "), true);
		assertTrue(phone.commands().containsAll(Arrays.asList("Post", "Delete")));
		// Edit is offered only while exactly one row is ticked.
		assertFalse(phone.commands().contains("Edit"));
		// Unticking leaves "Third" as the only ticked row, so Edit opens that entry.
		Phone.tick(cache, rows, labels.indexOf("A title of more "), false);

		// Edit shows the stored entry; its Save updates the same record
		int id = stored("Third").getRecordId();
		phone.press("Edit");
		EntryEditor editor = phone.await(EntryEditor.class);
		assertEquals("Third", Phone.item(editor, TextField.class, 0).getString());
		assertEquals("<p>three", Phone.item(editor, TextField.class, 1).getString());
		// Both dates are cut to whole seconds before they are compared.
		assertEquals(CREATED.getTime() / 1000, Phone.item(editor, DateField.class, 0).getDate().getTime() / 1000);
		boolean[] options = new boolean[3];
		Phone.item(editor, ChoiceGroup.class, 0).getSelectedFlags(options);
		assertArrayEquals(new boolean[] { true, true, true }, options);
		Phone.item(editor, TextField.class, 0).setString("Third, edited");
		phone.press("Save");
		phone.await(MainMenu.class);
		assertEquals(4, Phone.storedEntries().size());
		// Save after Edit updates the same record: the count stays 4 and the id is unchanged.
		assertEquals(id, stored("Third, edited").getRecordId());

		// Delete removes the ticked entries, each row its own, though two read the same; Back
		// returns to the menu
		phone.choose("View Cache");
		cache = phone.await(CachedEntriesForm.class);
		rows = Phone.item(cache, ChoiceGroup.class, 0);
		labels = Phone.entries(rows);
		Phone.tick(cache, rows, labels.indexOf("A title of more "), true);
		// lastIndexOf ticks the second row with the same label, so each of the two entries must be
		// deleted through its own row.
		Phone.tick(cache, rows, labels.lastIndexOf("A title of more "), true);
		Phone.tick(cache, rows, labels.indexOf("<p>body stands i"), true);
		phone.press("Delete");
		phone.await(MainMenu.class);
		List<EntryRecord> stored = Phone.storedEntries();
		// Three ticked rows are removed, leaving only the edited "Third".
		assertEquals(1, stored.size());
		assertEquals("Third, edited", stored.get(0).title);
		phone.choose("View Cache");
		assertEquals(Arrays.asList("Third, edited"),
				Phone.entries(Phone.item(phone.await(CachedEntriesForm.class), ChoiceGroup.class, 0)));
		phone.press("Back");
		phone.assertMenu("View Cache", "New Entry", "Select Blog", "Setup Host", "Setup User");
	}

	static EntryRecord stored(String title) throws Exception {
		for (EntryRecord e : Phone.storedEntries()) {
			if (e.title.equals(title)) {
				return e;
			}
		}
		// No stored entry has this title, so the calling test fails here.
		throw new AssertionError("no stored entry " + title);
	}

	/** New Entry from the menu: fills in the form and saves it. */
	static void write(Phone phone, String title, String body, boolean[] options) throws Exception {
		phone.choose("New Entry");
		fill(phone.await(EntryEditor.class), title, body, options);
		phone.press("Save");
		phone.await(MainMenu.class);
	}

	/** Fills in the editor's form, dated CREATED. */
	static void fill(EntryEditor editor, String title, String body, boolean[] options) {
		Phone.item(editor, TextField.class, 0).setString(title);
		Phone.item(editor, TextField.class, 1).setString(body);
		Phone.item(editor, DateField.class, 0).setDate(CREATED);
		Phone.item(editor, ChoiceGroup.class, 0).setSelectedFlags(options);
	}
}
