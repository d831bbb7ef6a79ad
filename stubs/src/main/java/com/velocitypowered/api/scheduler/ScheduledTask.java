// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.scheduler;

/**
 * A task handed to the {@link Scheduler}.
 */
public interface ScheduledTask {
}
