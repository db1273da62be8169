/*
 * Builds a three-level EC certificate chain with BouncyCastle: a self-signed root, an
 * intermediate, and a leaf valid from 2024 to 2026. It then checks that CertPathValidatorBase
 * accepts the chain, either given whole or completed from the trusted certificates. Each refusal
 * is checked through the reason code of CertValidationException: dates outside the leaf's
 * validity, no trust anchor, names that do not chain, an intermediate without keyCertSign, and a
 * root whose path length allows no CA below it. A fixed validation date keeps the results
 * independent of the clock.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class CertChainValidatorTest {

    /**
     * Static fields initialise in textual order, so the keys must stay above the certificates that
     * use them, or cert would see null key pairs.
     */
    static final KeyPair ROOT_KEYS = keys(), INTER_KEYS = keys(), LEAF_KEYS = keys();

    static final X509Certificate ROOT = cert("CN=Root", ROOT_KEYS, "CN=Root", ROOT_KEYS, 2020, 2040, -1, KeyUsage.keyCertSign);
    static final X509Certificate INTER = cert("CN=Intermediate", INTER_KEYS, "CN=Root", ROOT_KEYS, 2020, 2040, -1, KeyUsage.keyCertSign);
    /**
     * A null path length and a key usage of 0 leave the leaf with neither extension.
     */
    static final X509Certificate LEAF = cert("CN=Leaf", LEAF_KEYS, "CN=Intermediate", INTER_KEYS, 2024, 2026, null, 0);

    /**
     * Wraps checked exceptions so the helper can be called from static field initialisers.
     */
    static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Date date(int year) {
        // Date.UTC takes the year minus 1900 and a zero-based month, so date(2025) is 1 January
        // 2025, 00:00 UTC.
        return new Date(Date.UTC(year - 1900, 0, 1, 0, 0, 0));
    }

    /** pathLength: null for an end-entity certificate, -1 for a CA without a limit. */
    static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
            int from, int to, Integer pathLength, int keyUsage) {
        try {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    BigInteger.valueOf(System.nanoTime()), date(from), date(to), new X500Name(subject),
                    subjectKeys.getPublic());
            if (pathLength != null) {
                // A negative length gives a CA with no limit; any other value is the maximum
                // number of CA certificates allowed below this one. The extension is marked
                // critical.
                builder.addExtension(Extension.basicConstraints, true,
                        pathLength < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLength));
            }
            if (keyUsage != 0) {
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
            }
            // Signed with the issuer's private key, so passing the same key pair for subject and
            // issuer makes the certificate self-signed.
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static CertPathValidatorBase validator(Collection trusted, int year) {
        // the generic variant, whose name is blank in this source
        CertPathValidatorBase validator = CertPathValidatorBase.getInstance("", trusted);
        // The fixed date decides every validity check below.
        validator.setValidationDate(date(year));
        return validator;
    }

    static void assertFails(int reason, CertPathValidatorBase validator, X509Certificate... chain) {
        // Checks that validate throws, and that the reason code is the expected one.
        assertEquals(reason, assertThrows(CertValidationException.class, () -> validator.validate(chain)).getReason());
    }

    @Test
    public void validatesAChainAsGivenOrCompletedFromTheTrustedCertificates() throws Exception {
        X509Certificate[] full = { LEAF, INTER, ROOT };
        // A chain already ending in the trusted root comes back as the same array object.
        assertSame(full, validator(List.of(ROOT), 2025).validate(full));
        // A chain without its root comes back as a new array with the trusted root appended.
        assertArrayEquals(full, validator(List.of(ROOT), 2025).validate(new X509Certificate[] { LEAF, INTER }));
    }

    @Test
    public void refusesCertificatesOutOfDateOrWithoutTrust() {
        // 2023 is before the leaf's 2024 start, and 2027 is after its 2026 end.
        assertFails(CertValidationException.CERT_NOT_YET_VALID, validator(List.of(ROOT), 2023), LEAF, INTER);
        assertFails(CertValidationException.CERT_EXPIRED, validator(List.of(ROOT), 2027), LEAF, INTER);
        // With nothing trusted, the chain cannot end at an anchor.
        assertFails(CertValidationException.NO_TRUST_ANCHOR, validator(List.of(), 2025), LEAF, INTER);
        // The leaf names Intermediate as issuer, but the next certificate is Root.
        assertFails(CertValidationException.NAME_CHAINING, validator(List.of(ROOT), 2025), LEAF, ROOT);
    }

    @Test
    public void refusesCaCertificatesThatMayNotSignThatChain() {
        // Same subject and keys as INTER, so only the key usage differs: digitalSignature instead
        // of keyCertSign.
        X509Certificate interWithoutKeyCertSign = cert("CN=Intermediate", INTER_KEYS, "CN=Root", ROOT_KEYS,
                2020, 2040, -1, KeyUsage.digitalSignature);
        assertFails(CertValidationException.EXTENSION_MISMATCH, validator(List.of(ROOT), 2025), LEAF, interWithoutKeyCertSign);

        X509Certificate rootWithoutIntermediates = cert("CN=Root", ROOT_KEYS, "CN=Root", ROOT_KEYS,
                2020, 2040, 0, KeyUsage.keyCertSign);
        assertFails(CertValidationException.EXTENSION_MISMATCH, validator(List.of(rootWithoutIntermediates), 2025), LEAF, INTER);
    }
}
