package org.tallatec.midlet2;

import org.tallatec.kgui.Navigator;

/**
 * The navigator that the MIDlet hands to its forms and the entry editor.
 */
public interface BlogListener extends Navigator {
}
