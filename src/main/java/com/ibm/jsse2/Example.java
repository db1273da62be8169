/*
 * Runs a single handshake record end to end with fresh random keys: a HandshakeHash is attached as
 * the record's sink, a key-exchange message is written into the record, and then the MAC,
 * encryption and output steps run in that order. Because the keys, the IV and the public value are
 * random, the printed bytes differ on every run.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Example: writes a ClientKeyExchange message in a handshake record the way
 * a TLS 1.0 client would once its keys are set: the handshake hash takes the
 * message, the record gets its HMAC-SHA1 and is encrypted with AES-128 in CBC
 * mode, and the bytes sent are printed in hex.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] macKey = new byte[20];
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(macKey);
        random.nextBytes(key);
        random.nextBytes(iv);

        HandshakeHash hash = new HandshakeHash();
        RecordOutputStream record = new RecordOutputStream((byte) 22);
        // The sink is set before any write so that the hash sees the whole message, header
        // included.
        record.setRecordSink(hash);

        // handshake header (client_key_exchange, 3-byte length), then the public value
        KeyExchangeValue value = new KeyExchangeValue(new BigInteger(512, random));
        int length = value.encodedLength();
        // Type 16 is client_key_exchange. The top length byte is fixed at 0, which holds because a
        // 512-bit value encodes to at most 66 bytes.
        record.write(new byte[] { 16, 0, (byte) (length >>> 8), (byte) length });
        value.encode(new OutputSink(record));

        // The 20-byte MAC key matches SHA's MAC size. The MAC is applied before encryption.
        record.writeRecords(CipherConstants.MAC_SHA.createMac(ProtocolVersion.TLS10, macKey));
        // AES_128 takes the 16-byte key and the 16-byte IV made above.
        record.encryptPending(CipherConstants.BULK_CIPHER_AES_128.createCipher(ProtocolVersion.TLS10, key, iv, true));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        record.writeTo(sent);

        Debug.printHex(System.out, "record sent:    ", sent.toByteArray());
        Debug.printHex(System.out, "handshake hash: ", hash.digest());
    }
}
