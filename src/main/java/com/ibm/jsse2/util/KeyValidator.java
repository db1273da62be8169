/*
 * Range-checks a received Diffie-Hellman public value before it is used.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * Checks the public values of a key exchange.
 */
public final class KeyValidator {

    private KeyValidator() {
    }

    /** A Diffie-Hellman public value y must lie in 1 < y < p - 1. */
    public static void validate(DHPublicKeySpec spec) throws InvalidKeyException {
        BigInteger y = spec.getY();
        // With p = 23, values 2 to 21 pass and 1 or 22 throw; nothing beyond the range is checked.
        if (y.compareTo(BigInteger.ONE) <= 0
                || y.compareTo(spec.getP().subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("Diffie-Hellman public value out of range");
        }
    }
}
