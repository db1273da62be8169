/*
 * Shared descriptors that cipher suites refer to by identity: key exchanges, bulk ciphers with
 * their key and IV sizes, and MAC algorithms with their lengths. RecordEncryptor.create compares a
 * bulk cipher with BULK_CIPHER_NULL by reference and otherwise hands its name to
 * Cipher.getInstance, so every other bulk cipher name must be a valid JCE transformation.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.CipherSuite.MacAlgorithm;

/**
 * The key exchanges, bulk ciphers and MACs that CipherSuite registers its
 * suites with. A bulk cipher's name is the JCE transformation that
 * RecordEncryptor builds it from.
 */
interface CipherConstants {

    KeyExchange KEY_EXCHANGE_NULL = new KeyExchange("NULL", false);
    KeyExchange KEY_EXCHANGE_RSA = new KeyExchange("RSA", true);
    KeyExchange KEY_EXCHANGE_RSA_EXPORT = new KeyExchange("RSA_EXPORT", true);
    KeyExchange KEY_EXCHANGE_DHE_DSS = new KeyExchange("DHE_DSS", true);
    KeyExchange KEY_EXCHANGE_DHE_RSA = new KeyExchange("DHE_RSA", true);
    KeyExchange KEY_EXCHANGE_DH_ANON = new KeyExchange("DH_anon", true);
    KeyExchange KEY_EXCHANGE_KRB5 = new KeyExchange("KRB5", true);
    KeyExchange KEY_EXCHANGE_KRB5_EXPORT = new KeyExchange("KRB5_EXPORT", true);

    // (name, key size, IV size, enabled)
    BulkCipher BULK_CIPHER_NULL = new BulkCipher("NULL", 0, 0, true);
    /**
     * An IV size of 0 makes RecordEncryptor.create initialise the cipher with the key alone, which
     * is what a stream cipher needs.
     */
    BulkCipher BULK_CIPHER_RC4_128 = new BulkCipher("RC4", 16, 0, true);
    BulkCipher BULK_CIPHER_DES = new BulkCipher("DES/CBC/NoPadding", 8, 8, true);
    BulkCipher BULK_CIPHER_3DES = new BulkCipher("DESede/CBC/NoPadding", 24, 8, true);
    BulkCipher BULK_CIPHER_AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, true);
    /**
     * Shares its transformation with AES_128; only the 32-byte key tells the two apart.
     */
    BulkCipher BULK_CIPHER_AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    // export ciphers: (name, key size, expanded key size, IV size, enabled)
    BulkCipher BULK_CIPHER_RC4_40 = new BulkCipher("RC4", 5, 16, 0, true);
    BulkCipher BULK_CIPHER_RC2_40 = new BulkCipher("RC2/CBC/NoPadding", 5, 16, 8, true);
    BulkCipher BULK_CIPHER_DES_40 = new BulkCipher("DES/CBC/NoPadding", 5, 8, 8, true);

    // (name, MAC size, hash block size, digest size)
    MacAlgorithm MAC_NULL = new MacAlgorithm("NULL", 0, 0, 0);
    /**
     * MAC_NULL's MAC size of 0 makes RecordMac skip hashing altogether; under SSL 3.0 the 16-byte
     * digest size here makes RecordMac use 48 pad bytes, while SHA's 20 gives 40.
     */
    MacAlgorithm MAC_MD5 = new MacAlgorithm("MD5", 16, 64, 16);
    MacAlgorithm MAC_SHA = new MacAlgorithm("SHA", 20, 64, 20);
}
