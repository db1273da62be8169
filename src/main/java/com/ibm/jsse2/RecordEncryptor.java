/*
 * Wraps a JCE Cipher for one traffic direction. It pads each record to the cipher's block size and
 * encrypts it in place with update, so the cipher state carries across records. create builds it
 * from a BulkCipher and uses no cipher at all for BULK_CIPHER_NULL; outputSize tells callers how
 * much room a record needs before encrypt is called.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk cipher of one direction of a connection. Records are encrypted in
 * place; the cipher's state (the RC4 key stream, the CBC chaining) runs on
 * from one record to the next.
 */
final class RecordEncryptor {

    /** null for the no-cipher suites: bytes pass through. */
    private final Cipher cipher;

    private final int blockSize;

    private RecordEncryptor(Cipher cipher) {
        this.cipher = cipher;
        // A stream cipher reports block size 0, which outputSize and encrypt treat as no padding.
        this.blockSize = cipher == null ? 0 : cipher.getBlockSize();
    }

    static RecordEncryptor create(ProtocolVersion version, CipherSuite.BulkCipher bulkCipher,
            byte[] key, byte[] iv, boolean forEncryption) throws NoSuchAlgorithmException {
        if (bulkCipher == CipherConstants.BULK_CIPHER_NULL) {
            return new RecordEncryptor(null);
        }
        try {
            Cipher cipher = Cipher.getInstance(bulkCipher.name);
            // The key algorithm is the first part of the transformation: "DESede/CBC/NoPadding"
            // gives "DESede", and "RC4" stays "RC4".
            SecretKeySpec secretKey = new SecretKeySpec(key, bulkCipher.name.split("/")[0]);
            int mode = forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            // An empty IV, as RC4 has, means no IvParameterSpec is passed.
            if (iv.length == 0) {
                cipher.init(mode, secretKey);
            } else {
                cipher.init(mode, secretKey, new IvParameterSpec(iv));
            }
            return new RecordEncryptor(cipher);
        } catch (GeneralSecurityException e) {
            // Bad keys or IVs are also reported as NoSuchAlgorithmException, with the original
            // exception as the cause.
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(bulkCipher.name).initCause(e);
        }
    }

    /** The length of len bytes once encrypted: a block cipher pads them to whole blocks. */
    int outputSize(int len) {
        // At least one byte is always added: with 8-byte blocks, 29 becomes 29 + 8 - 5 = 32 and 32
        // becomes 40.
        return blockSize == 0 ? len : len + blockSize - len % blockSize;
    }

    /** Encrypts len bytes at off in place, adding the block padding, and returns the new length. */
    int encrypt(byte[] buf, int off, int len) {
        if (cipher == null) {
            return len;
        }
        // buf must have newLen - len free bytes after the data, because the padding is written
        // there.
        int newLen = outputSize(len);
        // each padding byte, the last (the padding length) among them, holds the count less one
        for (int i = off + len; i < off + newLen; i++) {
            // For 29 bytes padded to 32, the three added bytes each hold 2.
            buf[i] = (byte) (newLen - len - 1);
        }
        try {
            // update, unlike doFinal, leaves the cipher open so that the next record continues the
            // CBC chain or key stream. A ShortBufferException is rethrown unchecked.
            return cipher.update(buf, off, newLen, buf, off);
        } catch (ShortBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts data once through the cipher. */
    void initialize(byte[] data) {
        if (cipher != null) {
            // The output is dropped; only the cipher state moves on.
            cipher.update(data);
        }
    }
}
