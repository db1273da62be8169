/*
 * Checks the record-protection pieces against plain JCE: RC4 and triple-DES encryption through
 * RecordEncryptor, the TLS and SSL 3.0 MACs through RecordMac, and the allowed-cipher cache of
 * CipherSuite.BulkCipher. DATA is 29 bytes, so with 8-byte blocks each record pads to 32.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RecordCryptoTest {

    static final byte[] DATA = "a record fragment of 29 bytes".getBytes();

    @Test
    public void aes256IsTriedOnceAndCachedUntilReset() throws Exception {
        // allowedCache is private, so reflection fetches the live map to watch what isAllowed
        // stores.
        Field field = CipherSuite.BulkCipher.class.getDeclaredField("allowedCache");
        field.setAccessible(true);
        Map cache = (Map) field.get(null);

        // Starting from an empty cache stops earlier tests from deciding the result.
        CipherSuite.BulkCipher.resetCache();
        assertTrue(CipherConstants.BULK_CIPHER_AES_256.isAllowed());
        assertEquals(Boolean.TRUE, cache.get(CipherConstants.BULK_CIPHER_AES_256));
        assertTrue(CipherConstants.BULK_CIPHER_AES_128.isAllowed());
        // AES_128 is answered without adding an entry; only AES_256 goes through the cache.
        assertFalse(cache.containsKey(CipherConstants.BULK_CIPHER_AES_128));
        // The old reference is seen empty afterwards, so resetCache clears the same map in place
        // rather than replacing it.
        CipherSuite.BulkCipher.resetCache();
        assertTrue(cache.isEmpty());
    }

    @Test
    public void streamCipherEncryptsInPlace() throws Exception {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 7);
        RecordEncryptor encryptor = CipherConstants.BULK_CIPHER_RC4_128.createCipher(ProtocolVersion.TLS10, key, new byte[0], true);
        byte[] buf = DATA.clone();
        // A stream cipher adds no padding: 29 bytes in, 29 out.
        assertEquals(DATA.length, encryptor.outputSize(DATA.length));
        assertEquals(DATA.length, encryptor.encrypt(buf, 0, DATA.length));

        Cipher rc4 = Cipher.getInstance("RC4");
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
        // A fresh RC4 with the same key reproduces the key stream, so decrypting recovers DATA.
        assertArrayEquals(DATA, rc4.doFinal(buf));
    }

    /** Two records through a block cipher: padded to whole blocks, the CBC chain running on. */
    @Test
    public void blockCipherPadsAndChainsRecords() throws Exception {
        byte[] key = new byte[24];
        byte[] iv = new byte[8];
        Arrays.fill(key, (byte) 3);
        RecordEncryptor encryptor = CipherConstants.BULK_CIPHER_3DES.createCipher(ProtocolVersion.TLS10, key, iv, true);
        // Room for two 32-byte records at offsets 1 and 33, so a nonzero off is exercised and the
        // padding has space.
        byte[] buf = new byte[2 * 32 + 1];
        System.arraycopy(DATA, 0, buf, 1, DATA.length);
        // 29 + 8 - 5 = 32.
        assertEquals(32, encryptor.outputSize(DATA.length));
        assertEquals(32, encryptor.encrypt(buf, 1, DATA.length));
        System.arraycopy(DATA, 0, buf, 33, DATA.length);
        // This second encrypt continues from the first record's last ciphertext block rather than
        // from the IV.
        assertEquals(32, encryptor.encrypt(buf, 33, DATA.length));

        Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        // Decrypting all 64 bytes as one CBC stream matches only if the chain ran on between the
        // records.
        byte[] plain = des.doFinal(buf, 1, 64);
        for (int record = 0; record < 2; record++) {
            assertArrayEquals(DATA, Arrays.copyOfRange(plain, 32 * record, 32 * record + DATA.length));
            /**
             * Bytes 29 to 31 of each record are the padding: three bytes, each holding 2.
             */
            assertArrayEquals(new byte[] { 2, 2, 2 }, Arrays.copyOfRange(plain, 32 * record + 29, 32 * record + 32));
        }
    }

    @Test
    public void tlsMacIsHmacOverSequenceNumberAndHeader() throws Exception {
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 9);
        RecordMac mac = CipherConstants.MAC_SHA.createMac(ProtocolVersion.TLS10, key);
        assertEquals(20, mac.macLength());
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(key, "HmacSHA1"));
        for (long sequence = 0; sequence < 2; sequence++) {
            // The 13-byte header: sequence number, type 23, version 3.1 and the length.
            hmac.update(ByteBuffer.allocate(13).putLong(sequence).put((byte) 23).put((byte) 3).put((byte) 1)
                    .putShort((short) DATA.length).array());
            // The second pass uses sequence 1, which proves that compute advanced it when
            // simulated was false.
            assertArrayEquals(hmac.doFinal(DATA), mac.compute((byte) 23, DATA, 0, DATA.length, false));
        }
        // MAC_NULL gives length 0 whatever the key.
        assertEquals(0, CipherConstants.MAC_NULL.createMac(ProtocolVersion.TLS10, key).macLength());
    }

    @Test
    public void ssl30MacFollowsItsDefinition() throws Exception {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 5);
        RecordMac mac = CipherConstants.MAC_MD5.createMac(ProtocolVersion.SSL30, key);
        // 48 pad bytes for MD5, matching RecordMac's choice for a 16-byte digest.
        byte[] pad1 = new byte[48];
        byte[] pad2 = new byte[48];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5c);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key);
        md5.update(pad1);
        // SSL 3.0's header has no version: 11 bytes made of sequence 0, type 22 and the length.
        md5.update(ByteBuffer.allocate(11).putLong(0).put((byte) 22).putShort((short) DATA.length).array());
        byte[] inner = md5.digest(DATA);
        md5.update(key);
        md5.update(pad2);
        // The outer hash covers the key, pad2 and then the inner digest.
        assertArrayEquals(md5.digest(inner), mac.compute((byte) 22, DATA, 0, DATA.length, false));
    }
}
