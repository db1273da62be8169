/*
 * Stand-in for com.ibm.misc.HexDumpEncoder, a class of the runtime this code
 * was written for, which this JVM lacks. Only the members the project calls;
 * the dump itself is commons-io's HexDump.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.HexDump;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream input, OutputStream output) throws IOException {
        byte[] bytes = input.readAllBytes();
        if (bytes.length > 0) {
            HexDump.dump(bytes, 0, output, 0);
        }
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream output) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        encodeBuffer(new ByteArrayInputStream(bytes), output);
    }
}
