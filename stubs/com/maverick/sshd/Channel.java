/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

/**
 * An SSH channel, as access decisions see it.
 */
public interface Channel {
}
