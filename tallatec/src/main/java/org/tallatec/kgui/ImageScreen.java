/*
 * Screen2 offering image bytes, an Image for a given width and height, a title and a description.
 */
package org.tallatec.kgui;

import javax.microedition.lcdui.Image;

public interface ImageScreen extends Screen2 {

    public byte[] getImageBytes();

    public Image getImage(int width, int height);

    public String getTitle();

    public String getDescription();
}
