/*
 * Stand-in for com.ibm.security.util.ObjectIdentifier, a class of the runtime
 * this code was written for, which this JVM lacks: an ASN.1 object identifier,
 * kept as BouncyCastle's.
 */
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * No equals is defined, so two identifiers with the same value compare unequal, unlike the
 * runtime's class.
 */
public final class ObjectIdentifier {

    private final ASN1ObjectIdentifier oid;

    public ObjectIdentifier(String oid) {
        this.oid = new ASN1ObjectIdentifier(oid);
    }

    public String toString() {
        return oid.getId();
    }
}
