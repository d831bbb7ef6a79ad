package dev.zentetix.crafterslogin.libs.slf4j.spi;

/**
 * When present in a logger implementation that wraps an underlying platform
 * logger implementation, this interface signifies that a logger method
 * invocation has entered a wrapper implementation class.
 */
public interface CallerBoundaryAware {

    /**
     * fqcn is the fully qualified name of the wrapper class that was entered.
     */
    public void setCallerBoundary(String fqcn);

}
