/*
 * Stand-in for com.ibm.security.x509.X509CertImpl, the certificate class of
 * the runtime this code was written for. This JVM never produces one, so it is
 * only the type, with the one member the project calls.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Abstract here, unlike the runtime's concrete certificate class.
 */
public abstract class X509CertImpl extends X509Certificate {

    /** The extension with that identifier, or null. */
    public abstract Object getExtension(ObjectIdentifier id);
}
