/*
 * Enumerates three fixed environment constants with no fields or behaviour.
 */
package dev.zentetix.crafterslogin;

public enum Environment {
    BACKEND,
    BUNGEECORD,
    VELOCITY
}
