/*
 * Holds a cipher type, a key string and an IV, and turns plain strings into encrypted strings and
 * back. RC4_40 builds an RC4 from the key on each call and hex-encodes its output, while decrypt
 * hex-decodes before running RC4 again. AES_128_CBC passes the key and IV to SimpleCrypto with the
 * AES/CBC/PKCS7Padding transformation. An unknown or null type, an RC4 constructor exception or an
 * AES exception makes either method return null.
 */
package com.zalvovan;

import com.zalvovan.util.CipherOption;
import com.zalvovan.util.CryptoUtil;
import com.zalvovan.util.RC4;
import com.zalvovan.util.SimpleCrypto;

public class Cipher {
   private static final String AES_ALGORITHM = "AES/CBC/PKCS7Padding";
   private CipherType cipherType;
   private String secretKey;
   private String aesInitialVector;

   public Cipher(CipherType cipherType, String secretKey, String aesInitialVector) {
      this.cipherType = cipherType;
      this.secretKey = secretKey;
      this.aesInitialVector = aesInitialVector;
   }

   public String encrypt(String plainText) {
      RC4 rc4;
      if (this.cipherType == CipherType.RC4_40) {
         try {
            rc4 = new RC4(this.secretKey);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

         // getBytes here and new String in decrypt both use the platform default charset, so a
         // round trip relies on the same default at both ends.
         byte[] encryptedData = rc4.rc4(plainText.getBytes());
         return CryptoUtil.bytes2Hex(encryptedData);
      } else if (this.cipherType == CipherType.AES_128_CBC) {
         CipherOption cipherOption = new CipherOption("AES/CBC/PKCS7Padding", this.secretKey, this.aesInitialVector);

         try {
            return SimpleCrypto.encrypt(plainText, cipherOption);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      } else {
         return null;
      }
   }

   public String decrypt(String encryptedHex) {
      RC4 rc4;
      if (this.cipherType == CipherType.RC4_40) {
         try {
            rc4 = new RC4(this.secretKey);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

         // Expects hex in the form bytes2Hex produces in encrypt.
         byte[] encryptedData = CryptoUtil.hex2Bytes(encryptedHex);
         byte[] decryptedData = rc4.rc4(encryptedData);
         return new String(decryptedData);
      } else if (this.cipherType == CipherType.AES_128_CBC) {
         CipherOption cipherOption = new CipherOption("AES/CBC/PKCS7Padding", this.secretKey, this.aesInitialVector);

         try {
            return SimpleCrypto.decrypt(encryptedHex, cipherOption);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      } else {
         return null;
      }
   }

   public CipherType getCipherType() {
      return this.cipherType;
   }

   public String getSecretKey() {
      return this.secretKey;
   }

   public String getAESInitialVector() {
      return this.aesInitialVector;
   }

   /**
    * Prints the key and IV as stored; a null type prints "null" instead of calling getValue.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Cipher{");
      sb.append("CipherType=");
      sb.append(this.cipherType != null ? this.cipherType.getValue() : "null");
      sb.append(", SecretKey=");
      sb.append(this.secretKey);
      sb.append(", AESInitialVector=");
      sb.append(this.aesInitialVector);
      sb.append("}");
      return sb.toString();
   }
}
