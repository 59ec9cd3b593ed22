package org.tallatec.midlet2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.tallatec.kgui.DisplayPanel;

/** Select Photo from the phone's files, and a cached entry's photo in the editor. */
public class PhotoTest {

	@Test
	public void selectPhotoBrowsesFoldersAndPutsTheChosenImageInTheEntry() throws Exception {
		Phone phone = Phone.start(null);
		byte[] png = photos(phone, 400, 300);
		SetupTest.setupHost(phone, "http://blog.example/xmlrpc.php", 1, "3");
		phone.choose("New Entry");
		EntryEditor editor = phone.await(EntryEditor.class);

		// up from a root's folder to the roots; Cancel brings no photo
		phone.press("Select Photo");
		listing(phone, "c/");
		phone.choose("c/");
		listing(phone, "..", "photos/");
		phone.choose("..");
		listing(phone, "c/");
		phone.press("Cancel");
		phone.await(EntryEditor.class);
		assertFalse(editor.get(0) instanceof ImageItem);

		choosePhoto(phone, editor, "beach.png");
		// the picture is scaled down to fit 320x240, and names an empty title
		assertEquals(editor, phone.await(EntryEditor.class));
		ImageItem photo = (ImageItem) editor.get(0);
		assertEquals(320, photo.getImage().getWidth());
		assertEquals(240, photo.getImage().getHeight());
		assertEquals("beach.png", Phone.item(editor, TextField.class, 0).getString());
		EntryRecord stored = Phone.storedEntries().get(0);
		assertArrayEquals(png, stored.imageData);
		assertEquals("beach.png", stored.imageName);
		assertEquals("image/png", stored.imageMimeType);
	}

	@Test
	public void editingACachedEntryShowsItsPhoto() throws Exception {
		Phone phone = Phone.start(null);
		photos(phone, 200, 100);
		SetupTest.setupHost(phone, "http://blog.example/xmlrpc.php", 1, "3");
		entryWithPhoto(phone, "beach.png");

		phone.choose("View Cache");
		CachedEntriesForm cache = phone.await(CachedEntriesForm.class);
		Phone.tick(cache, Phone.item(cache, ChoiceGroup.class, 0), 0, true);
		phone.press("Edit");
		EntryEditor editor = phone.await(EntryEditor.class);
		assertTrue(editor.get(0) instanceof ImageItem);
		assertEquals(200, ((ImageItem) editor.get(0)).getImage().getWidth());
		assertEquals("beach.png", Phone.item(editor, TextField.class, 0).getString());

		// a stored photo that is no image shows the file icon
		EntryRecord broken = EntryStore.getInstance().createEntry();
		broken.created = Phone.storedEntries().get(0).created;
		broken.imageData = "not an image".getBytes();
		EntryStore.getInstance().save(broken);
		phone.press("Cancel");
		phone.choose("View Cache");
		cache = phone.await(CachedEntriesForm.class);
		ChoiceGroup rows = Phone.item(cache, ChoiceGroup.class, 0);
		Phone.tick(cache, rows, Phone.entries(rows).indexOf(""), true);
		phone.press("Edit");
		editor = phone.await(EntryEditor.class);
		assertEquals(32, ((ImageItem) editor.get(0)).getImage().getWidth());
	}

	/** Fills the phone's root c/ with photos/beach.png, of this size, photos/sun.jpg and a text file. */
	static byte[] photos(Phone phone, int width, int height) throws Exception {
		File dir = new File(phone.fsRoot, "c/photos");
		dir.mkdirs();
		byte[] png = image("png", width, height);
		Files.write(new File(dir, "beach.png").toPath(), png);
		Files.write(new File(dir, "sun.jpg").toPath(), image("jpeg", 40, 30));
		Files.write(new File(phone.fsRoot, "c/notes.txt").toPath(), "not a photo".getBytes());
		return png;
	}

	static byte[] image(String format, int width, int height) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		img.setRGB(width / 2, height / 2, 0xff8800);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** New Entry with the photo c/photos/name, saved by choosing it. */
	static void entryWithPhoto(Phone phone, String name) throws Exception {
		phone.choose("New Entry");
		choosePhoto(phone, phone.await(EntryEditor.class), name);
		phone.press("Save");
		phone.await(MainMenu.class);
	}

	/** Select Photo in the editor, then c/, photos/ and name. */
	static void choosePhoto(Phone phone, EntryEditor editor, String name) {
		phone.press("Select Photo");
		listing(phone, "c/");
		phone.choose("c/");
		listing(phone, "..", "photos/");
		phone.choose("photos/");
		listing(phone, "..", "beach.png", "sun.jpg");
		phone.choose(name);
		Phone.waitUntil("the photo", () -> editor.get(0) instanceof ImageItem);
		phone.await(EntryEditor.class);
	}

	/** Waits for the selector to list these entries, in any order. */
	static void listing(Phone phone, String... names) {
		DisplayPanel panel = phone.await(DisplayPanel.class);
		Phone.waitUntil("the listing " + Arrays.asList(names) + ", not " + Phone.entries(panel),
				() -> new HashSet<String>(Phone.entries(panel)).equals(new HashSet<String>(Arrays.asList(names))));
	}
}
