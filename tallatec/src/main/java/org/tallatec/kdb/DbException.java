/*
 * Checked exception carrying only a message; the int code is not kept.
 */
package org.tallatec.kdb;

public final class DbException extends Exception {

    public DbException(int code, String msg) {
	super(msg);
    }
}
