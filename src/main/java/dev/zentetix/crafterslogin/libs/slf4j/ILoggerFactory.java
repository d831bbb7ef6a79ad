package dev.zentetix.crafterslogin.libs.slf4j;

/**
 * The ILoggerFactory interface is intended to be implemented by classes
 * capable of returning Logger instances by name.
 */
public interface ILoggerFactory {

    /**
     * Return an appropriate {@link Logger} instance by name.
     *
     * @param name the name of the Logger
     * @return a Logger instance
     */
    public Logger getLogger(String name);

}
