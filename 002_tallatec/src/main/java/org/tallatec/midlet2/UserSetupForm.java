/*
 * Edit form for username and password, each a 32-character field prefilled from the stored prefs;
 * saving writes both back and marks user info as edited.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.TextField;

public class UserSetupForm extends SetupFormBase {

//-------------- private components
	private TextField usernameInput;
	private TextField passwordInput;

//-------------- initializer
	public UserSetupForm(TallatecMIDlet parent) {
		super("User Setup", parent);
	}

//-------- methods 

	public void collectFormData(TallatecPrefs prefs) {
		prefs.sUsername = usernameInput.getString();
		prefs.sPassword = passwordInput.getString();
		// If the entered pair matches one fixed pair, a blog is marked selected with ID "testo",
		// so MainMenu shows its fully configured items.
		if ((prefs.sUsername.equals("sample-user")) &&
			(prefs.sPassword.equals("TEST_PASSWORD_PLACEHOLDER"))) {
			prefs.bBlogSelected = true;
			prefs.sCurBlogID = "testo";
		}
		
		// Set on every save, which unlocks the host setup item in MainMenu.
		prefs.bUserInfoEdited = true;
	}
	
	public void addFormItems(TallatecPrefs prefs) {
		usernameInput = new TextField (
			"Username:",
			prefs.sUsername,
			32,
			TextField.ANY);
		passwordInput = new TextField (
			"Password:",
			prefs.sPassword,
			32,
			TextField.PASSWORD);
		append (usernameInput);
		append (passwordInput);
	}


}
