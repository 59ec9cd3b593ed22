package org.tallatec.kgui;

public final class DisplayFactory {
    public static final DisplayPanel create() {

	DisplayPanel m = null;

	// Always returns a new panel, since new never yields null.
	if ((m = new DisplayPanel()) != null) {
	    return m;
	}

	return m;
    }
}
