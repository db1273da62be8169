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

    KeyExchange KEY_EXCHANGE_A = new KeyExchange("NULL", false);
    KeyExchange KEY_EXCHANGE_B = new KeyExchange("RSA", true);
    KeyExchange KEY_EXCHANGE_C = new KeyExchange("RSA_EXPORT", true);
    KeyExchange KEY_EXCHANGE_F = new KeyExchange("DHE_DSS", true);
    KeyExchange KEY_EXCHANGE_G = new KeyExchange("DHE_RSA", true);
    KeyExchange KEY_EXCHANGE_H = new KeyExchange("DH_anon", true);
    KeyExchange KEY_EXCHANGE_I = new KeyExchange("KRB5", true);
    KeyExchange KEY_EXCHANGE_J = new KeyExchange("KRB5_EXPORT", true);

    // (name, key size, IV size, enabled)
    BulkCipher BULK_CIPHER_K = new BulkCipher("NULL", 0, 0, true);
    BulkCipher BULK_CIPHER_O = new BulkCipher("RC4", 16, 0, true);
    BulkCipher BULK_CIPHER_P2 = new BulkCipher("DES/CBC/NoPadding", 8, 8, true);
    BulkCipher BULK_CIPHER_Q2 = new BulkCipher("DESede/CBC/NoPadding", 24, 8, true);
    BulkCipher BULK_CIPHER_S = new BulkCipher("AES/CBC/NoPadding", 16, 16, true);
    BulkCipher BULK_CIPHER_T = new BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    // export ciphers: (name, key size, expanded key size, IV size, enabled)
    BulkCipher BULK_CIPHER_L = new BulkCipher("RC4", 5, 16, 0, true);
    BulkCipher BULK_CIPHER_M = new BulkCipher("RC2/CBC/NoPadding", 5, 16, 8, true);
    BulkCipher BULK_CIPHER_N2 = new BulkCipher("DES/CBC/NoPadding", 5, 8, 8, true);

    // (name, MAC size, hash block size, digest size)
    MacAlgorithm MAC_U = new MacAlgorithm("NULL", 0, 0, 0);
    MacAlgorithm MAC_V = new MacAlgorithm("MD5", 16, 64, 16);
    MacAlgorithm MAC_W = new MacAlgorithm("SHA", 20, 64, 20);
}
