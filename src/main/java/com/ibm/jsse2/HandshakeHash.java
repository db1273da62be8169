/*
 * Feeds every handshake byte into an MD5 digest and a SHA-1 digest together, and can report their
 * combined value at any point without stopping either hash. As a RecordSink it receives the bytes
 * that a handshake RecordOutputStream writes; reset clears both digests for a new handshake.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The running MD5 and SHA-1 hashes of the handshake messages, which TLS 1.0's
 * Finished and CertificateVerify messages are computed from.
 */
final class HandshakeHash implements RecordSink {

    private final MessageDigest md5;

    private final MessageDigest sha;

    HandshakeHash() throws NoSuchAlgorithmException {
        md5 = SignatureFactory.getMD5();
        sha = SignatureFactory.getSHA();
    }

    public void update(byte[] buf, int off, int len) {
        md5.update(buf, off, len);
        sha.update(buf, off, len);
    }

    public void reset() {
        md5.reset();
        sha.reset();
    }

    /** The 36 bytes, MD5 then SHA-1, of what was fed so far; the hashes go on. */
    byte[] digest() {
        try {
            // Digesting clones leaves the originals running, so later messages keep accumulating.
            // A provider digest that cannot be cloned ends in IllegalStateException.
            byte[] md5Bytes = ((MessageDigest) md5.clone()).digest();
            byte[] shaBytes = ((MessageDigest) sha.clone()).digest();
            // 16 MD5 bytes plus 20 SHA-1 bytes give 36.
            byte[] both = new byte[md5Bytes.length + shaBytes.length];
            System.arraycopy(md5Bytes, 0, both, 0, md5Bytes.length);
            System.arraycopy(shaBytes, 0, both, md5Bytes.length, shaBytes.length);
            return both;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
