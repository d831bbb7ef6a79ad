// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy.messages;

/**
 * Something plugin messages can come from.
 */
public interface ChannelMessageSource {
}
