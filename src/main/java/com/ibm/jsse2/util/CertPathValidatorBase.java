/*
 * Base for certificate-chain validators. The public entry points fix the variant, an optional
 * check date and the trusted set, and the one-argument validate forwards to the package-level form
 * with no extra certificates and no server authority list.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * A validator of certificate chains against a set of trusted certificates.
 */
public abstract class CertPathValidatorBase {

    static final X509Certificate[] emptyCertArray = new X509Certificate[0];

    final String type;

    /** The variant: what use the chain is checked for. */
    final String validatorType;

    /** The date the chain is checked at; null means now. */
    Date validationDate;

    CertPathValidatorBase(String type, String variant) {
        this.type = type;
        this.validatorType = variant;
    }

    /** A validator of the given variant that trusts the given X509Certificates. */
    public static CertPathValidatorBase getInstance(String variant, Collection trustedCerts) {
        // Whatever the variant, the result is a CertChainValidator.
        return new CertChainValidator(variant, trustedCerts);
    }

    public void setValidationDate(Date date) {
        // Setting null goes back to checking at the current time.
        validationDate = date;
    }

    /** The chain, completed up to a trusted certificate where it stops short of one. */
    public X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return validate(chain, null, null);
    }

    public abstract Collection getTrustedCerts();

    abstract X509Certificate[] validate(X509Certificate[] chain, Collection otherCerts,
            Object serverAuthList) throws CertificateException;
}
