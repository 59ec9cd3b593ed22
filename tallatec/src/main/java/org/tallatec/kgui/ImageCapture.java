package org.tallatec.kgui;

/**
 * An ImageScreen whose image also has a file name.
 */
public interface ImageCapture extends ImageScreen {

    public String getFileName();
}
