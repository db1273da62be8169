/*
 * Stand-in for com.ibm.security.util.DerInputStream, a class of the runtime
 * this code was written for, which this JVM lacks. Only the members the
 * project calls; BouncyCastle parses the DER.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final ASN1InputStream input;

    public DerInputStream(byte[] data) {
        input = new ASN1InputStream(data);
    }

    /** The next value, which must be an OCTET STRING. */
    public byte[] getOctetString() throws IOException {
        ASN1Primitive value = input.readObject();
        if (!(value instanceof ASN1OctetString)) {
            throw new IOException("DER octet string expected");
        }
        return ((ASN1OctetString) value).getOctets();
    }
}
