/*
 * Gets signature and digest objects from the installed JCA providers by their standard names.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/**
 * The signatures and digests of the handshake, from the installed providers.
 */
final class SignatureFactory {

    private SignatureFactory() {
    }

    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }

    static MessageDigest getMD5() throws NoSuchAlgorithmException {
        // Each call returns a new digest, so HandshakeHash's MD5 and SHA-1 keep independent state.
        return MessageDigest.getInstance("MD5");
    }

    static MessageDigest getSHA() throws NoSuchAlgorithmException {
        // SHA-1 yields 20 bytes; MD5 yields 16.
        return MessageDigest.getInstance("SHA-1");
    }
}
