// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.events;

/**
 * Order of packet listeners: LOWEST first, MONITOR last.
 */
public enum ListenerPriority {
  LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
