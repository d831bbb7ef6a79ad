package dev.zentetix.crafterslogin.libs.slf4j.spi;

import dev.zentetix.crafterslogin.libs.slf4j.event.LoggingEvent;

/**
 * Interface for a logger implementation which is able to process
 * {@link LoggingEvent} instances directly, using the
 * {@link #log(LoggingEvent)} method.
 */
public interface LoggingEventAware {

    /**
     * Handles a whole logging event in a single call.
     */
    public void log(LoggingEvent le);

}
