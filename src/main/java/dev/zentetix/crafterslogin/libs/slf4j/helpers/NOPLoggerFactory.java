package dev.zentetix.crafterslogin.libs.slf4j.helpers;

import dev.zentetix.crafterslogin.libs.slf4j.ILoggerFactory;
import dev.zentetix.crafterslogin.libs.slf4j.Logger;

/**
 * {@link ILoggerFactory} implementation which always returns the shared
 * {@link NOPLogger} instance.
 */
public class NOPLoggerFactory implements ILoggerFactory {

    /**
     * The name is ignored: every caller gets the same shared no-op logger.
     */
    @Override
    public Logger getLogger(String name) {
        return NOPLogger.NOP_LOGGER;
    }
}
