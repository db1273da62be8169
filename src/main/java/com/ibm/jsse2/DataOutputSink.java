/*
 * Writes a handshake field with a 2-byte length prefix to a DataOutput, giving the same bytes as
 * OutputSink.
 */
package com.ibm.jsse2;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes handshake fields to a DataOutput.
 */
class DataOutputSink {

    private final DataOutput output;

    DataOutputSink(DataOutput output) {
        this.output = output;
    }

    /** A 2-byte length, then the bytes. */
    void putBytes16(byte[] bytes) throws IOException {
        // writeShort emits the low 16 bits big-endian, so arrays must stay under 65536 bytes.
        output.writeShort(bytes.length);
        output.write(bytes);
    }
}
