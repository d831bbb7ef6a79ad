// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/**
 * Someone who runs commands and is sent messages: a player or the console.
 */
public interface CommandSource extends Audience {
}
