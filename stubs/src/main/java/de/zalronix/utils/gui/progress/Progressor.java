/* Stand-in for the utils library (outside code): receives progress reports of long tasks. */
package de.zalronix.utils.gui.progress;

/** Receives progress reports of a long task. */
public interface Progressor {
}
