/*
 * Base for handshake messages: each one reports its lengths, writes itself to either kind of sink
 * and prints itself for tracing. The static debug is null unless the handshake option is on.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * A message of the TLS handshake.
 */
abstract class HandshakeMessage {

    static final Debug debug = Debug.getInstance("handshake");

    protected abstract int fixedLength();

    protected abstract int encodedLength();

    protected abstract void encode(DataOutputSink sink) throws IOException;

    protected abstract void encode(OutputSink sink) throws IOException;

    abstract void print(PrintStream output) throws IOException;

    /** The unsigned big-endian bytes of a value, without a sign byte. */
    static byte[] toByteArray(BigInteger value) {
        // BigInteger adds a 0 byte when the top bit is set, so 0xff00112233 gives six bytes with a
        // leading 0, and five remain after stripping. Zero stays as the single byte {0}.
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
