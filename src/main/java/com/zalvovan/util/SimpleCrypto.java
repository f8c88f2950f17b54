/*
 * Encrypts and decrypts strings with AES. The key and IV come as hex from a CipherOption, and the
 * transformation name comes from its getAlgorithm. The public String methods hex-decode their
 * inputs and delegate to the protected byte-array overloads. encrypt returns hex ciphertext and
 * decrypt expects that hex.
 */
package com.zalvovan.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {
    
    public static String decrypt(String ciphertext, CipherOption option) throws Exception
    {
        byte[] key = CryptoUtil.hex2Bytes(option.getKey());
        byte[] source = CryptoUtil.hex2Bytes(ciphertext);
        byte[] decryptedBytes = decrypt(key, source, option);
        // Bytes are decoded with the platform default charset, as encrypt's getBytes encodes them,
        // so both sides must run under the same default.
        String plaintext = new String(decryptedBytes);
        return plaintext;
    }
    
    protected static byte[] decrypt(byte[] key, byte[] source, CipherOption option) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher c = Cipher.getInstance(option.getAlgorithm());
        // The decoded key must be 16, 24 or 32 bytes (32, 48 or 64 hex characters), or init
        // throws.
        c.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(CryptoUtil.hex2Bytes(option.getIV())) );
        byte[] decryptedBytes = c.doFinal(source);
        return decryptedBytes;
    }
    
    public static String encrypt(String plaintext, CipherOption option) throws Exception
    {
        byte[] key = CryptoUtil.hex2Bytes(option.getKey());
        byte[] source = plaintext.getBytes();
        byte[] encryptedBytes = encrypt(key, source, option);
        String ciphertext = CryptoUtil.bytes2Hex(encryptedBytes);
        return ciphertext;
    }
    
    protected static byte[] encrypt(byte[] key, byte[] source, CipherOption option) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher c = Cipher.getInstance(option.getAlgorithm());
        c.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(CryptoUtil.hex2Bytes(option.getIV())));
        byte[] encryptedBytes = c.doFinal(source);
        return encryptedBytes;
    }
    
}
