/*
 * Drives a java.security.Signature for signing or verifying handshake data, with a special mode
 * for one algorithm name in which the data is not fed to the signature directly. In that mode
 * every update goes into an MD5 and a SHA-1 digest. Then sign or verify finishes both into a
 * 36-byte block that is the signature's only input. Callers init, then update, then call sign or
 * verify; digestsReset records whether the digests hold unfinished data, so initSign can skip
 * resets that aren't needed.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class SignatureHandler {

    private final static Debug debug = Debug.getInstance(unmaskString(unmaskChars("")));

    /**
     * When true, updates go to md5Digest and sha1Digest instead of signature; only the constructor
     * sets it.
     */
    boolean combinedDigest = false;

    private MessageDigest md5Digest;

    private MessageDigest sha1Digest;

    private Signature signature;

    /**
     * True while both digests hold no data since their last reset or digest call.
     */
    private boolean digestsReset;

    SignatureHandler(String algorithm) throws NoSuchAlgorithmException {
        signature = SignatureFactory.getSignature(algorithm);
        // Only for this algorithm name are the digests created; otherwise they stay null unless
        // setDigests supplies them.
        if (algorithm.equals(stringTable[4])) {
            combinedDigest = true;
            md5Digest = SignatureFactory.getMD5();
            sha1Digest = SignatureFactory.getSHA();
            digestsReset = true;
        }
    }

    void setDigests(MessageDigest md5Digest, MessageDigest sha1Digest) {
        // Replaces the digest objects without changing combinedDigest or digestsReset.
        this.md5Digest = md5Digest;
        this.sha1Digest = sha1Digest;
    }

    private void resetDigests() {
        if (!digestsReset) {
            md5Digest.reset();
            sha1Digest.reset();
            digestsReset = true;
        }
    }

    void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);

        if (debug != null && Debug.isOn(stringTable[2])) {
            System.out.println(stringTable[0]
                    + key.getAlgorithm() + stringTable[3]
                    + signature.getProvider());
        }
    }

    void initSign(PrivateKey key) throws InvalidKeyException {
        if (combinedDigest) {
            // Clear leftover data from an earlier use so the signed block covers only data given
            // after this call.
            resetDigests();
        }

        signature.initSign(key);

        if (debug != null && Debug.isOn(stringTable[2])) {
            System.out.println(stringTable[0]
                    + key.getAlgorithm() + stringTable[1]
                    + signature.getProvider());
        }
    }

    void initSign(PrivateKey key, SecureRandom random)
            throws InvalidKeyException {
        if (combinedDigest) {
            resetDigests();
        }

        signature.initSign(key, random);

        if (debug != null && Debug.isOn(stringTable[2])) {
            System.out.println(stringTable[0]
                    + key.getAlgorithm() + stringTable[1]
                    + signature.getProvider());
        }
    }

    void updateByte(byte value) throws SignatureException {
        if (combinedDigest) {
            // Any update marks the digests as holding data, so the next initSign will reset them.
            digestsReset = false;
            md5Digest.update(value);
            sha1Digest.update(value);
        } else {
            signature.update(value);
        }
    }

    void updateBytes(byte[] value) throws SignatureException {
        // Covers the whole array; a null array fails on value.length.
        updateRange(value, 0, value.length);
    }

    void updateRange(byte[] value, int offset, int len)
            throws SignatureException {
        if (combinedDigest) {
            digestsReset = false;
            md5Digest.update(value, offset, len);
            sha1Digest.update(value, offset, len);
        } else {
            signature.update(value, offset, len);
        }
    }

    private byte[] finishDigests() throws DigestException {
        if (!combinedDigest) {
            return null;
        }

        // 16 bytes of MD5 followed by 20 bytes of SHA-1.
        byte[] digests = new byte[36];

        md5Digest.digest(digests, 0, 16);
        // Digesting into an output buffer also resets each MessageDigest, so the flag can be set
        // without calling reset.
        sha1Digest.digest(digests, 16, 20);

        digestsReset = true;

        return digests;
    }

    byte[] sign() throws SignatureException {
        if (combinedDigest) {
            try {
                // The combined block is fed as one update just before signing; a digest failure is
                // rethrown as a SignatureException with the cause attached.
                signature.update(finishDigests());
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException()
                        .initCause(e);
            }
        }

        return signature.sign();
    }

    boolean verify(byte[] sig) throws SignatureException {
        if (combinedDigest) {
            try {
                signature.update(finishDigests());
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException()
                        .initCause(e);
            }
        }

        return signature.verify(sig, 0, sig.length);
    }

    boolean verifyRange(byte[] sig, int offset, int len)
            throws SignatureException {
        if (combinedDigest) {
            try {
                signature.update(finishDigests());
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException()
                        .initCause(e);
            }
        }

        // Checks len bytes of sig starting at offset, after the same digest step as verify.
        return signature.verify(sig, offset, len);
    }

    private static char[] unmaskChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length != 1)
            return ca;
        // Only a one-character input is changed, XORed with 43.
        ca[0] = (char) (ca[0] ^ 43);
        return ca;
    }

    private static String unmaskString(char[] ca) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, n = ca.length; i < n; i++) {
            int b2 = ca[i];
            if (i % 5 == 0) {
                b2 ^= 67;
            } else if (i % 5 == 1) {
                b2 ^= 54;
            } else if (i % 5 == 2) {
                b2 ^= 24;
            } else if (i % 5 == 3) {
                b2 ^= 34;
            } else {
                b2 ^= 43;
            }
            sb.append((char) b2);
        }

        // Interned so each distinct result is one shared instance.
        return sb.toString().intern();
    }

    /**
     * Computed once at class load; entry 4 is the algorithm name that turns on combinedDigest, and
     * the others appear in debug output.
     */
    private static String[] stringTable = {
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")) };
}
