/*
 * Runnable that refreshes its DisplayPanel when run, doing nothing if the target is null.
 */
package org.tallatec.kgui;

final class RefreshTask implements Runnable {
    DisplayPanel target;

    public RefreshTask(DisplayPanel target) {
	this.target = target;
    }

    public final void run() {
	if (null != target) {
	    target.refresh();
	}
    }
}
