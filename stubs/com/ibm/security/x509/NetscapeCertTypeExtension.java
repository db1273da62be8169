/*
 * Stand-in for com.ibm.security.x509.NetscapeCertTypeExtension, a class of the
 * runtime this code was written for, which this JVM lacks: the Netscape
 * certificate-type extension, read from its bits.
 */
package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    /** The name of each bit, the first bit the top bit of the first byte; bit 4 is reserved. */
    private static final String[] NAMES = {
            "ssl_client", "ssl_server", "s_mime", "object_signing", null,
            "ssl_ca", "s_mime_ca", "object_signing_ca" };

    private final byte[] bits;

    /**
     * Takes the bits already decoded, whereas the runtime's constructor takes the criticality and
     * the encoded extension value and parses it.
     */
    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits;
    }

    public Boolean get(String name) throws IOException {
        for (int bit = 0; bit < NAMES.length; bit++) {
            if (name.equals(NAMES[bit])) {
                return Boolean.valueOf(bits.length > 0 && (bits[0] & (0x80 >>> bit)) != 0);
            }
        }
        throw new IOException("no certificate type named " + name);
    }
}
