/*
 * Marker interface that adds no members to Screen2; RecordListForm implements it.
 */
package org.tallatec.midlet2;

import org.tallatec.kgui.Screen2;

public interface ReturnableForm extends Screen2 {
}
