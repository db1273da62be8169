/*
 * Carries a reason code and the offending certificate for a failed chain. The code picks the
 * message from REASONS unless a message is passed in directly.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain that failed validation: why, and at which certificate.
 */
public class CertValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /**
     * The codes index REASONS, so their values and the order of the array must stay in step.
     */
    public static final int CERT_EXPIRED = 0;
    public static final int CERT_NOT_YET_VALID = 1;
    public static final int NAME_CHAINING = 2;
    public static final int SIGNATURE_FAILURE = 3;
    public static final int EXTENSION_MISMATCH = 4;
    public static final int NO_TRUST_ANCHOR = 5;

    /**
     * NO_TRUST_ANCHOR, which is 5, selects "no trusted certificate found".
     */
    private static final String[] REASONS = {
            "certificate expired",
            "certificate not yet valid",
            "issuer name does not match the subject of the next certificate",
            "signature check failed",
            "certificate extensions do not allow this use",
            "no trusted certificate found" };

    private final int reason;

    private final X509Certificate certificate;

    public CertValidationException(int reason) {
        // No certificate is recorded, so getCertificate returns null.
        this(reason, null);
    }

    public CertValidationException(int reason, X509Certificate certificate) {
        // A code outside 0 to 5 fails here with ArrayIndexOutOfBoundsException.
        this(REASONS[reason], reason, certificate);
    }

    public CertValidationException(int reason, X509Certificate certificate, Throwable cause) {
        this(reason, certificate);
        // The cause is set after construction. The chained constructors never set one, so
        // initCause never meets an existing cause.
        initCause(cause);
    }

    /**
     * The only constructor that takes the message as given; the reason is still stored for
     * getReason.
     */
    public CertValidationException(String message, int reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }

    public int getReason() {
        return reason;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
