/*
 * Writes a length-prefixed handshake field to an OutputStream, byte for byte the same as
 * DataOutputSink.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes handshake fields to a stream, such as a handshake RecordOutputStream.
 */
class OutputSink {

    private final OutputStream output;

    OutputSink(OutputStream output) {
        this.output = output;
    }

    /** A 2-byte length, then the bytes. */
    void putBytes16(byte[] bytes) throws IOException {
        // write(int) keeps only the low 8 bits, so length 5 gives 0 then 5; arrays over 65535
        // bytes lose the high bits of their length.
        output.write(bytes.length >>> 8);
        output.write(bytes.length);
        output.write(bytes);
    }
}
