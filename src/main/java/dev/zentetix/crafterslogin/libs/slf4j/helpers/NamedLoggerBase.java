package dev.zentetix.crafterslogin.libs.slf4j.helpers;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;
import dev.zentetix.crafterslogin.libs.slf4j.LoggerFactory;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * <code>NamedLoggerBase</code> is a helper class for implementing
 * named logger variants. Given that it is common to name equality to <em>instance
 * equality</em>, the {@link #equals(Object)} and {@link #hashCode()} methods are not
 * overridden.
 */
abstract class NamedLoggerBase implements Logger, Serializable {

    private static final long serialVersionUID = 7535258609338176893L;

    protected String name;

    @Override
    public String getName() {
        return name;
    }

    /**
     * On deserialization, the copy is swapped for the logger the factory currently returns under
     * the same name.
     */
    protected Object readResolve() throws ObjectStreamException {
        return LoggerFactory.getLogger(getName());
    }

}
