package org.tallatec.kgui;

/**
 * A Task is a runnable unit of execution.
 */
public interface Task extends Runnable {
}
