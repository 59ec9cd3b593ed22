/*
 * Hands out a fresh VideoSnapshotCanvas, typed as ImageScreen, on every call.
 */
package org.tallatec.kgui;

import org.tallatec.midlet2.VideoSnapshotCanvas;

public final class MidletFactory {
    public static final ImageScreen create() {
	return new VideoSnapshotCanvas();
    }
}
