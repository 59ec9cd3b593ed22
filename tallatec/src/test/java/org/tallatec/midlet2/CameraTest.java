package org.tallatec.midlet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

/** Capture Photo with the camera stand-in. */
public class CameraTest {

	@Test
	public void captureAtASizeReviewsResetsAndSavesAJpeg() throws Exception {
		// With both jpeg and png listed, the saved photo is expected to be a JPEG.
		Phone phone = newEntry("encoding=jpeg encoding=png");
		EntryEditor editor = phone.await(EntryEditor.class);

		// Cancel in live view: back to the editor with no photo, the camera closed
		VideoSnapshotCanvas camera = liveView(phone);
		Player player = camera.player;
		phone.press("Cancel");
		phone.await(EntryEditor.class);
		assertFalse(editor.get(0) instanceof ImageItem);
		// Cancel must close the player it opened, not just leave the canvas.
		assertEquals(Player.CLOSED, player.getState());

		camera = liveView(phone);
		phone.press("320x240");
		phone.press("Capture");
		assertEquals(CameraCanvas.STATE_REVIEW, camera.state);
		assertTrue(phone.commands().containsAll(Arrays.asList("Save", "Reset", "Cancel")));
		assertFalse(phone.commands().contains("Capture"));
		phone.press("Reset");
		assertEquals(CameraCanvas.STATE_LIVE_VIEW, camera.state);
		assertTrue(phone.commands().contains("Capture"));
		phone.press("Capture");
		phone.press("Save");
		phone.await(EntryEditor.class);

		assertTrue(editor.get(0) instanceof ImageItem);
		EntryRecord stored = Phone.storedEntries().get(0);
		assertEquals("image/jpeg", stored.imageMimeType);
		// The name is passed as the message, so a failure shows the actual name.
		assertTrue(stored.imageName, stored.imageName.matches("img_\\d+\\.jpg"));
		assertEquals(stored.imageName, Phone.item(editor, TextField.class, 0).getString());
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(stored.imageData));
		assertEquals(320, jpeg.getWidth());
		assertEquals(240, jpeg.getHeight());
		assertEquals("JPEG", formatOf(stored.imageData));
	}

	@Test
	public void aPhoneListingOnlyPngCapturesPng() throws Exception {
		Phone phone = newEntry("encoding=png");
		liveView(phone);
		phone.press("Capture");
		phone.press("Save");
		phone.await(EntryEditor.class);
		EntryRecord stored = Phone.storedEntries().get(0);
		assertEquals("image/png", stored.imageMimeType);
		assertTrue(stored.imageName, stored.imageName.matches("img_\\d+\\.png"));
		assertEquals("PNG", formatOf(stored.imageData));
	}

	/** A phone listing these snapshot encodings, showing a new entry's editor. */
	static Phone newEntry(String encodings) throws Exception {
		Phone phone = Phone.start(encodings);
		SetupTest.setupHost(phone, "http://blog.example/xmlrpc.php", 1, "3");
		phone.choose("New Entry");
		phone.await(EntryEditor.class);
		return phone;
	}

	static VideoSnapshotCanvas liveView(Phone phone) {
		phone.press("Capture Photo");
		VideoSnapshotCanvas camera = phone.await(VideoSnapshotCanvas.class);
		assertEquals(CameraCanvas.STATE_LIVE_VIEW, camera.state);
		assertEquals(Player.STARTED, camera.player.getState());
		return camera;
	}

	static String formatOf(byte[] data) throws Exception {
		// The format is taken from the ImageIO reader that recognises the bytes, not from the
		// stored name or MIME type.
		return ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(data)))
				.next().getFormatName().toUpperCase();
	}
}
