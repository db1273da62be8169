/*
 * Buffers one TLS record's payload behind a five-byte header slot, then stamps the header and
 * writes the record to a stream or to a set of ByteBuffers. Handshake payload is handed to a
 * RecordSink bit by bit through flushPending, tracked by flushedCount. writeRecords appends a MAC,
 * and encryptPending replaces the payload with its encrypted form. On the first flight, a client
 * hello sent while the peer version is SSL20_HELLO is rewritten into the SSLv2 hello format with a
 * two-byte header, and the sink is fed that form again. After each write the buffer returns to its
 * empty state with count at 5.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

import javax.net.ssl.SSLException;

class RecordOutputStream extends ByteArrayOutputStream implements RecordWriter {

    /**
     * Record type byte written into header byte 0; types 20, 21 and 22 get special handling below.
     */
    private final byte contentType;

    ProtocolVersion version = ProtocolVersion.DEFAULT;

    private RecordSink recordSink;

    /**
     * Index in buf up to which bytes have been passed to recordSink; it starts at 5 so the header
     * slot is never fed.
     */
    private int flushedCount;

    /**
     * True until the first writeTo or fillBuffers, which is the only chance for the SSLv2 hello
     * rewrite.
     */
    private boolean firstFlight;

    /**
     * When this equals SSL20_HELLO, the first client hello is sent in SSLv2 form.
     */
    private ProtocolVersion peerVersion = ProtocolVersion.DEFAULT_HELLO;

    final static Debug debug = Debug.getInstance(unmaskString(unmaskChars("")));

    // SSLv2 cipher kind (first and third byte) for each suite id 0-10, -1 for none
    private static int[] v2KindFirstBytes = { -1, -1, -1, 2, 1, 1, 4, 5, -1, 6, 7 };

    /**
     * Third byte of the SSLv2 kind, indexed the same way as v2KindFirstBytes.
     */
    private static int[] v2KindThirdBytes = { -1, -1, -1, 0x80, 0x80, 0x80, 0x80, 0x80, -1, 0x40, 0xC0 };

    RecordOutputStream(byte type, int initialSize) {
        super(initialSize);

        firstFlight = true;

        // Reserve bytes 0-4 for the record header; payload writes start at index 5.
        count = 5;
        contentType = type;
        flushedCount = count;
    }

    RecordOutputStream(byte type) {
        this(type, maxLength(type));
    }

    private static int maxLength(byte contentType) {
        // change cipher spec (20) and alert (21) records are small
        if (contentType == 20
                || contentType == 21) {
            return 283;
        } else {
            return 16665;
        }
    }

    synchronized void setVersion(ProtocolVersion realVersion) {
        this.version = realVersion;
    }

    synchronized void setPeerVersion(ProtocolVersion peerVersion) {
        this.peerVersion = peerVersion;
    }

    @Override
    public synchronized void reset() {
        super.reset();

        // Restore the reserved header slot, since the superclass reset sets count to 0.
        count = 5;
        flushedCount = count;
    }

    void setRecordSink(RecordSink recordSink) {
        // only handshake (22) records feed the sink
        assert contentType == 22;

        this.recordSink = recordSink;
    }

    void flushPending() {
        // Bytes written since the last flush, e.g. count 40 with flushedCount 25 feeds 15 bytes.
        int count = this.count - flushedCount;

        if (count > 0) {
            writeRecord(buf, flushedCount, count);
            flushedCount = this.count;
        }
    }

    private void writeRecord(byte[] buffer, int off, int count) {
        if (debug != null && Debug.isOn(stringTable[9])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(stringTable[10] + count);
                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                encoder.encodeBuffer(
                        new ByteArrayInputStream(buffer, flushedCount, count),
                        temp);
                System.out.println(temp.toString(stringTable[1]));
            } catch (IOException e) {
            }
        }

        // Both the dump and the sink read from flushedCount, which equals off when called from
        // flushPending.
        recordSink.update(buffer, flushedCount, count);

        flushedCount = this.count;
    }

    boolean isEmpty() {
        // Five means only the header slot is taken and there is no payload.
        return count == 5;
    }

    boolean hasHandshakeType(byte type) {
        // alert (21) records only
        if (count <= 6 || contentType != 21)
            return false;

        return buf[6] == type;
    }

    void writeRecords(RecordMac mac) throws IOException {
        // Handshake bytes reach the sink before the MAC is appended, so MAC bytes are never fed to
        // it.
        if (contentType == 22) {
            flushPending();
        }

        if (mac.macLength() != 0) {
            // The MAC covers the payload from index 5, and write appends it, raising count by its
            // length.
            write(mac.compute(contentType, buf, 5, count - 5, false));
        }
    }

    void encryptPending(RecordEncryptor encryptor) {
        int len = count - 5;
        // Encryption works in place over the payload, and count follows the encryptor's output
        // length, which may differ from len.
        count = 5 + encryptor.encrypt(buf, 5, len);
    }

    final int remainingCapacity() {
        // Payload room left under a 16384-byte limit, not counting the header slot.
        return 16384 - (count - 5);
    }

    final byte getContentType() {
        return contentType;
    }

    public void writeTo(OutputStream output) throws IOException {
        if (count == 5) {
            return; // Nothing to do.
        }

        int len = count - 5;
        if (len < 0) {
            throw new SSLException(stringTable[7] + len);
        }

        if (debug != null
                && ((Debug.isOn(stringTable[4])) || Debug
                        .isOn(stringTable[8]))) {
            // 20 is change cipher spec
            if ((debug != null && Debug.isOn(stringTable[4]))
                    || (getContentType() == 20)) {
                System.out.println(Thread.currentThread().getName()
                        + stringTable[5] + version
                        + " "
                        + ContentType.nameOf(getContentType()) + stringTable[6]
                        + len);
            }
        }

        if (firstFlight && isClientHello()) {
            // Payload starts at 5 and the handshake header takes 4 bytes, so the hello body begins
            // at index 9 and is len - 4 bytes long.
            byte[] remaining = new byte[len - 4]; // client hello, without 4
                                                  // byte header
            System.arraycopy(buf, 9, remaining, 0, remaining.length);

            writeHello(remaining);
            // The sink is restarted and fed from index 2, the rewritten SSLv2 message without its
            // two-byte length header, in place of the original hello.
            recordSink.reset();
            flushedCount = 2;
            flushPending();

            if (debug != null && Debug.isOn(stringTable[4])) {
                System.out.println(Thread.currentThread().getName()
                        + stringTable[3] + stringTable[6]
                        + (count - 2)); // 2-byte record header
            }
        } else {
            // Header is type, version, then big-endian payload length; e.g. len 300 gives length
            // bytes 1 and 44.
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            buf[3] = (byte) (len >> 8);
            buf[4] = (byte) len;
        }
        firstFlight = false;

        writeRaw(output, buf, 0, count);

        reset();
    }

    int fillBuffers(ByteBuffer[] buffers, boolean sizing) throws IOException {
        int offset, len, tRemaining, writeLen;

        if (count == 5) {
            return 0; // Nothing to do.
        }

        len =count - 5;
        if (len < 0) {
            throw new SSLException(stringTable[7] + len);
        }

        if (debug != null
                && ((Debug.isOn(stringTable[4])) || Debug
                        .isOn(stringTable[8]))) {
            // 20 is change cipher spec
            if ((debug != null && Debug.isOn(stringTable[4]))
                    || (getContentType() == 20)) {
                System.out.println(Thread.currentThread().getName()
                        + stringTable[5] + version
                        + " "
                        + ContentType.nameOf(getContentType()) + stringTable[6]
                        + len);
            }
        }

        if (firstFlight && isClientHello()) {
            byte[] remaining = new byte[len - 4]; // client hello, without 4
                                                  // byte header
            System.arraycopy(buf, 9, remaining, 0, remaining.length);

            writeHello(remaining);
            recordSink.reset();
            flushedCount = 2;

            flushPending();

            if (debug != null && Debug.isOn(stringTable[4])) {
                System.out.println(Thread.currentThread().getName()
                        + stringTable[3] + stringTable[6]
                        + (count - 2)); // 2-byte record header
            }
        } else {
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            buf[3] = (byte) (len >> 8);
            buf[4] = (byte) len;
        }
        firstFlight = false;

        len = 0;
        // The free space of all buffers together must hold the whole record, header included.
        for (int i = 0; i < buffers.length; i++) {
            tRemaining = buffers[i].remaining();
            len += tRemaining;
        }

        if (len < count) {
            // The pending record is discarded before the overflow is reported.
            reset();
            throw (IOException) new IOException()
                    .initCause(new BufferOverflowException());
        }

        offset = 0;
        len = count;
        writeLen = count;
        // Copy the record across the buffers in order, filling each before the next; once len
        // reaches 0, later buffers get nothing.
        for (int i = 0; i < buffers.length; i++) {
            if (!sizing) {
                // Outside sizing mode, each buffer is marked at its starting position so a caller
                // can rewind it.
                buffers[i].mark();
            }
            tRemaining = buffers[i].remaining();
            int pos = buffers[i].position();

            if (len > tRemaining) {
                buffers[i].put(buf, offset, tRemaining);
                offset += tRemaining;
                len -= tRemaining;
            } else if (len > 0) {
                buffers[i].put(buf, offset, len);
                len = 0;
            }

            if (sizing) {
                // In sizing mode the buffer is narrowed to exactly the bytes just written, with
                // limit at the end of the copy and position back at its start; any
                // InvalidMarkException from reset is ignored.
                buffers[i].limit(buffers[i].position());
                buffers[i].position(pos);
                try {
                    buffers[i].reset();
                } catch (InvalidMarkException e) {
                    // no mark is set while sizing
                }
            }
        }

        reset();
        // Returns the full record length, header included.
        return writeLen;
    }

    void writeRaw(OutputStream out, byte[] buf, int offset, int len)
            throws IOException {
        out.write(buf, offset, len);
        out.flush();

        if (debug != null && Debug.isOn(stringTable[2])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                ByteBuffer tempBB = ByteBuffer.wrap(buf, offset, len);
                System.out.println(stringTable[0]
                        + tempBB.remaining());
                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                encoder.encodeBuffer(tempBB, temp);
                System.out.println(temp.toString(stringTable[1]));
            } catch (IOException e) {
            }
        }
    }

    private boolean isClientHello() {
        // Offset 5 is the handshake type (1 is client hello), and offset 43 is 5 + 4 + 2 + 32, the
        // session ID length byte, so only a hello with an empty session ID qualifies.
        return firstFlight && peerVersion == ProtocolVersion.SSL20_HELLO
                && contentType == 22 && buf[5] == 1
                && buf[43] == 0;
    }

    private void writeHello(byte[] handshakeBuffer) throws SSLException {

        // Offsets are into the hello body: 2 version bytes, then the 32-byte random, so the
        // session ID length sits at 34.
        int offset = 32 + 2; // hello version, random
        int len;

        len = handshakeBuffer[offset];

        offset += 1 + len;

        // Two-byte big-endian length of the cipher suite list in bytes, halved below to get the
        // number of two-byte suites.
        len = ((handshakeBuffer[offset] & 0xff) << 8)
                + (handshakeBuffer[offset + 1] & 0xff);

        len /= 2;
        offset += 2;

        int bytes = 0;

        // Suite entries start at 11, after the 2-byte length header and 9 fixed bytes: type,
        // version, cipher spec length, session ID length and challenge length.
        count = 11;

        for (int i = 0; i < len; i++) {
            // Arguments are evaluated left to right, so this passes the bytes at offset and offset
            // + 1 and advances offset by 2.
            bytes += appendCipherSuite(handshakeBuffer[offset++],
                    handshakeBuffer[offset++]);

        }

        buf[2] = 1; // client hello
        buf[3] = handshakeBuffer[0]; // version
        buf[4] = handshakeBuffer[1];
        buf[5] = (byte) (bytes >>> 8);
        buf[6] = (byte) bytes;
        buf[7] = 0; // session ID length
        buf[8] = 0;
        buf[9] = 0; // challenge length
        buf[10] = 32;

        // the 32-byte random follows the two version bytes
        System.arraycopy(handshakeBuffer, 2, buf, count, 32);
        count += 32;

        // fix handshake header
        count -= 2;
        // The SSLv2 length excludes its own 2 bytes and carries the 0x80 flag in the high byte;
        // e.g. two suites, one with a v2 kind, give bytes 9, count 11 + 9 + 32 = 52, length 50, so
        // buf[0] is 0x80 and buf[1] is 50.
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 0x80; // write v2 version of client hello
        buf[1] = (byte) count;
        count += 2;
    }

    private int appendCipherSuite(byte cipherSuite1, byte cipherSuite2) {
        // Each suite is written as a 3-byte SSLv2 spec with a leading zero; only the second byte
        // selects a v2 kind.
        buf[count++] = 0;
        buf[count++] = cipherSuite1;
        buf[count++] = cipherSuite2;

        // The mask keeps negative bytes from indexing the tables; for second byte 3, the added
        // kind is 2, 0, 0x80 and 6 bytes are counted.
        if ((cipherSuite2 & 0xff) <= 10
                && v2KindFirstBytes[cipherSuite2] != -1) {
            buf[count++] = (byte) v2KindFirstBytes[cipherSuite2];
            buf[count++] = 0;
            buf[count++] = (byte) v2KindThirdBytes[cipherSuite2];
            return 6;
        } else {
            return 3;
        }
    }

    boolean wouldOverflow(int maxLen, RecordMac mac,
            RecordEncryptor encryptor) {
        // Projected record size: MAC plus payload, expanded by the encryptor, plus the 5-byte
        // header.
        int len = mac.macLength();
        len += count - 5;
        len = encryptor.outputSize(len);
        len += 5;
        return len > maxLen;
    }

    private static char[] unmaskChars(String s) {
        // Only a one-character input is changed, XORed with 55; other inputs are returned as they
        // are.
        char[] ca = s.toCharArray();
        if (ca.length != 1)
            return ca;
        ca[0] = (char) (ca[0] ^ 55);
        return ca;
    }

    private static String unmaskString(char[] ca) {
        // XORs each char with a key that cycles every five positions, then interns the result.
        StringBuffer sb = new StringBuffer();
        for (int i = 0, n = ca.length; i < n; i++) {
            int b2 = ca[i];
            if (i % 5 == 0) {
                b2 ^= 5;
            } else if (i % 5 == 1) {
                b2 ^= 1;
            } else if (i % 5 == 2) {
                b2 ^= 115;
            } else if (i % 5 == 3) {
                b2 ^= 29;
            } else {
                b2 ^= 55;
            }
            sb.append((char) b2);
        }

        return sb.toString().intern();
    }

    /**
     * Computed once at class load; entries are used by index as debug option names and message
     * parts.
     */
    private static String[] stringTable = {
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")) };
}
