package no.dravivio.common.msg;

/**
 * The environment (configuration, files) does not allow what was asked.
 */
public class EnvironmentException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public EnvironmentException(String msg) {
    super(msg);
  }

  public EnvironmentException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
