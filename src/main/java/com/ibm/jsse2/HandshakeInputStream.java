/*
 * Reads length-prefixed fields out of a received handshake message held in memory.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The bytes of received handshake messages, read back field by field.
 */
final class HandshakeInputStream extends ByteArrayInputStream {

    HandshakeInputStream(byte[] data) {
        super(data);
    }

    /** A 2-byte length, then that many bytes. */
    byte[] getBytes16() throws IOException {
        // The length is big-endian, so bytes 0, 3 give 3. With fewer than two bytes left, len is
        // -1 and the check below rejects it.
        int len = available() < 2 ? -1 : (read() << 8) | read();
        // {0, 3, 1, 2} claims 3 bytes but holds only 2, so it fails here after the length bytes
        // have already been consumed.
        if (len < 0 || available() < len) {
            throw new SSLProtocolException("handshake message too short");
        }
        return readNBytes(len);
    }
}
