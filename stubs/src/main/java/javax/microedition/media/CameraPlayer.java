/*
 * Stand-in for the phone's camera: a capture Player that is also its own VideoControl. Each
 * snapshot is a frame generated at the asked size and encoded with the JDK's ImageIO.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Returns null for every mode and argument; in JSR-135 only USE_DIRECT_VIDEO gives null, and
 * USE_GUI_PRIMITIVE gives a GUI object to place on screen, so this stub never shows live video.
 */
final class CameraPlayer implements Player, VideoControl {

	static final int DEFAULT_WIDTH = 160;
	static final int DEFAULT_HEIGHT = 120;

	private int state = UNREALIZED;
	private long frames;

	public void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		state = STARTED;
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if (state == PREFETCHED || state == STARTED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public int getState() {
		return state;
	}

	public Control getControl(String type) {
		return ("VideoControl".equals(type) || VideoControl.class.getName().equals(type)) ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		if (width < 1 || height < 1) {
			throw new MediaException("Bad display size " + width + "x" + height);
		}
	}

	public void setVisible(boolean visible) {
	}

	/** imageType: "encoding=png|jpeg|bmp", optionally followed by "&width=W&height=H". */
	public byte[] getSnapshot(String imageType) throws MediaException {
		checkOpen();
		String encoding = null;
		int width = DEFAULT_WIDTH;
		int height = DEFAULT_HEIGHT;
		String[] parts = (imageType == null) ? new String[0] : imageType.split("&");
		for (int i = 0; i < parts.length; i++) {
			String[] kv = parts[i].split("=", 2);
			try {
				if (kv.length < 2) {
					throw new MediaException("Bad snapshot parameter: " + parts[i]);
				} else if (kv[0].equals("encoding")) {
					encoding = kv[1];
				} else if (kv[0].equals("width")) {
					width = Integer.parseInt(kv[1]);
				} else if (kv[0].equals("height")) {
					height = Integer.parseInt(kv[1]);
				}
			} catch (NumberFormatException ex) {
				throw new MediaException("Bad snapshot size: " + parts[i]);
			}
		}
		String format = "jpeg".equals(encoding) || "jpg".equals(encoding) ? "jpeg"
				: "png".equals(encoding) || "bmp".equals(encoding) ? encoding : null;
		if (format == null || width < 1 || height < 1) {
			throw new MediaException("Unsupported snapshot: " + imageType);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(frame(width, height), format, out);
			return out.toByteArray();
		} catch (IOException ex) {
			throw new MediaException("Snapshot failed: " + ex);
		}
	}

	/** A gradient whose colours move on with each frame. */
	private BufferedImage frame(int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		float hue = (frames++ % 24) / 24f;
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.6f, 0.9f), width, height,
				Color.getHSBColor(hue + 0.5f, 0.6f, 0.4f)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return img;
	}

	private void checkOpen() throws MediaException {
		if (state == CLOSED) {
			throw new MediaException("Player is closed");
		}
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("Live capture has no media time");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-capture";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * The listener is dropped, so nothing is told of the STARTED, STOPPED or CLOSED events that a
	 * JSR-135 Player delivers to its listeners.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}
}
