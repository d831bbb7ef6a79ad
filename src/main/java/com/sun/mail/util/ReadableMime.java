package com.sun.mail.util;

import dev.zentetix.crafterslogin.libs.mail.MessagingException;

import java.io.InputStream;

/**
 * Interface implemented by objects that can supply a MIME representation
 * of themselves.
 */
public interface ReadableMime {
    /**
     * Returns this object as MIME data inside an InputStream.
     * 
     * @return the InputStream
     * @exception MessagingException if the Input Stream could not be
     *    provided
     */
    public InputStream getMimeStream() throws MessagingException;
}
