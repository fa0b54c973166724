package no.dravivio.mgt;

import java.io.IOException;

/**
 * A managed object with a lifecycle of its implementation.
 */
public interface Mo {
  /** @return true if the implementation is running. */
  public boolean isImplementationRunning();

  /** Start the implementation. */
  public void startImplementation() throws IOException;

  /** Stop the implementation. */
  public void terminateImplementation();

  /** @return information about the implementation and its state. */
  public String getImplementationInfo();

  /** @return Boolean.TRUE if the implementation runs embedded in this JVM. */
  public Boolean getIsEmbeddedImplementation();
}
