package dev.zentetix.crafterslogin.libs.slf4j.spi;

import dev.zentetix.crafterslogin.libs.slf4j.IMarkerFactory;

/**
 * The binding of {@link MarkerFactory} class with an actual instance of
 * {@link IMarkerFactory} is performed using information returned by this class.
 *
 */
public interface MarkerFactoryBinder {

    /**
     * Return an instance of {@link IMarkerFactory}.
     *
     * @return MarkerFactory instance
     */
    public IMarkerFactory getMarkerFactory();

    /**
     * The String form of {@link IMarkerFactory} object that this
     * <code>MarkerFactoryBinder</code> instance is <em>intended</em> to return.
     *
     * <p>
     * This method allows the developer to interrogate this binder's intention
     * which may be different from the {@link IMarkerFactory} instance it is able
     * to yield in practice. The discrepancy should only occur in case of errors.
     *
     *
     * @return the class name of the intended {@link IMarkerFactory} instance
     *
     */
    public String getMarkerFactoryClassStr();
}
