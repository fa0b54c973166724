/*
 * Wraps a java.util.logging logger of the same name, and every level method goes through one
 * private method that logs with explicit source fields.
 */
package no.dravivio.common;

import java.util.logging.Level;

/**
 * The product's logger, over java.util.logging: debug is FINE, info INFO, warn WARNING and error
 * SEVERE.
 */
public class Logger {
  private final java.util.logging.Logger jul;

  private Logger(String name) {
    jul = java.util.logging.Logger.getLogger(name);
  }

  /** @return the logger named after the calling class. */
  public static Logger getLogger() {
    // The RETAIN_CLASS_REFERENCE option is required, since without it getCallerClass throws, and
    // the result is the class that called this method.
    return getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  private void log(Level level, String msg, Throwable t) {
    // Passing the logger name as source class and null as method keeps records from naming this
    // wrapper as their source.
    jul.logp(level, jul.getName(), null, msg, t);
  }

  public boolean isDebugEnabled() {
    // Checks FINE, the level that debug logs at, so callers can skip building costly messages.
    return jul.isLoggable(Level.FINE);
  }

  public void debug(String msg) {
    log(Level.FINE, msg, null);
  }

  public void debug(String msg, Throwable t) {
    log(Level.FINE, msg, t);
  }

  public void info(String msg) {
    log(Level.INFO, msg, null);
  }

  public void warn(String msg) {
    log(Level.WARNING, msg, null);
  }

  public void warn(String msg, Throwable t) {
    log(Level.WARNING, msg, t);
  }

  public void error(String msg) {
    log(Level.SEVERE, msg, null);
  }

  public void error(String msg, Throwable t) {
    log(Level.SEVERE, msg, t);
  }
}
