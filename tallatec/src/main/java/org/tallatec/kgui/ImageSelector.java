package org.tallatec.kgui;

/**
 * An ImageCapture that also tells the MIME type of the chosen image.
 */
public interface ImageSelector extends ImageCapture {

    public String getMimeType();
}
