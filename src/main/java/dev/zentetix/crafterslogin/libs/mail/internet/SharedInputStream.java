package dev.zentetix.crafterslogin.libs.mail.internet;

import java.io.InputStream;

/**
 * The SharedInputStream interface is implemented by InputStreams that
 * represent a shared sequence of bytes.  That is, resetting the
 * stream to a previous position and reading represents reading the
 * same sequence of bytes.  The bytes do not have to be copied
 * in order to reuse them.
 *
 */
public interface SharedInputStream {
    /**
     * Return the current position in the InputStream, as an
     * offset from the beginning of the InputStream.
     */
    public long getPosition();

    /**
     * Return an InputStream corresponding to a shared subsequence
     * of this SharedInputStream, beginning at the specified "start"
     * offset and ending before the specified "end" offset.  The subsequence
     * is logically equivalent to the bytes in the stream that begin
     * "start" bytes from the beginning of this stream, and end
     * before byte "end".
     * If end == -1, the subsequence is logically equivalent to the bytes
     * in the stream that begin "start" bytes from the beginning of this
     * stream and include the rest of the stream.
     * Implementations of SharedInputStream should verify that the
     * arguments passed are valid.
     *
     */
    public InputStream newStream(long start, long end);
}
