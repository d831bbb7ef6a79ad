/*
 * Declares a named, serializable marker that can reference other markers, which can be added,
 * removed, iterated, and tested for by instance or by name.
 */
package dev.zentetix.crafterslogin.libs.slf4j;

import java.io.Serializable;
import java.util.Iterator;

public interface Marker extends Serializable{

    /**
     * Two fixed marker-name strings exposed to implementations and callers as constants.
     */
    public String ANY_MARKER = "*";
    public String ANY_NON_NULL_MARKER = "+";

    public String getName();

    public void add(Marker reference);

    public boolean remove(Marker reference);

    @Deprecated
    public boolean hasChildren();

    public boolean hasReferences();

    public Iterator<Marker> iterator();

    /**
     * Checks by marker instance; the overload below checks by marker name.
     */
    public boolean contains(Marker other);

    public boolean contains(String name);

    @Override
    public boolean equals(Object obj);

    @Override
    public int hashCode();

}
