/*
 * Stand-in for the bit-string type that DerValue.getUnalignedBitString of the
 * runtime this code was written for returns: the bits, first bit the top bit
 * of the first byte.
 */
package com.ibm.security.util;

public final class BitString {

    private final byte[] bits;

    BitString(byte[] bits) {
        this.bits = bits;
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}
