/*
 * Drives Select Blog on the emulated phone against a Responder whose handler answers each call,
 * and checks the listed blogs, the stored choice and the call that was made. Each case starts a
 * fresh Phone and sets the host with SetupTest.setupHost. It then chooses Select Blog and waits
 * for StatusDialog, followed by BlogSelector or, on failure, an Alert. failure() gathers the alert
 * text for a fault, an empty blog list and a port with no listener, and checks that the worker's
 * progress and code are back at 0.
 */
package org.tallatec.midlet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/** Select Blog against a responder, and the ways it fails. */
public class BlogTest {

	static final List<Object> BLOGS = Arrays.asList(
			Responder.struct("blogid", "1", "blogName", "First blog", "url", "http://b/1"),
			Responder.struct("blogid", "2", "blogName", "Second blog", "url", "http://b/2"));

	@Test
	public void selectBlogListsTheBlogsAndStoresTheChoice() throws Exception {
		try (Responder server = new Responder(call -> BLOGS)) {
			Phone phone = Phone.start(null);
			SetupTest.setupHost(phone, server.url(), 1, "");

			ChoiceGroup blogs = selectBlog(phone);
			assertEquals(Arrays.asList("First blog", "Second blog"), Phone.entries(blogs));
			blogs.setSelectedIndex(1, true);
			phone.press("Save");
			phone.assertMenu("New Entry", "Select Blog", "Setup Host", "Setup User");
			// storedPrefs reads the preferences anew from RMS, so this checks what Save wrote:
			// index 1, the second blog, gives blogid "2".
			assertEquals("2", Phone.storedPrefs().currentBlogId);

			// Opening Select Blog again preselects the stored blog.
			assertEquals(1, selectBlog(phone).getSelectedIndex());
			Responder.Call call = server.calls.get(0);
			assertEquals("blogger.getUsersBlogs", call.method);
			assertEquals(Arrays.asList(BlogPublisher.APPKEY, SetupTest.USER, SetupTest.PASSWORD), call.params);
		}
	}

	@Test
	public void selectBlogFollowsARedirectOnTheSameScheme() throws Exception {
		for (boolean secure : new boolean[] { false, true }) {
			try (Responder server = new Responder(call -> BLOGS, secure)) {
				Phone phone = Phone.start(null);
				// The host path is /moved, not /xmlrpc.php, and both blogs must still arrive, for
				// a plain server and for a secure one.
				SetupTest.setupHost(phone, server.url().replace("/xmlrpc.php", "/moved"), 1, "");
				assertEquals(2, selectBlog(phone).size());
			}
		}
	}

	@Test
	public void selectBlogFailuresShowTheirMessageOverANewMenu() throws Exception {
		try (Responder server = new Responder(call -> new Responder.Fault(403, "Incorrect username or password."))) {
			assertEquals("Incorrect username or password.", failure(server.url()));
		}
		try (Responder server = new Responder(call -> new Responder.Fault(4, "Wrong login, try again"))) {
			// Fault 4 shows the program's own message rather than the server's string, while 403
			// shows the server's text.
			assertEquals("Bad username or password.", failure(server.url()));
		}
		try (Responder server = new Responder(call -> Collections.emptyList())) {
			assertEquals("User has no blogs. You may need to create some.", failure(server.url()));
		}
		int closedPort;
		// The port is taken from a socket that is closed again at once, so nothing listens there
		// and connecting fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		assertEquals("Could not connect to server.", failure("http://127.0.0.1:" + closedPort + "/xmlrpc.php"));
	}

	/** Select Blog from the menu: the progress dialog, then the selector's choices. */
	static ChoiceGroup selectBlog(Phone phone) {
		phone.choose("Select Blog");
		phone.await(StatusDialog.class);
		return Phone.item(phone.await(BlogSelector.class), ChoiceGroup.class, 0);
	}

	/** Select Blog against url: the alert's text, once its dismissal has shown the menu. */
	static String failure(String url) throws Exception {
		Phone phone = Phone.start(null);
		SetupTest.setupHost(phone, url, 1, "");
		phone.choose("Select Blog");
		phone.await(StatusDialog.class);
		Alert alert = phone.await(Alert.class);
		assertEquals("Failed", alert.getTitle());
		phone.press(phone.commands().get(0));
		phone.assertMenu("Select Blog", "Setup Host", "Setup User");
		// Dismissing the alert must leave the worker cleared, as BlogPublisher.cancel does, so the
		// next task starts from 0.
		assertTrue(phone.midlet.worker.getProgress() == 0 && phone.midlet.worker.getErrorCode() == 0);
		return alert.getString();
	}
}
