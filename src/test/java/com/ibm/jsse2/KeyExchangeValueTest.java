/*
 * Tests KeyExchangeValue's wire form. Both sink types must give identical length-prefixed bytes,
 * reading them back through HandshakeInputStream must return the value, and short input must be
 * refused.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class KeyExchangeValueTest {

    @Test
    public void encodesIntoBothSinksAndReadsBack() throws Exception {
        // 0xff00112233 has its top bit set, which checks that the sign byte is stripped: five
        // value bytes follow the length 0, 5. 0x1234 needs no stripping.
        BigInteger[] values = { new BigInteger("ff00112233", 16), BigInteger.valueOf(0x1234) };
        byte[][] encodings = { { 0, 5, (byte) 0xff, 0, 0x11, 0x22, 0x33 }, { 0, 2, 0x12, 0x34 } };
        for (int i = 0; i < values.length; i++) {
            KeyExchangeValue value = new KeyExchangeValue(values[i]);
            // encodedLength includes the 2-byte prefix: 7 and 4.
            assertEquals(encodings[i].length, value.encodedLength());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            value.encode(new OutputSink(stream));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            value.encode(new DataOutputSink(new DataOutputStream(data)));
            assertArrayEquals(encodings[i], stream.toByteArray());
            assertArrayEquals(encodings[i], data.toByteArray());
            // Round trip: the parsed value must equal the original.
            assertEquals(values[i], new KeyExchangeValue(new HandshakeInputStream(encodings[i])).getValue());
        }

        // its title line (blank in this source), no dump while tracing is off
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        new KeyExchangeValue(values[0]).print(new PrintStream(printed, true));
        assertEquals(System.lineSeparator(), printed.toString());
    }

    @Test
    public void tooShortInputIsRefused() {
        // A single byte cannot hold the 2-byte length; the test expects SSLHandshakeException
        // here.
        assertThrows(SSLHandshakeException.class, () -> new KeyExchangeValue(new HandshakeInputStream(new byte[] { 0 })));
        // The length is 3 but only 2 bytes follow. SSLException also covers the
        // SSLProtocolException that getBytes16 throws.
        assertThrows(SSLException.class, () -> new KeyExchangeValue(new HandshakeInputStream(new byte[] { 0, 3, 1, 2 })));
    }
}
