/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

/**
 * A port forwarding channel; the stand-in forwards nothing.
 */
public interface ForwardingChannel extends Channel {
}
