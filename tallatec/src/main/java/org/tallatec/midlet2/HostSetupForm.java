/*
 * Form that edits the blog host settings of a PrefsRecord. loadFrom builds the URL field, type
 * choice and optional blog id field from the record, and saveTo copies them back and marks the
 * host as configured, so loadFrom must run first.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

public final class HostSetupForm extends SaveableForm {
	private TextField urlField;

	private ChoiceGroup typeChoice;

	private TextField blogIdField;

	public HostSetupForm(TallatecMIDlet midlet) {
		super("Blog Host Setup", midlet);
	}

	public final void loadFrom(PrefsRecord r) {
		String[] choices = { "TypePad/MovableType", "metaWeblog", "Blogger" };

		this.urlField = new TextField("Full URL:", r.blogUrl, 256, 0);
		this.append(this.urlField);

		this.typeChoice = new ChoiceGroup("Blog Type:", ChoiceGroup.EXCLUSIVE,
				choices, null);
		// blogType is used as the index into the three choices, so it must be 0 to 2.
		this.typeChoice.setSelectedIndex(r.blogType, true);
		this.append(this.typeChoice);

		this.blogIdField = new TextField("Blog ID (optional):", r.currentBlogId, 16, 0);
		this.append(this.blogIdField);
	}

	public final void saveTo(PrefsRecord r) {
		r.blogUrl = urlField.getString();
		r.blogType = this.typeChoice.getSelectedIndex();
		r.hostConfigured = true;

		String strBlogId;
		// An empty blog id leaves the stored id and blogSelected unchanged.
		if (((strBlogId = this.blogIdField.getString()) != null)
				&& (strBlogId.length() > 0)) {
			r.blogSelected = true;
			r.currentBlogId = strBlogId;
		}
	}
}
