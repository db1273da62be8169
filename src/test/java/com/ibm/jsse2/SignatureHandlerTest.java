/*
 * Tests SignatureHandler as a signer and verifier with RSA and EC keys. Data goes in through all
 * three update methods, and a signature is checked both whole and as a range inside a larger
 * array. A changed byte or a foreign key must make verification fail. A last test runs the
 * combined MD5 and SHA mode over NONEwithRSA, with signer and verifier set up the same way.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;

import org.junit.Test;

public class SignatureHandlerTest {

    static final byte[] DATA = RecordCryptoTest.DATA;

    static void update(SignatureHandler handler, byte[] data) throws Exception {
        // The data is split into one byte, two bytes and the rest, so each update method is
        // exercised; data needs at least three bytes.
        handler.updateByte(data[0]);
        handler.updateBytes(Arrays.copyOfRange(data, 1, 3));
        handler.updateRange(data, 3, data.length - 3);
    }

    static SignatureHandler verifier(String algorithm, PublicKey key, byte[] data) throws Exception {
        SignatureHandler verifier = new SignatureHandler(algorithm);
        // Each check builds its own verifier, so no state is left over from an earlier verify.
        verifier.initVerify(key);
        update(verifier, data);
        return verifier;
    }

    @Test
    public void signsAndVerifiesWithRsaAndEcKeys() throws Exception {
        String[][] algorithms = { { "RSA", "SHA256withRSA" }, { "EC", "SHA256withECDSA" } };
        for (String[] algorithm : algorithms) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm[0]);
            KeyPair keys = generator.generateKeyPair();
            SignatureHandler signer = new SignatureHandler(algorithm[1]);
            signer.initSign(keys.getPrivate());
            update(signer, DATA);
            byte[] signature = signer.sign();

            assertTrue(verifier(algorithm[1], keys.getPublic(), DATA).verify(signature));
            byte[] framed = new byte[signature.length + 2];
            // The signature sits at offset 1 with a spare byte on each side, so verifyRange must
            // honour both offset and length.
            System.arraycopy(signature, 0, framed, 1, signature.length);
            assertTrue(verifier(algorithm[1], keys.getPublic(), DATA).verifyRange(framed, 1, signature.length));

            byte[] altered = DATA.clone();
            // Flipping one bit of one byte is enough to make the signature fail.
            altered[7] ^= 1;
            assertFalse(verifier(algorithm[1], keys.getPublic(), altered).verify(signature));
            // A fresh key pair from the same generator: the right algorithm, but not the key that
            // signed.
            assertFalse(verifier(algorithm[1], generator.generateKeyPair().getPublic(), DATA).verify(signature));
        }
    }

    static SignatureHandler combined() throws Exception {
        SignatureHandler handler = new SignatureHandler("NONEwithRSA");
        // Combined mode is switched on before the digests are set, in the same way for both signer
        // and verifier.
        handler.combinedDigest = true;
        handler.setDigests(SignatureFactory.getMD5(), SignatureFactory.getSHA());
        return handler;
    }

    @Test
    public void verifiesCombinedDigestsThroughARange() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        SignatureHandler signer = combined();
        signer.initSign(keys.getPrivate());
        update(signer, DATA);
        byte[] signature = signer.sign();

        SignatureHandler verifier = combined();
        verifier.initVerify(keys.getPublic());
        update(verifier, DATA);
        assertTrue(verifier.verifyRange(signature, 0, signature.length));
    }
}
