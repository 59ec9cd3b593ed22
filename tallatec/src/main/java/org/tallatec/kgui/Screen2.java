package org.tallatec.kgui;

/**
 * A screen hosted through a Navigator, which it receives from attach.
 */
public interface Screen2 {
    // Allow associates to perform navigation of complex screen systems.
    public void attach(Navigator mid);

    public void activate();
}
