// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.event.proxy;

/**
 * Fired once the proxy has built its plugins and is ready for them to start.
 */
public final class ProxyInitializeEvent {
}
