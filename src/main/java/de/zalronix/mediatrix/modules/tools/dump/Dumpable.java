/*
 * Implementations return their own text, written as a .dmp archive entry.
 */
package de.zalronix.mediatrix.modules.tools.dump;

public interface Dumpable {
  public String dump();
}
