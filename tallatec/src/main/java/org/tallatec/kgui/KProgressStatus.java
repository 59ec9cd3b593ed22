package org.tallatec.kgui;

/**
 * Implemented by network clients that report their progress to the GUI.
 */
public interface KProgressStatus {
}
