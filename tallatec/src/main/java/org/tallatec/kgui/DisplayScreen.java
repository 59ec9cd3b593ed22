/*
 * Marker interface: a Screen2 with no methods of its own.
 */
package org.tallatec.kgui;

public interface DisplayScreen extends Screen2 {
}
