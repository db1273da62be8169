/*
 * Holds one unsigned big integer as a handshake value that is read and written with a two-byte
 * length prefix. It is built from a BigInteger, with no value, or by reading a length-prefixed
 * byte field from a handshake stream. getValue turns the stored bytes back into a non-negative
 * BigInteger, and both encode overloads write the same prefixed bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

final class KeyExchangeValue extends HandshakeMessage {

    /**
     * Unsigned magnitude bytes; null when built by the no-argument constructor, and then nothing
     * is encoded.
     */
    private byte[] value;

    @Override
    protected int fixedLength() {
        return 16;
    }

    public BigInteger getValue() {
        // Signum 1 reads the bytes as a positive magnitude, so a single byte 0xFF gives 255 rather
        // than -1.
        return (value == null ? null : new BigInteger(1, value));
    }

    KeyExchangeValue(BigInteger big) {
        value = toByteArray(big);
    }

    KeyExchangeValue() {
        value = null;
    }

    KeyExchangeValue(HandshakeInputStream input) throws IOException {
        // The two length bytes must be present before getBytes16 is called; fewer raise a
        // handshake exception.
        if (input.available() < 2) {
            throw new SSLHandshakeException(stringTable[3]);
        }
        value = input.getBytes16();
    }

    @Override
    protected int encodedLength() {
        // Two prefix bytes plus the data, e.g. 3 value bytes give 5.
        return value == null ? 0 : value.length + 2;
    }

    @Override
    protected void encode(DataOutputSink sink) throws IOException {
        // Null or empty values are skipped entirely, so not even the length prefix is written.
        if (value != null && value.length != 0) {
            sink.putBytes16(value);
        }
    }

    @Override
    protected void encode(OutputSink sink) throws IOException {
        if (value != null && value.length != 0) {
            sink.putBytes16(value);
        }
    }

    @Override
    void print(PrintStream output) throws IOException {
        output.println(stringTable[0]);
        if (debug != null) {
            if (Debug.isOn(stringTable[2])) {
                Debug.printHex(output, stringTable[1], value);
            }
        }
    }

    // XORs each char with a key that cycles every five positions
    private static String unmaskString(String s) {
        char[] ca = s.toCharArray();
        int i = 0;
        while (i < ca.length) {
            int key;
            if (i % 5 == 0) {
                key = 124;
            } else if (i % 5 == 1) {
                key = 89;
            } else if (i % 5 == 2) {
                key = 69;
            } else if (i % 5 == 3) {
                key = 25;
            } else {
                key = 18;
            }
            ca[i] = (char) (ca[i] ^ key);
            i++;
        }

        return new String(ca).intern();
    }

    /**
     * Built once at class load; entries are looked up by index in print and in the stream
     * constructor.
     */
    private static String[] stringTable = {
            unmaskString(""),
            unmaskString(""),
            unmaskString(""),
            unmaskString("") };

}
