/*
 * Drives the phone through setup, writing entries and posting against a local Responder, then
 * checks the XML-RPC calls it recorded and what is left in the entry store. One answer function
 * serves both uploads and posts, so a single server covers every test that uses it. postAll ticks
 * every cached row before pressing Post, so the whole cache is posted at once. Each test opens its
 * Responder in try-with-resources, so the server stops when the test ends, even when an assertion
 * fails.
 */
package org.tallatec.midlet2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;
import org.tallatec.xmlrpc.KDateConverter;

/** Post from the editor and from View Cache, against a responder. */
public class PostTest {

	/**
	 * The URL the responder hands back for an upload; the View Cache test expects the posted
	 * description to start with an img tag pointing here.
	 */
	static final String MEDIA_URL = "http://127.0.0.1/uploads/beach.png";

	/** A media answer shaped like WordPress's: an array nested in a struct before the url. */
	static Object answer(Responder.Call call) {
		// Any method other than newMediaObject gets the plain string "101", so both
		// metaWeblog.newPost and blogger.newPost calls succeed. The nested array inside metadata
		// checks that the client's reader can step past it to reach url.
		return call.method.equals("metaWeblog.newMediaObject") ? Responder.struct("id", "5", "metadata",
				Responder.struct("width", 60, "keywords", Collections.emptyList()), "url", MEDIA_URL) : "101";
	}

	@Test
	public void postFromTheEditorSendsTheEntryAsEnteredAndEmptiesTheCache() throws Exception {
		try (Responder server = new Responder(PostTest::answer)) {
			Phone phone = Phone.start(null);
			SetupTest.setupHost(phone, server.url(), 1, "5");
			phone.choose("New Entry");
			EntryTest.fill(phone.await(EntryEditor.class), "Hello", "<p>World", new boolean[] { false, true, true });
			phone.press("Post");
			phone.await(StatusDialog.class);
			phone.assertMenu("New Entry", "Select Blog", "Setup Host", "Setup User");

			assertEquals(Arrays.asList("metaWeblog.newPost"), server.methods());
			// The params are the blog id, user, password, a struct holding the title and HTML as
			// typed with the creation date formatted through KDateConverter, and a final true.
			assertEquals(Arrays.asList("5", SetupTest.USER, SetupTest.PASSWORD,
					Responder.struct("title", "Hello", "description", "<p>World",
							"dateCreated", KDateConverter.dateToIso8601String(EntryTest.CREATED, 3),
							"mt_allow_comments", 0, "mt_convert_breaks", 1),
					true), server.calls.get(0).params);
			assertEquals(0, Phone.storedEntries().size());
		}
	}

	@Test
	public void postFromViewCacheUploadsThePhotoFirstAndBloggerGetsItsOwnCall() throws Exception {
		try (Responder server = new Responder(PostTest::answer)) {
			Phone phone = Phone.start(null);
			byte[] png = PhotoTest.photos(phone, 60, 40);
			SetupTest.setupHost(phone, server.url(), 0, "5");
			PhotoTest.entryWithPhoto(phone, "beach.png");
			EntryTest.write(phone, "Plain", "<p>plain", new boolean[] { false, true, false });
			postAll(phone);
			phone.await(StatusDialog.class);
			phone.await(MainMenu.class);

			// Three calls: one upload for the photo entry and one newPost for each of the two
			// entries.
			assertEquals(3, server.calls.size());
			// The upload's position is looked up rather than fixed, because the check only needs
			// the post carrying the photo to come right after it, at media + 1.
			int media = server.methods().indexOf("metaWeblog.newMediaObject");
			assertEquals(Arrays.asList("5", SetupTest.USER, SetupTest.PASSWORD),
					server.calls.get(media).params.subList(0, 3));
			Map<?, ?> file = (Map<?, ?>) server.calls.get(media).params.get(3);
			assertEquals("beach.png", file.get("name"));
			assertEquals("image/png", file.get("type"));
			// The responder decodes base64 back to byte[], so the upload must carry exactly the
			// PNG bytes written to the phone's files.
			assertArrayEquals(png, (byte[]) file.get("bits"));
			Map<?, ?> withPhoto = (Map<?, ?>) server.calls.get(media + 1).params.get(3);
			assertEquals("beach.png", withPhoto.get("title"));
			assertTrue((String) withPhoto.get("description"), ((String) withPhoto.get("description"))
					.startsWith("<img src=\"" + MEDIA_URL + "\""));
			assertEquals(2, Collections.frequency(server.methods(), "metaWeblog.newPost"));
			assertEquals(0, Phone.storedEntries().size());

			SetupTest.setupHost(phone, server.url(), 2, "5");
			EntryTest.write(phone, "Blogger", "<p>text", new boolean[] { false, false, false });
			postAll(phone);
			phone.await(StatusDialog.class);
			phone.await(MainMenu.class);
			// Index 3 is the first call made after the three checked above.
			Responder.Call call = server.calls.get(3);
			assertEquals("blogger.newPost", call.method);
			// The blogger call has no struct: the title is wrapped in title tags in front of the
			// content, and the app key comes first.
			assertEquals(Arrays.asList(BlogPublisher.APPKEY, "5", SetupTest.USER, SetupTest.PASSWORD,
					"<title>Blogger</title><p>text", false), call.params);
		}
	}

	@Test
	public void aRefusedPostEndsTheTaskAndKeepsTheEntries() throws Exception {
		// Every call is refused, so the very first newPost fails.
		try (Responder server = new Responder(call -> new Responder.Fault(500, "Post refused"))) {
			Phone phone = Phone.start(null);
			SetupTest.setupHost(phone, server.url(), 1, "5");
			EntryTest.write(phone, "One", "<p>1", new boolean[] { false, true, false });
			EntryTest.write(phone, "Two", "<p>2", new boolean[] { false, true, false });
			postAll(phone);
			assertEquals("Post refused", phone.await(Alert.class).getString());
			// Only one call is recorded, so posting stops at the refusal and both entries stay in
			// the store.
			assertEquals(Arrays.asList("metaWeblog.newPost"), server.methods());
			assertEquals(2, Phone.storedEntries().size());
		}
	}

	/** View Cache, every entry ticked, Post. */
	static void postAll(Phone phone) throws Exception {
		phone.choose("View Cache");
		CachedEntriesForm cache = phone.await(CachedEntriesForm.class);
		ChoiceGroup rows = Phone.item(cache, ChoiceGroup.class, 0);
		for (int i = 0; i < rows.size(); i++) {
			Phone.tick(cache, rows, i, true);
		}
		phone.press("Post");
	}
}
