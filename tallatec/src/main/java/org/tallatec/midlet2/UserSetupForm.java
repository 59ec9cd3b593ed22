/*
 * Form that edits the stored username and password. loadFrom appends two text fields filled from a
 * PrefsRecord, and saveTo copies them back and marks the user as configured, so loadFrom must run
 * before saveTo.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.TextField;

public final class UserSetupForm extends SaveableForm {
	private TextField usernameField;

	private TextField passwordField;

	public UserSetupForm(TallatecMIDlet midlet) {
		super("User Setup", midlet);
	}

	public final void saveTo(PrefsRecord r) {
		r.username = this.usernameField.getString();
		r.password = this.passwordField.getString();
		
		// Test account: selects a fixed blog
		if (r.username.equals("demo_user") && r.password.equals("TEST_PASSWORD_PLACEHOLDER")) {
			r.blogSelected = true;
			r.currentBlogId = "testo";
		}
		
		// Set even when the fields are empty, which lets MainMenu offer Setup Host.
		r.userConfigured = true;
	}

	public final void loadFrom(PrefsRecord r) {
		this.usernameField = new TextField("Username:", r.username, 32,
				TextField.ANY);
		this.passwordField = new TextField("Password:", r.password, 32,
				TextField.PASSWORD);

		this.append(this.usernameField);
		this.append(this.passwordField);
	}
}
