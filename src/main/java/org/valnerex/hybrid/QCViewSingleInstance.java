/*
 * Declares one contract: implementing classes must provide a no-argument, void clean() method.
 */
package org.valnerex.hybrid;

public interface QCViewSingleInstance {
  public void clean();
}
