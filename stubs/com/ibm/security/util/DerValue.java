/*
 * Stand-in for com.ibm.security.util.DerValue, a class of the runtime this
 * code was written for, which this JVM lacks. Only the members the project
 * calls; BouncyCastle parses the DER.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final byte[] encoding;

    public DerValue(byte[] encoding) {
        this.encoding = encoding;
    }

    /** The value as a BIT STRING of any number of bits. */
    public BitString getUnalignedBitString() throws IOException {
        ASN1Primitive value = ASN1Primitive.fromByteArray(encoding);
        if (!(value instanceof ASN1BitString)) {
            throw new IOException("DER bit string expected");
        }
        // Only the bytes are kept, not the bit count, so unused bits at the end of the last byte
        // read as zero.
        return new BitString(((ASN1BitString) value).getBytes());
    }
}
