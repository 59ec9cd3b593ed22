package org.tallatec.midlet2;

import org.tallatec.kprefs.KPrefsDB;

public class TallatecPrefsDB extends KPrefsDB {

	/**
	 * Lazily creates one shared instance in the inherited prefsCache; later calls return that same
	 * object.
	 */
	public static TallatecPrefsDB getDB() {
		if (prefsCache == null)
			prefsCache = new TallatecPrefsDB();
		return (TallatecPrefsDB)prefsCache;
	}

    // Accessors
	// The returned record is guaranteed not to be null.
	public TallatecPrefs getTallatecPrefsRecord() {
        return (TallatecPrefs)super.getPrefsRecordAlways();
	}

	/**
	 * Supplies the concrete record type when no stored prefs exist.
	 */
	protected void loadBlankPrefs() {
		prefsData = new TallatecPrefs();
	}


}
