/*
 * Last-in-first-out stack of string keys backed by a Vector; pop takes the most recently pushed
 * key, and contains checks membership with equals.
 */
package de.zalronix.mediatrix.modules.tools.ixedit;

import java.util.Vector;

public class AttributStack {

  private Vector stack = new Vector();

  public AttributStack() {
  }

  public boolean contains(String key) {
    return stack.contains(key);
  }

  public void clear() {
    stack.clear();
  }

  public void push(String key) {
    stack.addElement(key);
  }

  /**
   * On an empty stack the index size()-1 is -1 and get throws, so check hasMore first.
   */
  public String pop() {
    String s = (String) stack.get(stack.size() - 1);
    stack.remove(stack.size() - 1);
    return s;
  }

  public boolean hasMore() {
    return stack.size() > 0;
  }

}
