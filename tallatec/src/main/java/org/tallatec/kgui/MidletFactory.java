package org.tallatec.kgui;

import org.tallatec.midlet2.VideoSnapshotCanvas;

public final class MidletFactory {
    public static final ImageScreen create() {
	ImageScreen m = null;

	// Always returns a new VideoSnapshotCanvas as the ImageScreen.
	if ((m = new VideoSnapshotCanvas()) != null) {
	    return m;
	}

	return m;
    }
}
