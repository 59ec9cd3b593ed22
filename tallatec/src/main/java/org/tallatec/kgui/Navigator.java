package org.tallatec.kgui;

import javax.microedition.lcdui.Displayable;

/**
 * Supports Screen object attachment to a hosting widget, most generally, after construction.
 *
 */
public interface Navigator {
    /**
     * Screens switch the host to another Screen2 or a plain Displayable.
     */
    public void setScreen(Screen2 next);
    public void setDisplayable(Displayable next);
    public void post(Runnable run);
}
