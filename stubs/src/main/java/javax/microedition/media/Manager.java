/*
 * Stand-in for the phone's camera: takes the place of the emulator's Manager (stubs come first on
 * the class path) and opens the camera for "capture://video". The emulator plays no media the
 * program uses, so any other locator is refused.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator)) {
			return new CameraPlayer();
		}
		throw new MediaException("No player for " + locator);
	}
}
