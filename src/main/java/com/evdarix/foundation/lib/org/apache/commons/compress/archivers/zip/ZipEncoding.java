package com.evdarix.foundation.lib.org.apache.commons.compress.archivers.zip;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An interface for encoders that do a pure encoding, meaning
 * there is a one-to-one mapping from characters to bytes.
 *
 */
interface ZipEncoding {

    /**
     * Check, whether the given string may be losslessly encoded using this
     * encoding.
     *
     * @param name A filename or ZIP comment.
     * @return Whether the given name may be encoded with no losses.
     */
    boolean canEncode(String name);

    /**
     * Encode a filename or a comment to a byte array suitable for
     * storing it to a serialized zip entry.
     *
     * <p>Examples for CP 437 (in pseudo-notation, right hand side is
     * C-style notation):</p>
     * <pre>
     *  encode("\u00D6sterreich") = "\231sterreich"
     *  encode("\u03B1\u03B2\u03B3") = "___"
     * </pre>
     *
     * @param name As much of a filename or ZIP comment as could
     * be transformed into a byte buffer with no losses (beginning
     * from the start).
     * @return A byte buffer with a backing array, containing the
     * encoded name.  Unencodable characters should be mapped to
     * some safe character like '_'.
     * @throws IOException on error
     */
    ByteBuffer encode(String name)
	throws IOException;

    /**
     * @param data The byte values to check.
     * @return The decoded string.
     * @throws IOException on error
     */
    String decode(byte[] data)
	throws IOException;
}
