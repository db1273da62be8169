/*
 * Builds a fixed registry of cipher suites when the class loads, indexing each by its 16-bit wire
 * id and, if enabled, by name, and describing each by a key exchange, a bulk cipher and a MAC
 * algorithm chosen from the name's suffix. The static block calls register for complete suites and
 * registerIdOnly for ids that are recognised but carry no algorithms. valueOf resolves any id,
 * making a disabled placeholder for unknown ones, while forName only returns enabled suites.
 * isUsable adds a cached runtime probe from BulkCipher, and compareTo puts higher priority first.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

final class CipherSuite implements Comparable, CipherConstants {
   /**
    * Read once at class load, so changing the strict setting later does not change which suites
    * the constructor enabled.
    */
   private static final boolean STRICT = SecurityFlags.isStrict();
   static final int VERSION_ONE = 1;
   static final int MAX_BUFFER = 300;
   static final boolean STRICT_MODE = false;
   /**
    * Holds every registered suite, including disabled ones and the algorithm-less entries from
    * registerIdOnly.
    */
   private static final Map CIPHER_SUITES_BY_ID = new HashMap();
   /**
    * Holds only enabled suites, because register skips the name map for disabled ones.
    */
   private static final Map CIPHER_SUITES_BY_NAME = new HashMap();
   final String name;
   final int id;
   /**
    * Larger values are preferred; compareTo sorts them first.
    */
   final int priority;
   final KeyExchange keyExchange;
   final BulkCipher bulkCipher;
   final MacAlgorithm macAlgorithm;
   /**
    * Copied from the bulk cipher, not from the key exchange.
    */
   final boolean exportable;
   final boolean enabled;
   static final CipherSuite NULL_SUITE;
   static final CipherSuite EMPTY_RENEGOTIATION_SCSV;

   private CipherSuite(String name, int id, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean enabled, boolean allowStrict) {
      this.name = name;
      this.id = id;
      this.priority = priority;
      this.keyExchange = keyExchange;
      this.bulkCipher = bulkCipher;
      this.exportable = bulkCipher.exportable;
      // The suffixes are tested in this order and the first match wins. Two different suffixes
      // both map to MAC_NULL, and a name with none of the four suffixes throws, which would abort
      // class initialisation if it happened inside the static block.
      if(name.endsWith(constants[2])) {
         this.macAlgorithm = MAC_MD5;
      } else if(name.endsWith(constants[0])) {
         this.macAlgorithm = MAC_SHA;
      } else if(name.endsWith(constants[3])) {
         this.macAlgorithm = MAC_NULL;
      } else {
         if(!name.endsWith(constants[1])) {
            throw new IllegalArgumentException(constants[4] + name);
         }

         this.macAlgorithm = MAC_NULL;
      }

      // All three flags must be true. The key exchange contributes its exportable flag here, not
      // an enabled flag.
      boolean b = enabled & keyExchange.exportable & bulkCipher.enabled;
      // Under the strict flag a suite also needs allowStrict. In the static block only AES and
      // 3DES suites pass true, so every other suite ends up disabled.
      if(STRICT) {
         b &= allowStrict;
      }

      this.enabled = b;
   }

   /**
    * Builds a disabled entry whose key exchange, bulk cipher and MAC are null. Code that touches
    * those fields must check enabled first.
    */
   private CipherSuite(String name, int id) {
      this.name = name;
      this.id = id;
      this.enabled = false;
      this.priority = 0;
      this.keyExchange = null;
      this.bulkCipher = null;
      this.macAlgorithm = null;
      this.exportable = false;
   }

   boolean isUsable() {
      // The short-circuit on enabled keeps placeholders, whose bulkCipher is null, from reaching
      // isAllowed.
      return this.enabled && this.bulkCipher.isAllowed();
   }

   boolean isSupportedBy(ProtocolVersion version) {
      // AES suites need a version at least MIN_VERSION. Every other bulk cipher, and null on
      // placeholders, passes for any version.
      return version.value >= ProtocolVersion.MIN_VERSION.value || this.bulkCipher != BULK_CIPHER_AES_128 && this.bulkCipher != BULK_CIPHER_AES_256;
   }

   public int compareTo(Object o) {
      // Reversed subtraction gives descending order. For priorities 950 and 830, the 950 suite's
      // compareTo returns 830 - 950 = -120, so it sorts first. Priorities stay below 1000, so the
      // subtraction cannot overflow.
      return ((CipherSuite)o).priority - this.priority;
   }

   public String toString() {
      return this.name;
   }

   static CipherSuite forName(String name) {
      if(name == null) {
         throw new IllegalArgumentException(constants[10]);
      } else {
         // The first three characters of a name with this prefix are replaced by constants[11]
         // before the lookup.
         if(name.startsWith(constants[13])) {
            name = constants[11] + name.substring(3);
         }

         CipherSuite suite = (CipherSuite)CIPHER_SUITES_BY_NAME.get(name);
         // A miss and a disabled suite fail the same way. Disabled suites never enter the name map
         // anyway.
         if(suite != null && suite.enabled) {
            return suite;
         } else {
            String additionalInformation = "";
            // This queries the strict flag at call time, not through the cached STRICT, and in
            // strict mode adds extra text to the message.
            if(SecurityFlags.isStrict()) {
               additionalInformation = constants[12];
            }

            throw new IllegalArgumentException(constants[9] + name + additionalInformation);
         }
      }
   }

   static CipherSuite valueOf(int byte1, int byte2) {
      // Masking turns sign-extended bytes into 0..255, so a byte of -1 becomes 255.
      byte1 &= 0xff;
      byte2 &= 0xff;
      // Bytes 0x00 and 0x2F give id 47, and bytes 0xFE and 0xFF give 0xfeff.
      int id = byte1 << 8 | byte2;
      CipherSuite suite = (CipherSuite)CIPHER_SUITES_BY_ID.get(new Integer(id));
      // Unknown ids get a new, unregistered, disabled instance on every call. The name uses
      // unpadded hex, so bytes 0x13 and 0x01 contribute "13" and "1".
      if(suite == null) {
         String byte1String = Integer.toString(byte1, 16);
         String byte2String = Integer.toString(byte2, 16);
         suite = new CipherSuite(constants[8] + byte1String + constants[7] + byte2String, id);
      }

      return suite;
   }

   static Collection getAllCipherSuites() {
      // This is the map's live values view, so it holds only enabled suites, in no fixed order.
      // Callers needing preference order must sort it with compareTo.
      return CIPHER_SUITES_BY_NAME.values();
   }

   private static void register(String name, int id, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean enabled, boolean allowStrict) {
      CipherSuite suite = new CipherSuite(name, id, priority, keyExchange, bulkCipher, enabled, allowStrict);
      // A duplicate id throws, but put has already replaced the earlier entry by then. Class
      // initialisation fails either way.
      if(CIPHER_SUITES_BY_ID.put(new Integer(id), suite) != null) {
         throw new RuntimeException(constants[6] + id + constants[5] + name);
      } else {
         // Only enabled suites are checked for duplicate names, so two disabled suites may share a
         // name.
         if(suite.enabled && CIPHER_SUITES_BY_NAME.put(name, suite) != null) {
            throw new RuntimeException(constants[6] + id + constants[5] + name);
         }
      }
   }

   private static void registerIdOnly(String name, int id) {
      // The placeholder lets valueOf return a named, disabled suite for this id instead of a
      // hex-built name.
      CipherSuite suite = new CipherSuite(name, id);
      if(CIPHER_SUITES_BY_ID.put(new Integer(id), suite) != null) {
         throw new RuntimeException(constants[6] + id + constants[5] + name);
      }
   }

   /**
    * This must stay above the static block, because static fields initialise in text order and the
    * constructor reads constants during register. Moving it below would leave it null and throw
    * during class loading. Indexes 0 to 13 are used.
    */
   private static String[] constants = new String[]{unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars(""))};

   // First decoding step: a single-character string gets an extra XOR.
   private static char[] unscrambleChars(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      // Arrays of length zero or of two or more come back unchanged. toCharArray gives a fresh
      // array, so editing it in place is harmless.
      if(length < 2) {
         if(length != 0) {
            chars[0] = (char)(chars[0] ^ '\u0049');
         }
      }

      return chars;
   }

   // Second decoding step: XOR every character with a rotating five-value key.
   private static String unscrambleString(char[] chars) {
      int length = chars.length;
      for(int i = 0; i < length; ++i) {
         byte key;
         // The key repeats every five characters, so index 7 uses the same key as index 2.
         switch(i % 5) {
            case 0:
               key = 74;
               break;
            case 1:
               key = 15;
               break;
            case 2:
               key = 72;
               break;
            case 3:
               key = 72;
               break;
            default:
               key = 73;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      // Interning makes equal decoded strings share one instance.
      return (new String(chars)).intern();
   }

   static {
      // Ids 0 and 255 are registered disabled, so they resolve by id but never by name.
      register(unscrambleString(unscrambleChars("")), 0, 1, KEY_EXCHANGE_NULL, BULK_CIPHER_NULL, false, false);
      register(unscrambleString(unscrambleChars("")), 255, 2, KEY_EXCHANGE_NULL, BULK_CIPHER_NULL, false, false);
      register(unscrambleString(unscrambleChars("")), 4, 950, KEY_EXCHANGE_RSA, BULK_CIPHER_RC4_128, true, false);
      register(unscrambleString(unscrambleChars("")), 5, 940, KEY_EXCHANGE_RSA, BULK_CIPHER_RC4_128, true, false);
      register(unscrambleString(unscrambleChars("")), 47, 830, KEY_EXCHANGE_RSA, BULK_CIPHER_AES_128, true, true);
      register(unscrambleString(unscrambleChars("")), 53, 828, KEY_EXCHANGE_RSA, BULK_CIPHER_AES_256, true, true);
      register(unscrambleString(unscrambleChars("")), 51, 825, KEY_EXCHANGE_DHE_RSA, BULK_CIPHER_AES_128, true, true);
      register(unscrambleString(unscrambleChars("")), 57, 823, KEY_EXCHANGE_DHE_RSA, BULK_CIPHER_AES_256, true, true);
      register(unscrambleString(unscrambleChars("")), 50, 820, KEY_EXCHANGE_DHE_DSS, BULK_CIPHER_AES_128, true, true);
      register(unscrambleString(unscrambleChars("")), 56, 818, KEY_EXCHANGE_DHE_DSS, BULK_CIPHER_AES_256, true, true);
      register(unscrambleString(unscrambleChars("")), 10, 650, KEY_EXCHANGE_RSA, BULK_CIPHER_3DES, true, true);
      // Ids are 16-bit values, so they may go above 255. This id comes from the bytes 0xFE and
      // 0xFF.
      register(unscrambleString(unscrambleChars("")), 0xfeff, 645, KEY_EXCHANGE_RSA, BULK_CIPHER_3DES, true, true);
      register(unscrambleString(unscrambleChars("")), 22, 640, KEY_EXCHANGE_DHE_RSA, BULK_CIPHER_3DES, true, true);
      register(unscrambleString(unscrambleChars("")), 19, 630, KEY_EXCHANGE_DHE_DSS, BULK_CIPHER_3DES, true, true);
      register(unscrambleString(unscrambleChars("")), 102, 600, KEY_EXCHANGE_DHE_DSS, BULK_CIPHER_RC4_128, true, false);
      register(unscrambleString(unscrambleChars("")), 9, 550, KEY_EXCHANGE_RSA, BULK_CIPHER_DES, true, false);
      register(unscrambleString(unscrambleChars("")), 0xfefe, 545, KEY_EXCHANGE_RSA, BULK_CIPHER_DES, true, false);
      register(unscrambleString(unscrambleChars("")), 21, 540, KEY_EXCHANGE_DHE_RSA, BULK_CIPHER_DES, true, false);
      register(unscrambleString(unscrambleChars("")), 18, 530, KEY_EXCHANGE_DHE_DSS, BULK_CIPHER_DES, true, false);
      register(unscrambleString(unscrambleChars("")), 3, 350, KEY_EXCHANGE_RSA_EXPORT, BULK_CIPHER_RC4_40, true, false);
      register(unscrambleString(unscrambleChars("")), 8, 340, KEY_EXCHANGE_RSA_EXPORT, BULK_CIPHER_DES_40, true, false);
      register(unscrambleString(unscrambleChars("")), 6, 337, KEY_EXCHANGE_RSA_EXPORT, BULK_CIPHER_RC2_40, true, false);
      register(unscrambleString(unscrambleChars("")), 20, 335, KEY_EXCHANGE_DHE_RSA, BULK_CIPHER_DES_40, true, false);
      register(unscrambleString(unscrambleChars("")), 17, 330, KEY_EXCHANGE_DHE_DSS, BULK_CIPHER_DES_40, true, false);
      register(unscrambleString(unscrambleChars("")), 32, 100, KEY_EXCHANGE_KRB5, BULK_CIPHER_RC4_128, true, false);
      register(unscrambleString(unscrambleChars("")), 36, 90, KEY_EXCHANGE_KRB5, BULK_CIPHER_RC4_128, true, false);
      register(unscrambleString(unscrambleChars("")), 31, 80, KEY_EXCHANGE_KRB5, BULK_CIPHER_3DES, true, false);
      register(unscrambleString(unscrambleChars("")), 35, 75, KEY_EXCHANGE_KRB5, BULK_CIPHER_3DES, true, false);
      register(unscrambleString(unscrambleChars("")), 30, 70, KEY_EXCHANGE_KRB5, BULK_CIPHER_DES, true, false);
      register(unscrambleString(unscrambleChars("")), 34, 65, KEY_EXCHANGE_KRB5, BULK_CIPHER_DES, true, false);
      register(unscrambleString(unscrambleChars("")), 40, 60, KEY_EXCHANGE_KRB5_EXPORT, BULK_CIPHER_RC4_40, true, false);
      register(unscrambleString(unscrambleChars("")), 43, 50, KEY_EXCHANGE_KRB5_EXPORT, BULK_CIPHER_RC4_40, true, false);
      register(unscrambleString(unscrambleChars("")), 38, 40, KEY_EXCHANGE_KRB5_EXPORT, BULK_CIPHER_DES_40, true, false);
      register(unscrambleString(unscrambleChars("")), 41, 30, KEY_EXCHANGE_KRB5_EXPORT, BULK_CIPHER_DES_40, true, false);
      register(unscrambleString(unscrambleChars("")), 1, 250, KEY_EXCHANGE_RSA, BULK_CIPHER_NULL, true, false);
      register(unscrambleString(unscrambleChars("")), 2, 240, KEY_EXCHANGE_RSA, BULK_CIPHER_NULL, true, false);
      register(unscrambleString(unscrambleChars("")), 52, 190, KEY_EXCHANGE_DH_ANON, BULK_CIPHER_AES_128, true, true);
      register(unscrambleString(unscrambleChars("")), 58, 185, KEY_EXCHANGE_DH_ANON, BULK_CIPHER_AES_256, true, true);
      register(unscrambleString(unscrambleChars("")), 24, 182, KEY_EXCHANGE_DH_ANON, BULK_CIPHER_RC4_128, true, false);
      register(unscrambleString(unscrambleChars("")), 27, 180, KEY_EXCHANGE_DH_ANON, BULK_CIPHER_3DES, true, true);
      register(unscrambleString(unscrambleChars("")), 26, 150, KEY_EXCHANGE_DH_ANON, BULK_CIPHER_DES, true, false);
      register(unscrambleString(unscrambleChars("")), 23, 130, KEY_EXCHANGE_DH_ANON, BULK_CIPHER_RC4_40, true, false);
      register(unscrambleString(unscrambleChars("")), 25, 120, KEY_EXCHANGE_DH_ANON, BULK_CIPHER_DES_40, true, false);
      // These ids resolve through valueOf to disabled entries and never become usable.
      registerIdOnly(unscrambleString(unscrambleChars("")), 7);
      registerIdOnly(unscrambleString(unscrambleChars("")), 11);
      registerIdOnly(unscrambleString(unscrambleChars("")), 12);
      registerIdOnly(unscrambleString(unscrambleChars("")), 13);
      registerIdOnly(unscrambleString(unscrambleChars("")), 14);
      registerIdOnly(unscrambleString(unscrambleChars("")), 15);
      registerIdOnly(unscrambleString(unscrambleChars("")), 16);
      registerIdOnly(unscrambleString(unscrambleChars("")), 28);
      registerIdOnly(unscrambleString(unscrambleChars("")), 29);
      registerIdOnly(unscrambleString(unscrambleChars("")), 98);
      registerIdOnly(unscrambleString(unscrambleChars("")), 99);
      registerIdOnly(unscrambleString(unscrambleChars("")), 100);
      registerIdOnly(unscrambleString(unscrambleChars("")), 101);
      registerIdOnly(unscrambleString(unscrambleChars("")), 65504);
      registerIdOnly(unscrambleString(unscrambleChars("")), 65505);
      registerIdOnly(unscrambleString(unscrambleChars("")), 33);
      registerIdOnly(unscrambleString(unscrambleChars("")), 37);
      registerIdOnly(unscrambleString(unscrambleChars("")), 39);
      registerIdOnly(unscrambleString(unscrambleChars("")), 42);
      // This must run after registration. Otherwise valueOf would return fresh placeholders
      // instead of the registered entries for ids 0 and 255.
      NULL_SUITE = valueOf(0, 0);
      EMPTY_RENEGOTIATION_SCSV = valueOf(0, 255);
   }

   static final class KeyExchange {
      final String name;
      final boolean exportable;

      KeyExchange(String name, boolean exportable) {
         this.name = name;
         this.exportable = exportable;
      }

      public String toString() {
         return this.name;
      }
   }

   static final class BulkCipher {
      /**
       * Shared by all bulk ciphers and guarded by the static synchronized methods. It is keyed by
       * instance and has no equals override, so identity is what matters.
       */
      private static final Map allowedCache = new HashMap(8);
      final String name;
      final boolean enabled;
      final int keyLength;
      final int expandedKeyLength;
      final int ivLength;
      final boolean exportable;
      private static String[] strings = new String[]{unscramble(""), unscramble(""), unscramble("")};

      /**
       * Marks the cipher non-exportable, with an expanded key length equal to the key length.
       */
      BulkCipher(String name, int keyLength, int ivLength, boolean enabled) {
         this.name = name;
         this.keyLength = keyLength;
         this.ivLength = ivLength;
         this.enabled = enabled;
         this.expandedKeyLength = keyLength;
         this.exportable = false;
      }

      /**
       * Marks the cipher exportable, with its own expanded key length for the probe key in
       * testAvailable.
       */
      BulkCipher(String name, int keyLength, int expandedKeyLength, int ivLength, boolean enabled) {
         this.name = name;
         this.keyLength = keyLength;
         this.ivLength = ivLength;
         this.enabled = enabled;
         this.expandedKeyLength = expandedKeyLength;
         this.exportable = true;
      }

      // Decodes an obfuscated string constant by XOR with a rotating five-value key.
      private static String unscramble(String s) {
         char[] chars = s.toCharArray();
         for(int i = 0; i < chars.length; ++i) {
            byte key;
            switch(i % 5) {
               case 0:
                  key = 11;
                  break;
               case 1:
                  key = 112;
                  break;
               case 2:
                  key = 105;
                  break;
               case 3:
                  key = 52;
                  break;
               default:
                  key = 74;
            }

            chars[i] = (char)(chars[i] ^ key);
         }

         return (new String(chars)).intern();
      }

      RecordEncryptor createCipher(ProtocolVersion version, byte[] key, byte[] iv, boolean forEncryption) throws NoSuchAlgorithmException {
         return RecordEncryptor.create(version, this, key, iv, forEncryption);
      }

      boolean isAllowed() {
         if(!this.enabled) {
            return false;
         } else {
            // Only the AES-256 cipher is probed. Any other enabled cipher is allowed without a
            // check.
            return this != BULK_CIPHER_AES_256 || testAvailable(this);
         }
      }

      /**
       * After clearing, the next isAllowed on a probed cipher runs testAvailable again.
       */
      static synchronized void resetCache() {
         allowedCache.clear();
      }

      private static synchronized boolean testAvailable(BulkCipher bulkCipher) {
         Boolean available = (Boolean)allowedCache.get(bulkCipher);
         if(available == null) {
            // A key length of 32 bytes gives 256 bits, which is above 128, so the policy check
            // runs if the name matches strings[0].
            int keyLengthInBits = bulkCipher.keyLength * 8;
            if(keyLengthInBits > 128 && bulkCipher.name.equalsIgnoreCase(strings[0])) {
               try {
                  // Cipher.getMaxAllowedKeyLength reports the policy limit for strings[2]. A lower
                  // limit, or any exception, makes the result false and skips the construction
                  // probe.
                  if(Cipher.getMaxAllowedKeyLength(strings[2]) < keyLengthInBits) {
                     available = Boolean.FALSE;
                  }
               } catch (Exception e) {
                  available = Boolean.FALSE;
               }
            }

            RecordEncryptor temporaryCipher = null;
            if(available == null) {
               try {
                  // Array sizes come from expandedKeyLength and ivLength, so that constructing the
                  // cipher does not fail on length.
                  byte[] key = new byte[bulkCipher.expandedKeyLength];
                  byte[] iv = new byte[bulkCipher.ivLength];
                  temporaryCipher = bulkCipher.createCipher(ProtocolVersion.DEFAULT_VERSION, key, iv, true);
                  available = Boolean.TRUE;
               } catch (NoSuchAlgorithmException e) {
                  // Only NoSuchAlgorithmException becomes a cached false. Other exceptions
                  // propagate and leave the cache unset for a later retry.
                  available = Boolean.FALSE;
               }

               if(temporaryCipher != null) {
                  // The probe cipher is used once on the bytes of strings[1] and then dropped.
                  temporaryCipher.initialize(strings[1].getBytes());
               }
            }

            // Both outcomes are cached, so each cipher is probed at most once until resetCache.
            allowedCache.put(bulkCipher, available);
         }

         return available.booleanValue();
      }

      public String toString() {
         return this.name;
      }
   }

   static final class MacAlgorithm {
      final String name;
      final int macLength;
      final int hashLength;
      final int digestSize;

      /**
       * Holds fixed lengths for the MAC. createMac passes this object to each RecordMac.
       */
      MacAlgorithm(String name, int macLength, int hashLength, int digestSize) {
         this.name = name;
         this.macLength = macLength;
         this.hashLength = hashLength;
         this.digestSize = digestSize;
      }

      RecordMac createMac(ProtocolVersion version, byte[] key) throws NoSuchAlgorithmException {
         // Each call builds a new RecordMac for the given version and key.
         return new RecordMac(this, version, key);
      }

      public String toString() {
         return this.name;
      }
   }
}
