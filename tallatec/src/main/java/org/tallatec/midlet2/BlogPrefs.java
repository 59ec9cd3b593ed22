package org.tallatec.midlet2;

import org.tallatec.kprefs.PrefsStore;

/**
 * The shared preferences store, holding one PrefsRecord.
 */
public final class BlogPrefs extends PrefsStore {

	public static final BlogPrefs getInstance() {
		if (instance == null) {
			instance = new BlogPrefs();
		}
		return (BlogPrefs) instance;
	}

	protected final void createRecord() {
		this.record = new PrefsRecord();
	}

	/**
	 * The stored settings. When none are stored yet, the defaults are stored and returned.
	 */
	public final PrefsRecord getSettings() {
		return (PrefsRecord) getOrCreateRecord();
	}
}
