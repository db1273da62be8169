/*
 * Tests how a record output stream turns buffered bytes into records with a five-byte header
 * (type, version bytes 3 and 1, two-byte length). Each test follows the same order: write, then
 * writeRecords with a MAC, optionally encryptPending, then drain the records through writeTo or
 * fillBuffers. For handshake records, the HandshakeHash set as record sink sees exactly the bytes
 * sent. A first ClientHello sent to a peer at SSL20_HELLO must come out rewritten as an SSLv2
 * message, and the hash must cover that rewritten form.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RecordOutputStreamTest {

    static final byte[] DATA = RecordCryptoTest.DATA;

    /**
     * Builds the 36-byte MD5-then-SHA-1 value the hash is compared to: copyOf pads the 16 MD5
     * bytes with zeros to 36, and the SHA-1 bytes then fill positions 16 to 35.
     */
    static byte[] md5AndSha(byte[] data) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
        byte[] both = Arrays.copyOf(md5, 36);
        System.arraycopy(sha, 0, both, 16, 20);
        return both;
    }

    /**
     * Record type 22 with the hash as sink, so every handshake byte written is also fed into the
     * hash.
     */
    static RecordOutputStream handshakeRecord(HandshakeHash hash) {
        RecordOutputStream record = new RecordOutputStream((byte) 22);
        record.setRecordSink(hash);
        return record;
    }

    /**
     * A null MAC for TLS10 with an empty key, so the records these tests write carry no MAC bytes.
     */
    static RecordMac noMac() throws Exception {
        return CipherConstants.MAC_NULL.createMac(ProtocolVersion.TLS10, new byte[0]);
    }

    @Test
    public void handshakeRecordIsWrittenAndHashed() throws Exception {
        HandshakeHash hash = new HandshakeHash();
        RecordOutputStream record = handshakeRecord(hash);
        byte[] serverHelloDone = { 14, 0, 0, 0 };
        record.write(serverHelloDone);
        record.writeRecords(noMac());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.writeTo(out);

        // Header 22, 3, 1, then length 0 and 4 for the four message bytes; no MAC follows because
        // of noMac.
        assertArrayEquals(new byte[] { 22, 3, 1, 0, 4, 14, 0, 0, 0 }, out.toByteArray());
        assertArrayEquals(md5AndSha(serverHelloDone), hash.digest());
        assertTrue(record.isEmpty());
    }

    @Test
    public void recordGetsItsMacAndIsEncrypted() throws Exception {
        byte[] macKey = new byte[20];
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 1);
        RecordOutputStream record = new RecordOutputStream((byte) 23);
        record.write(DATA);
        RecordMac mac = CipherConstants.MAC_SHA.createMac(ProtocolVersion.TLS10, macKey);
        RecordEncryptor encryptor = CipherConstants.BULK_CIPHER_AES_128.createCipher(ProtocolVersion.TLS10, key, iv, true);
        // 29 bytes and a 20-byte MAC make 4 AES blocks
        assertFalse(record.wouldOverflow(5 + 64, mac, encryptor));
        // A limit one byte below header plus 64 reports overflow, so wouldOverflow counts the MAC
        // and the CBC padding, not just the 29 plain bytes.
        assertTrue(record.wouldOverflow(5 + 63, mac, encryptor));

        record.writeRecords(mac);
        record.encryptPending(encryptor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.writeTo(out);
        byte[] sent = out.toByteArray();

        // The length in the header is the 64 encrypted bytes, not the 29 plain ones.
        assertArrayEquals(new byte[] { 23, 3, 1, 0, 64 }, Arrays.copyOf(sent, 5));
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // NoPadding keeps the TLS padding in the output, so the test can check it directly.
        byte[] plain = aes.doFinal(sent, 5, 64);
        assertArrayEquals(DATA, Arrays.copyOf(plain, 29));
        // A second MAC made from the same key gives the expected tag over the same type and data.
        byte[] expectedMac = CipherConstants.MAC_SHA.createMac(ProtocolVersion.TLS10, macKey)
                .compute((byte) 23, DATA, 0, DATA.length, false);
        assertArrayEquals(expectedMac, Arrays.copyOfRange(plain, 29, 49));
        // 29 + 20 = 49 bytes need 15 more to reach 64, which is 14 padding bytes plus the length
        // byte, so the last byte is 14.
        assertEquals(14, plain[63]);
    }

    @Test
    public void fillBuffersSpreadsTheRecordAndRefusesTooLittleRoom() throws Exception {
        RecordOutputStream record = new RecordOutputStream((byte) 23);
        record.write(DATA);
        ByteBuffer[] buffers = { ByteBuffer.allocate(4), ByteBuffer.allocate(20), ByteBuffer.allocate(20) };
        // 34 is the 5 header bytes plus 29 data bytes, so the 4-byte first buffer holds only part
        // of the header and the last buffer keeps 10 bytes free.
        assertEquals(34, record.fillBuffers(buffers, false));

        ByteBuffer all = ByteBuffer.allocate(34);
        for (ByteBuffer buffer : buffers) {
            all.put(buffer.flip());
        }
        assertArrayEquals(new byte[] { 23, 3, 1, 0, 29 }, Arrays.copyOf(all.array(), 5));
        assertArrayEquals(DATA, Arrays.copyOfRange(all.array(), 5, 34));

        record.write(DATA);
        IOException e = assertThrows(IOException.class,
                () -> record.fillBuffers(new ByteBuffer[] { ByteBuffer.allocate(33) }, false));
        assertTrue(e.getCause() instanceof BufferOverflowException);
        // The record that did not fit is dropped, not kept for a later try.
        assertTrue(record.isEmpty());
    }

    @Test
    public void firstClientHelloToAnSslv2PeerIsRewrittenInSslv2Format() throws Exception {
        byte[] random = new byte[32];
        for (int i = 0; i < 32; i++) {
            // Distinct values 100 to 131, so the SSLv2 challenge can be recognised in the output.
            random[i] = (byte) (100 + i);
        }
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        // Handshake type 1, a 43-byte body (2 version, 32 random, 1 session id length, 2 suite
        // length, 4 suite bytes, 2 compression bytes), version 3.1.
        hello.write(new byte[] { 1, 0, 0, 43, 3, 1 });
        hello.write(random);
        // no session id, suites 0x0004 (RC4-128 MD5) and 0x002F (AES-128), no compression
        hello.write(new byte[] { 0, 0, 4, 0, 4, 0, 0x2F, 1, 0 });

        HandshakeHash hash = new HandshakeHash();
        RecordOutputStream record = handshakeRecord(hash);
        // This peer version is what makes the stream rewrite the hello instead of sending a normal
        // record.
        record.setPeerVersion(ProtocolVersion.SSL20_HELLO);
        record.write(hello.toByteArray());
        record.writeRecords(noMac());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.writeTo(out);

        ByteArrayOutputStream v2 = new ByteArrayOutputStream();
        // CLIENT-HELLO, version, cipher specs length, session id length, challenge length
        v2.write(new byte[] { 1, 3, 1, 0, 9, 0, 0, 0, 32 });
        // the 0x0004 suite, then its SSLv2 kind RC4-128 (01 00 80); the 0x002F suite alone
        v2.write(new byte[] { 0, 0, 4, 1, 0, (byte) 0x80, 0, 0, 0x2F });
        v2.write(random);
        byte[] sent = out.toByteArray();
        // A two-byte SSLv2 header with the top bit set; the length is 50, from 9 fixed bytes, 9
        // cipher spec bytes and the 32-byte challenge.
        assertArrayEquals(new byte[] { (byte) 0x80, 50 }, Arrays.copyOf(sent, 2));
        assertArrayEquals(v2.toByteArray(), Arrays.copyOfRange(sent, 2, sent.length));
        // The hash holds the SSLv2 message as sent, not the ClientHello that was written.
        assertArrayEquals(md5AndSha(v2.toByteArray()), hash.digest());
    }
}
