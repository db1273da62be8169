/*
 * Computes the per-record MAC for one direction and keeps that direction's sequence number. The
 * constructor builds the inner and outer key prefixes once, in the TLS (HMAC) or SSL 3.0 form
 * chosen by the version value. compute then hashes the inner prefix, the sequence number and
 * record header, and the fragment, and finally the outer prefix with the inner result. A MAC
 * length of 0 leaves the digest unset and makes every MAC empty.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MAC of one direction of a connection: HMAC under TLS, the SSL 3.0 MAC
 * under SSL 3.0. Both hash an inner prefix, the record and its header, then
 * an outer prefix and the inner hash; the prefixes are what differ.
 */
final class RecordMac {

    private final int macLength;

    private final ProtocolVersion version;

    private final boolean tls;

    private MessageDigest digest;

    private byte[] innerPrefix;

    private byte[] outerPrefix;

    private long sequenceNumber;

    RecordMac(CipherSuite.MacAlgorithm algorithm, ProtocolVersion version, byte[] key)
            throws NoSuchAlgorithmException {
        macLength = algorithm.macLength;
        this.version = version;
        // Versions are ordered by value, so 0x0301 and above take the TLS form.
        tls = version.value >= ProtocolVersion.TLS10.value;
        if (macLength == 0) {
            // The NULL MAC never touches the digest or the prefixes.
            return;
        }
        digest = MessageDigest.getInstance(algorithm.name);
        if (tls) {
            // HMAC: the key, padded to the hash's block, XOR-ed with 0x36 and 0x5c
            innerPrefix = new byte[algorithm.hashLength];
            outerPrefix = new byte[algorithm.hashLength];
            // The key must not be longer than the prefix, or arraycopy throws; the bytes after the
            // key stay 0 until the XOR.
            System.arraycopy(key, 0, innerPrefix, 0, key.length);
            System.arraycopy(key, 0, outerPrefix, 0, key.length);
            for (int i = 0; i < innerPrefix.length; i++) {
                innerPrefix[i] ^= 0x36;
                outerPrefix[i] ^= 0x5c;
            }
        } else {
            // SSL 3.0: the key, then 48 (MD5) or 40 (SHA) bytes of 0x36 and 0x5c
            int padLength = algorithm.digestSize == 16 ? 48 : 40;
            innerPrefix = new byte[key.length + padLength];
            outerPrefix = new byte[key.length + padLength];
            for (int i = 0; i < innerPrefix.length; i++) {
                innerPrefix[i] = i < key.length ? key[i] : 0x36;
                outerPrefix[i] = i < key.length ? key[i] : 0x5c;
            }
        }
    }

    int macLength() {
        return macLength;
    }

    /**
     * The MAC of a record fragment under the current sequence number, which
     * advances unless the MAC is only simulated.
     */
    byte[] compute(byte contentType, byte[] buf, int off, int len, boolean simulated) {
        if (macLength == 0) {
            return new byte[0];
        }
        // The inner hash covers the sequence number as 8 big-endian bytes, the type, the version
        // under TLS only, and a 2-byte length: 13 header bytes for TLS, 11 for SSL 3.0.
        digest.update(innerPrefix);
        for (int shift = 56; shift >= 0; shift -= 8) {
            digest.update((byte) (sequenceNumber >>> shift));
        }
        digest.update(contentType);
        if (tls) {
            digest.update(version.major);
            digest.update(version.minor);
        }
        digest.update((byte) (len >>> 8));
        digest.update((byte) len);
        digest.update(buf, off, len);
        // digest() resets the MessageDigest, so the outer hash starts clean.
        byte[] inner = digest.digest();
        digest.update(outerPrefix);
        // A simulated MAC leaves the sequence number as it is, so the next real record still uses
        // it.
        if (!simulated) {
            sequenceNumber++;
        }
        return digest.digest(inner);
    }
}
