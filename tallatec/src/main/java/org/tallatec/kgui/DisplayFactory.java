/*
 * Builds a new DisplayPanel on each call, keeping no shared state.
 */
package org.tallatec.kgui;

public final class DisplayFactory {
    public static final DisplayPanel create() {
	return new DisplayPanel();
    }
}
