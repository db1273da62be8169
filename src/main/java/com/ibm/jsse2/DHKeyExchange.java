/*
 * Runs a Diffie-Hellman key exchange over a group that is either one of two pairs of constants
 * parsed at class load or a modulus and generator supplied by the caller. A constructor fixes the
 * group. generateKeyPair then creates a key pair, keeps its private key and publishes its public
 * value through getPublicValue. computeSharedSecret later combines that private key with a peer's
 * public value through KeyAgreement, so generateKeyPair must run before it. Factories, generators
 * and agreements come from a configured provider when ProviderConfig asks for one, and from the
 * default lookup otherwise.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyValidator;

final class DHKeyExchange
{
  private static final Debug debug;
  static final BigInteger defaultPrime;
  static final BigInteger defaultGenerator;
  static final BigInteger spareValueK;
  static final BigInteger spareValueL;
  static final BigInteger spareValueM;
  static final BigInteger spareValueN;
  static final BigInteger exportPrime;
  static final BigInteger exportGenerator;
  static final BigInteger spareValueQ;
  private BigInteger modulus;
  private BigInteger generator;
  /**
   * Written by generateValidKeySpec on every attempt, so after a successful generateKeyPair it
   * holds the private key matching publicValue; computeSharedSecret initialises its agreement with
   * it.
   */
  private PrivateKey privateKey;
  private BigInteger publicValue;
  private DHParameterSpec paramSpec;
  private SecureRandom random;
  private static String[] strings = {
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")) };
  /**
   * Counts retries after the first attempt in generateValidKeySpec: with 2 the loop runs for i =
   * 0, 1 and 2, so at most three key pairs are generated.
   */
  private static int maxAttempts = 2;

  /**
   * Each constant is parsed in base 16, so a table entry that is not valid hex makes class
   * initialisation fail with NumberFormatException wrapped in ExceptionInInitializerError.
   */
  static
  {
    debug = Debug.getInstance(decodeString(decodeChars("")));

    defaultPrime = new BigInteger(strings[15], 16);
    defaultGenerator = new BigInteger(strings[14], 16);

    spareValueK = new BigInteger(strings[13], 16);
    spareValueL = new BigInteger(strings[12], 16);
    spareValueM = new BigInteger(strings[11], 16);
    spareValueN = new BigInteger(strings[10], 16);

    exportPrime = new BigInteger(strings[18], 16);
    exportGenerator = new BigInteger(strings[17], 16);

    spareValueQ = new BigInteger(strings[16], 16);
  }

  DHKeyExchange(boolean export)
  {
    // export chooses the export modulus and generator pair; false chooses the default pair.
    if (export) {
      this.modulus = exportPrime;
      this.generator = exportGenerator;
    } else {
      this.modulus = defaultPrime;
      this.generator = defaultGenerator;
    }
  }

  /**
   * The values are stored as given; they are only checked later, as part of the public key specs
   * that KeyValidator sees.
   */
  DHKeyExchange(BigInteger modulus, BigInteger generator)
  {
    this.modulus = modulus;
    this.generator = generator;
  }

  /**
   * DH keys yield y, p and g directly; other keys are converted by a KeyFactory from the
   * configured provider, or else from the generator's own provider so the factory understands that
   * provider's key class.
   */
  static DHPublicKeySpec getPublicKeySpec(PublicKey publicKey, KeyPairGenerator keyPairGenerator)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException
  {
    if (publicKey instanceof DHPublicKey) {
      DHPublicKey dhPublicKey = (DHPublicKey)publicKey;
      DHParameterSpec params = dhPublicKey.getParams();
      return new DHPublicKeySpec(dhPublicKey.getY(), params.getP(), params.getG());
    }

    KeyFactory keyFactory = null;
    if (ProviderConfig.useSpecificProvider()) {
      keyFactory = KeyFactory.getInstance(strings[0], strings[2]);
    } else {
      keyFactory = KeyFactory.getInstance(strings[0], keyPairGenerator.getProvider());
    }
    if ((debug != null) && (Debug.isOn(strings[1]))) {
      System.out.println(strings[3] + keyFactory.getProvider());
    }
    return keyFactory.getKeySpec(publicKey, DHPublicKeySpec.class);
  }

  BigInteger getModulus()
  {
    return this.modulus;
  }

  BigInteger getGenerator()
  {
    return this.generator;
  }

  void generateKeyPair(SecureRandom secureRandom, int exponentSize)
  {
    try
    {
      DHPublicKeySpec keySpec = null;
      // Only 512 is kept as the private exponent size; any other request becomes the modulus bit
      // length, e.g. 1024 with a 2048-bit modulus yields 2048.
      if (exponentSize != 512)
        exponentSize = this.modulus.bitLength();
      DHParameterSpec parameterSpec = new DHParameterSpec(this.modulus, this.generator, exponentSize);

      KeyPairGenerator keyPairGenerator = null;
      if (ProviderConfig.useSpecificProvider()) {
        keyPairGenerator = KeyPairGenerator.getInstance(strings[0], strings[2]);
      } else {
        keyPairGenerator = KeyPairGenerator.getInstance(strings[0]);
      }
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[8] + keyPairGenerator.getProvider());
      }
      keyPairGenerator.initialize(parameterSpec);

      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[7] + keyPairGenerator.getProvider());
      }
      // Besides returning the validated public spec, this call sets privateKey to the matching
      // private half.
      keySpec = generateValidKeySpec(keyPairGenerator);
      if (keySpec == null) {
        throw new RuntimeException(strings[9]);
      }
      this.publicValue = keySpec.getY();
    } catch (GeneralSecurityException e) {
      // Checked provider and validation failures come back unchecked, with the cause kept.
      throw new RuntimeException(strings[9], e);
    }
  }

  BigInteger getPublicValue()
  {
    return this.publicValue;
  }

  /**
   * The peer value is paired with this object's modulus and generator, so the peer must use the
   * same group. Passing true for skipValidation bypasses KeyValidator. A rejected value surfaces
   * as SSLHandshakeException, an IOException, while provider failures become RuntimeException.
   */
  byte[] computeSharedSecret(BigInteger peerPublicValue, boolean skipValidation)
    throws IOException
  {
    try
    {
      PublicKey peerPublicKey = null;
      KeyAgreement keyAgreement = null;
      KeyFactory keyFactory;
      if (ProviderConfig.useSpecificProvider()) {
        keyFactory = KeyFactory.getInstance(strings[0], strings[2]);
      } else {
        keyFactory = KeyFactory.getInstance(strings[0]);
      }
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[3] + keyFactory.getProvider());
      }
      DHPublicKeySpec keySpec = new DHPublicKeySpec(peerPublicValue, this.modulus, this.generator);

      if (!skipValidation) {
        try {
          KeyValidator.validate(keySpec);
        } catch (InvalidKeyException e) {
          throw new SSLHandshakeException(e.getMessage());
        }
      }
      peerPublicKey = keyFactory.generatePublic(keySpec);

      if (ProviderConfig.useSpecificProvider()) {
        keyAgreement = KeyAgreement.getInstance(strings[0], strings[2]);
      } else {
        keyAgreement = KeyAgreement.getInstance(strings[0]);
      }
      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[4] + keyAgreement.getProvider());
      }
      // Relies on privateKey set by an earlier generateKeyPair.
      keyAgreement.init(this.privateKey);

      if ((debug != null) && (Debug.isOn(strings[1]))) {
        System.out.println(strings[6] + keyAgreement.getProvider());
      }
      // A single phase with lastPhase true completes two-party agreement, after which
      // generateSecret returns the shared secret bytes.
      keyAgreement.doPhase(peerPublicKey, true);
      return keyAgreement.generateSecret();
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(strings[5], e);
    }
  }

  /**
   * Retries until a generated public key passes KeyValidator: with maxAttempts 2, failures at i =
   * 0 and 1 loop again and a failure at i = 2 is rethrown. The trailing null is reached only when
   * the loop never runs.
   */
  private DHPublicKeySpec generateValidKeySpec(KeyPairGenerator keyPairGenerator)
    throws GeneralSecurityException
  {
    int i = 0;
    while (i <= maxAttempts)
    {
      KeyPair keyPair = keyPairGenerator.generateKeyPair();
      this.privateKey = keyPair.getPrivate();
      DHPublicKeySpec keySpec = getPublicKeySpec(keyPair.getPublic(), keyPairGenerator);
      try
      {
        KeyValidator.validate(keySpec);
        return keySpec;
      } catch (InvalidKeyException e) {
        if (i == maxAttempts) {
          throw e;
        }
        i++;
      }
    }

    return null;
  }

  // Single-character values get their first character unmasked; longer ones pass through unchanged.
  private static char[] decodeChars(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length != 1) {
      return chars;
    }
    chars[0] = (char)(chars[0] ^ 0x74);
    return chars;
  }

  // Unmasks every character with a repeating five-value key.
  private static String decodeString(char[] chars)
  {
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 43;
        break;
      case 1:
        key = 50;
        break;
      case 2:
        key = 28;
        break;
      case 3:
        key = 45;
        break;
      default:
        key = 116;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars).intern();
  }
}
