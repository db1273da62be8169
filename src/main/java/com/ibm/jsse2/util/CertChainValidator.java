/*
 * Validates an X.509 certificate chain against a fixed collection of trusted certificates. The
 * constructor indexes the trusted certificates by subject name. validate first calls buildChain,
 * which either accepts the chain as given when any of its certificates is trusted or appends one
 * trusted issuer of the last certificate. It then walks the result from the top down, checking
 * validity dates, name chaining and signatures, and passes certificates above index 0 through
 * checkExtensions (the top one only when it is version 3). Failures surface as
 * CertValidationException carrying a reason code and the offending certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Reads validationDate, validatorType and emptyCertArray from CertPathValidatorBase; the trusted
 * index built in the constructor is only read afterwards.
 */
final public class CertChainValidator extends CertPathValidatorBase
{

   /**
    * Extension identifiers in string form, matched against getCriticalExtensionOIDs and
    * getExtensionValue; each is produced at class load by the two helpers at the end of the class.
    */
   static final String netscapeCertTypeOid   = xorToString(xorChars(""));
   static final String keyUsageOid           = xorToString(xorChars(""));
   /**
    * Object-identifier form of the cert-type extension, used for the direct getExtension lookup on
    * X509CertImpl instances.
    */
   static final ObjectIdentifier netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
   static final String extendedKeyUsageOid   = xorToString(xorChars(""));
   /**
    * Cert-type flag required for the validator types at index 13 or 12; clientCertUsageFlag below
    * is required for indexes 16 and 15.
    */
   private static final String caCertUsageFlag       = xorToString(xorChars(""));
   static final String basicConstraintsOid   = xorToString(xorChars(""));
   private static final String clientCertUsageFlag   = xorToString(xorChars(""));
   static final String certPolicyOid         = xorToString(xorChars(""));
   
   /**
    * Message, debug-option and validator-type strings referenced only by index; the trailing
    * numbers mark each index so the uses below can be matched to their entries.
    */
   private static String[] decodedStrings    = new String[] {
      xorToString(xorChars("")),                                                                        //0
      xorToString(xorChars("")),                                                                        //1
      xorToString(xorChars("")),                                                                        //2
      xorToString(xorChars("")),                                                                        //3
      xorToString(xorChars("")),                                                                        //4
      xorToString(xorChars("")),                                                                        //5
      xorToString(xorChars("")),                                                                        //6
      xorToString(xorChars("")),                                                                        //7
      xorToString(xorChars("")),                                                                        //8
      xorToString(xorChars("")),                                                                        //9
      xorToString(xorChars("")),                                                                        //10
      xorToString(xorChars("")),                                                                        //11
      xorToString(xorChars("")),                                                                        //12
      xorToString(xorChars("")),                                                                        //13
      xorToString(xorChars("")),                                                                        //14
      xorToString(xorChars("")),                                                                        //15
      xorToString(xorChars("")),                                                                        //16
      xorToString(xorChars("")),                                                                        //17
      xorToString(xorChars("")),                                                                        //18
      xorToString(xorChars("")),                                                                        //19
   };
   
   /**
    * May be null, so every debug print below tests it before calling Debug.isOn.
    */
   private static final Debug debug = Debug.getInstance(xorToString(xorChars("")));

   /**
    * Maps each trusted certificate's subject X500Principal to the list of trusted certificates
    * with that subject, since several can share one. Lookups use either a certificate's own
    * subject (findTrustedCert) or its issuer (buildChain).
    */
   private Map issuerCertMap;

   private Collection trustedCerts;
   
   @Override
   public Collection getTrustedCerts()
   {
      // Returns the very collection handed to the constructor, not a copy.
      return trustedCerts;
   }

   CertChainValidator(String name, Collection trustedCerts)
   {
      // Every element must be an X509Certificate, or the cast in the loop throws
      // ClassCastException; a null collection fails at iterator().
      super(decodedStrings[0], name);  
      this.trustedCerts = trustedCerts;
      issuerCertMap = new HashMap();
      Iterator iter = trustedCerts.iterator();
      while (iter.hasNext()) {
      	X509Certificate cert = (X509Certificate)iter.next();
      	X500Principal subject = cert.getSubjectX500Principal();
      	Collection subjectCerts = (Collection)issuerCertMap.get(subject);
        if (subjectCerts == null) {
            // The first certificate seen for a subject creates its list; later ones with an equal
            // principal are appended in iteration order.
            subjectCerts = new ArrayList(2);
            issuerCertMap.put(subject, subjectCerts);
        }
        subjectCerts.add(cert);
      }
   }
  
   @Override
   X509Certificate[] validate(X509Certificate[] chain, Collection otherCerts,
         Object serverAuthList) throws CertificateException
   {
      // A null or empty chain is rejected here because buildChain reads certs[certs.length - 1]
      // and would otherwise fail with an array or null error.
      if ((chain == null) || (chain.length == 0)) {
         throw new CertificateException(decodedStrings[18]);
      }

      // A preset validationDate fixes the moment of checking; otherwise the current time is used.
      // The same date goes to buildChain and every validity check, so all certificates are judged
      // at one instant.
      Date date = validationDate;
      if (date == null) {
         date = new Date();
      }

      // From here on chain[i + 1] is treated as the issuer of chain[i], with the last element as
      // the trust anchor, either as received or with one trusted issuer appended.
      chain = buildChain(chain, date);  

      // verify signature and check dates
      for (int i = chain.length - 2; i >= 0; i--) {
         // Walks down from the pair nearest the anchor. For [leaf, intermediate, root]: i = 1
         // checks the intermediate against the root and runs checkExtensions(intermediate, 1); i =
         // 0 checks the leaf against the intermediate and skips extensions, since index 0 is never
         // treated as a CA. The anchor has no issuer in the array, so it is only handled after the
         // loop.
         X509Certificate issuerCert = chain[i + 1];
         X509Certificate subjectCert = chain[i];
         try {
            subjectCert.checkValidity(date);
         } catch (CertificateExpiredException e) {
            throw new CertValidationException(CertValidationException.CERT_EXPIRED,
                  subjectCert);
         } catch (CertificateNotYetValidException e) {
            throw new CertValidationException(CertValidationException.CERT_NOT_YET_VALID,
                  subjectCert);
         }
         X500Principal issuerDN = issuerCert.getSubjectX500Principal();
         X500Principal subjectIssuerDN = subjectCert.getIssuerX500Principal();
         // Names are compared before the signature, so a mismatched issuer reports NAME_CHAINING
         // rather than SIGNATURE_FAILURE.
         if (!subjectIssuerDN.equals(issuerDN)) {
            throw new CertValidationException(CertValidationException.NAME_CHAINING,
                  subjectCert);
         }
         try {
            subjectCert.verify(issuerCert.getPublicKey());
         } catch (GeneralSecurityException e) {
            throw new CertValidationException(CertValidationException.SIGNATURE_FAILURE,
                  subjectCert, e);
         }
         if (i != 0) {
            checkExtensions(subjectCert, i);
         }
      }

      // check the dates and extensions for the last cert of the chain
      X509Certificate taCert = chain[chain.length - 1];
      // For a one-element chain the loop does not run, so this date check is the only one it gets
      // and extensions are skipped.
      try {
         taCert.checkValidity(date);
      } catch (CertificateExpiredException e) {
         throw new CertValidationException(CertValidationException.CERT_EXPIRED, taCert);
      } catch (CertificateNotYetValidException e) {
         throw new CertValidationException(CertValidationException.CERT_NOT_YET_VALID, taCert);
      }
      // check the extensions only when cert is X.509 v3.
      if (chain.length - 1 != 0 && taCert.getVersion() == 3) {
         // certStep is the anchor's index, e.g. 2 in the three-certificate chain above. A non-v3
         // anchor skips this, so a v1 root needs no basic constraints or key usage.
         checkExtensions(taCert, chain.length - 1);
      }

      return chain;
   }

   /**
    * Runs the three extension checks in turn; each removes the identifiers it handles from the
    * critical-extension set. With no critical extensions the immutable empty set is used, and
    * removing an absent element from it does not throw.
    */
   private void checkExtensions(X509Certificate subjectCert, int certStep)
         throws CertificateException
   {
      Set unresolvedCritExts = subjectCert.getCriticalExtensionOIDs();
      if (unresolvedCritExts == null) {
         unresolvedCritExts = Collections.EMPTY_SET;
      }
      checkBasicConstraints(subjectCert, unresolvedCritExts, certStep);
      checkKeyUsage(subjectCert, unresolvedCritExts);
      checkCertUsage(subjectCert, unresolvedCritExts);
   }

   private void checkCertUsage(X509Certificate cert, Set unresolvedCritExts)
         throws CertificateException
   {
      // The type at index 17 needs no cert-type check. Index 16 or 15 requires the client flag,
      // index 13 or 12 the CA flag, and any other type is rejected with its name appended to the
      // message at index 10. Because this runs only for certificates at index 1 or above, an
      // unknown type goes unnoticed for a one-certificate chain.
      if (validatorType.equals(decodedStrings[17])) {
         return;
      }
      if (validatorType.equals(decodedStrings[16])
            || validatorType.equals(decodedStrings[15])) {
         if (!hasNetscapeCertType(cert, clientCertUsageFlag)) {
            throw new CertValidationException(decodedStrings[14],
               CertValidationException.EXTENSION_MISMATCH, cert);
         }
         unresolvedCritExts.remove(netscapeCertTypeOid);
      } else if (validatorType.equals(decodedStrings[13])
            || validatorType.equals(decodedStrings[12])) {
         if (!hasNetscapeCertType(cert, caCertUsageFlag)) {
            throw new CertValidationException(decodedStrings[11],
               CertValidationException.EXTENSION_MISMATCH, cert);
         }
         unresolvedCritExts.remove(netscapeCertTypeOid);
      } else {
         throw new CertificateException(decodedStrings[10]
            + validatorType);
      }
   }

   static boolean hasNetscapeCertType(X509Certificate cert, String type)
   {
      // A certificate without the cert-type extension passes any type check, since both branches
      // return true when it is absent. Only a present extension lets the named bit decide, and an
      // IOException while parsing counts as not having the type.
      try {
         NetscapeCertTypeExtension ext;
         if (cert instanceof X509CertImpl) {
            ext = (NetscapeCertTypeExtension) ((X509CertImpl) cert).getExtension(netscapeCertTypeId);
            if (ext == null) {
               return true;
            }
         } else {
            // getExtensionValue returns the DER OCTET STRING wrapper, so the value is unwrapped
            // once and the inner BIT STRING is read as unaligned bits before the extension object
            // is built from its bytes.
            byte[] netscapeCertTypeValue = cert.getExtensionValue(netscapeCertTypeOid);
            if (netscapeCertTypeValue == null) {
               return true;
            }
            DerInputStream val = new DerInputStream(netscapeCertTypeValue);
            byte[] certType = val.getOctetString();
            DerValue derCertType = new DerValue(certType);
            byte[] encoding = derCertType.getUnalignedBitString()
                  .toByteArray();
            ext = new NetscapeCertTypeExtension(encoding);
         }
         return ((Boolean) ext.get(type)).booleanValue();
      } catch (IOException e) {
         return false;
      }
   }

   private void checkBasicConstraints(X509Certificate cert,
         Set unresolvedCritExts, int certStep) throws CertificateException
   {
      unresolvedCritExts.remove(basicConstraintsOid);
      // getBasicConstraints yields -1 for a non-CA, so every certificate reaching here must be a
      // CA. certStep - 1 counts the CAs between this one and the leaf: step 2 with pathLen 0 gives
      // 1 > 0 and fails, while step 1 passes. An unlimited length is reported as Integer.MAX_VALUE
      // and never fails.
      int maxPathLen = cert.getBasicConstraints();
  
      if (maxPathLen < 0) { 
         throw new CertValidationException(decodedStrings[2], 
               CertValidationException.EXTENSION_MISMATCH, cert);
      }
      if ((certStep - 1) > maxPathLen) {
         throw new CertValidationException(decodedStrings[1],
               CertValidationException.EXTENSION_MISMATCH, cert);
      }

   }

   private void checkKeyUsage(X509Certificate cert, Set unresolvedCritExts)
         throws CertificateException
   {
      unresolvedCritExts.remove(keyUsageOid);
      unresolvedCritExts.remove(extendedKeyUsageOid);
      // Without a key-usage extension (null) the certificate passes. Otherwise index 5,
      // keyCertSign in the X.509 bit order, must be set; a shorter array means it was not
      // asserted. Extended key usage is only removed from the set, not examined.
      boolean[] keyUsage = cert.getKeyUsage();
      if ((keyUsage != null) && ((keyUsage.length < 6) || !keyUsage[5])) {
         throw new CertValidationException(decodedStrings[19],
               CertValidationException.EXTENSION_MISMATCH, cert);
      }
   }

   private X509Certificate[] buildChain(X509Certificate certs[], Date date)
         throws CertificateException
   {

      // Sized to the input; at most one trusted certificate is added later, and the list grows to
      // hold it.
      List chain = new ArrayList(certs.length);

      X509Certificate cert;

      // If any element equals a trusted certificate, the input array is returned untouched,
      // including any certificates above the trusted one. No issuer is appended, so validate
      // treats the last element as the anchor.
      for (int i=0; i<certs.length; i++){
        cert = findTrustedCert(certs[i]);
        if (cert !=null) {
            if (debug != null && Debug.isOn(decodedStrings[4])) {
               System.out.println(decodedStrings[8]);
               System.out.println(cert);
            }
            return certs;
         }
      }
      
      for (int i = 0; i<certs.length; i++) {
          chain.add(certs[i]);
         if (debug != null  && Debug.isOn(decodedStrings[4])) {
            System.out.println(decodedStrings[5] + certs[i].toString());
         }
      }

      // Only the last certificate is extended, and its issuer names the trusted list to search. A
      // self-issued last certificate that was not itself trusted falls straight through to
      // NO_TRUST_ANCHOR.
      X509Certificate lastCert = certs[certs.length - 1];
      X500Principal subject = lastCert.getSubjectX500Principal();
      X500Principal issuer = lastCert.getIssuerX500Principal();
      if (!subject.equals(issuer)) {
         List topLevelCerts = (List) issuerCertMap.get(issuer);
         if (topLevelCerts != null) {
            Iterator iter = topLevelCerts.iterator();
            while (iter.hasNext()) {
               cert = (X509Certificate) iter.next();
               try {
                  // A candidate is taken only if it is valid at the date and its key verifies the
                  // last certificate's signature. The first that passes is appended and the chain
                  // returned; each failure is just logged and the next candidate with that subject
                  // is tried.
                  cert.checkValidity(date);
                  lastCert.verify(cert.getPublicKey());
                  chain.add(cert);
                  if (debug != null && Debug.isOn(decodedStrings[4])) {
                     System.out.println(decodedStrings[8]);
                     System.out.println(cert);
                  }
                  return (X509Certificate[]) chain.toArray(emptyCertArray);
               } catch (CertificateExpiredException e) {
                  if (debug != null && Debug.isOn(decodedStrings[4])) {
                     System.out.println(decodedStrings[9]);
                     System.out.println(cert);
                  }
               } catch (CertificateNotYetValidException e) {
                  if (debug != null && Debug.isOn(decodedStrings[4])) {
                     System.out.println(decodedStrings[6]);
                     System.out.println(cert);
                  }
               } catch (GeneralSecurityException e) {
                  if (debug != null && Debug.isOn(decodedStrings[4])) {
                     System.out.println(decodedStrings[3]);
                     System.out.println(cert);
                  }
               }
            }
         }
      }

      if (debug != null && Debug.isOn(decodedStrings[4])) {
         System.out.println(decodedStrings[7]);
      }
      // Reached when no element was trusted and no trusted issuer of the last certificate passed.
      throw new CertValidationException(CertValidationException.NO_TRUST_ANCHOR);
   }

   private X509Certificate findTrustedCert( X509Certificate checkCertificate )
   {
       // Narrows the search to trusted certificates with the same subject, then requires full
       // equality, so a different certificate with the same name is not trusted. On a match the
       // argument itself is returned.
       X500Principal subject = checkCertificate.getSubjectX500Principal();

       List list = (List) issuerCertMap.get(subject);
      if (list == null) {
         return null;
      }
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
         X509Certificate cert = (X509Certificate) iter.next();
         if (cert.equals(checkCertificate)) {
            return checkCertificate;
         }
      }
      return null;
  }
  
    // second decoding step: xors every char with a five-value rolling key
    private static String xorToString(char[] data)
    {
        // Changes the array in place and returns it as an interned String. The position's
        // remainder by five picks the key, so positions 2 and 7 share one.
        for (int i = 0; i < data.length; i++) {
            switch (i%5) {
            case 0:
                data[i] ^= 52;
                break;
            case 1:
                data[i] ^= 43;
                break;
            case 2:
                data[i] ^= 102;
                break;
            case 3:
                data[i] ^= 12;
                break;
            default:
                data[i] ^= 32;
            }
        }
        return new String(data).intern();
    }

    // first decoding step: only one-char strings get their first char flipped
    private static char[] xorChars(String data)
    {
        // toCharArray gives a fresh array, so the in-place changes in xorToString never touch the
        // literal; strings of any other length pass through unchanged.
        char[] dataChars = data.toCharArray();
        if (dataChars.length == 1) {
            dataChars[0] ^= 32;
        }
        return dataChars;
    }
}
