package org.tallatec.kgui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Photo selector: a List that browses the file system through FileConnection, first the roots,
 * then a folder's subfolders and image files. Folders and files are read off the event thread; a
 * new listing reaches the List through the navigator's post(new RefreshTask(this)). Choosing an
 * image reads its bytes and hands the panel back with navigator.setScreen(this), as Cancel does
 * with no bytes.
 */
public final class DisplayPanel extends List implements ImageSelector, CommandListener, Runnable {
    /** The entry that goes up one folder. */
    public static final String UP = "..";

    private Navigator navigator;
    private Command cancelCommand;
    /** The folder shown, as "root/dir/"; null while the roots are shown. Event thread only. */
    private String folder;
    /** A folder or file for the worker thread; a folder ends in "/", the roots are null. */
    private String target;
    private String readFolder;
    private Vector readNames;
    private FileConnection connection;
    private byte[] imageBytes;
    private String fileName;

    public DisplayPanel() {
	super("Select Photo", List.IMPLICIT);
	cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	addCommand(cancelCommand);
	setCommandListener(this);
    }

    /**
     * Starts reading the roots, which the navigator then shows.
     */
    public void attach(Navigator mid) {
	navigator = mid;
	read(null);
    }

    public void commandAction(Command c, Displayable d) {
	if (c == cancelCommand) {
	    imageBytes = null;
	    navigator.setScreen(this);
	} else if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
	    String name = getString(getSelectedIndex());
	    if (name.equals(UP)) {
		int cut = folder.lastIndexOf('/', folder.length() - 2);
		read((cut < 0) ? null : folder.substring(0, cut + 1));
	    } else {
		read((folder == null) ? name : folder + name);
	    }
	}
    }

    protected void read(String path) {
	target = path;
	new Thread(this).start();
    }

    public void run() {
	String path = target;
	try {
	    if (path == null || path.endsWith("/")) {
		readFolder(path);
	    } else {
		readImage(path);
	    }
	} catch (IOException ex) {
	    System.out.println("DisplayPanel " + path + ": " + ex);
	} finally {
	    closeConnection();
	}
    }

    /**
     * Lists the roots, or a folder's subfolders and images after an entry to go up. What was read
     * before a failure is still shown.
     */
    protected void readFolder(String path) throws IOException {
	Vector names = new Vector();
	try {
	    Enumeration e;
	    if (path == null) {
		e = FileSystemRegistry.listRoots();
	    } else {
		names.addElement(UP);
		connection = (FileConnection) Connector.open("file:///" + path, Connector.READ);
		e = connection.list();
	    }
	    while (e.hasMoreElements()) {
		String name = (String) e.nextElement();
		if (path == null || name.endsWith("/") || mimeTypeOf(name) != null) {
		    names.addElement(name);
		}
	    }
	} finally {
	    readFolder = path;
	    readNames = names;
	    navigator.post(new RefreshTask(this));
	}
    }

    protected void readImage(String path) throws IOException {
	connection = (FileConnection) Connector.open("file:///" + path, Connector.READ);
	byte[] data = new byte[(int) connection.fileSize()];
	DataInputStream in = connection.openDataInputStream();
	try {
	    in.readFully(data);
	} finally {
	    in.close();
	}
	fileName = connection.getName();
	imageBytes = data;
	navigator.setScreen(this);
    }

    /**
     * Shows the listing the worker thread read last. Runs on the event thread.
     */
    void refresh() {
	folder = readFolder;
	deleteAll();
	for (int i = 0; i < readNames.size(); i++) {
	    append((String) readNames.elementAt(i), null);
	}
    }

    /** null until a file is chosen. */
    public byte[] getImageBytes() {
	return imageBytes;
    }

    /**
     * The picture, scaled down to fit width x height when it is larger.
     */
    public Image getImage(int width, int height) {
	if (imageBytes == null) {
	    return null;
	}
	Image img = Image.createImage(imageBytes, 0, imageBytes.length);
	int w = img.getWidth();
	int h = img.getHeight();
	if (w <= width && h <= height) {
	    return img;
	}
	int sw = width;
	int sh = height;
	if (w * height > h * width) {
	    sh = Math.max(1, h * width / w);
	} else {
	    sw = Math.max(1, w * height / h);
	}
	int[] src = new int[w * h];
	img.getRGB(src, 0, w, 0, 0, w, h);
	int[] dst = new int[sw * sh];
	for (int y = 0; y < sh; y++) {
	    for (int x = 0; x < sw; x++) {
		dst[y * sw + x] = src[(y * h / sh) * w + x * w / sw];
	    }
	}
	return Image.createRGBImage(dst, sw, sh, true);
    }

    public String getFileName() {
	return fileName;
    }

    public String getMimeType() {
	return mimeTypeOf(fileName);
    }

    public String getDescription() {
	return getMimeType();
    }

    /**
     * Lets go of the bytes and any open connection.
     */
    public void activate() {
	imageBytes = null;
	closeConnection();
    }

    protected void closeConnection() {
	FileConnection c = connection;
	connection = null;
	if (c != null) {
	    try {
		c.close();
	    } catch (IOException ignored) {
	    }
	}
    }

    /** The MIME type an image file's extension names, or null for other files. */
    public static String mimeTypeOf(String name) {
	String n = (name == null) ? "" : name.toLowerCase();
	if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
	    return "image/jpeg";
	} else if (n.endsWith(".png")) {
	    return "image/png";
	} else if (n.endsWith(".gif")) {
	    return "image/gif";
	}
	return null;
    }
}
