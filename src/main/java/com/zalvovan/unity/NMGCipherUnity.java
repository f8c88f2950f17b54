/*
 * Static entry points that encrypt and decrypt strings with the cipher data held by the Session
 * singleton. The caller picks the cipher with an integer code, and getCipherType turns that code
 * into a CipherType.
 */
package com.zalvovan.unity;

import com.zalvovan.CipherType;
import com.zalvovan.Log;
import com.zalvovan.Session;

public class NMGCipherUnity {
    private static final String TAG = NMGCipherUnity.class.getSimpleName();

    public static String nmg_cipher_decrypt(String cipherText, int cipherTypeNum) {
        Log.i(TAG, "nmg_cipher_decrypt");

        return Session.getInstance().getCipherData(getCipherType(cipherTypeNum)).decrypt(cipherText);
    }

    public static String nmg_cipher_encrypt(String cleartext, int cipherTypeNum) {
        Log.i(TAG, "nmg_cipher_encrypt" +
                " (cipherTypeNum: " + cipherTypeNum +
                ")");

        return Session.getInstance().getCipherData(getCipherType(cipherTypeNum)).encrypt(cleartext);
    }

    /**
     * Maps 0 to RC4_40 and 1 to AES_128_CBC. Any other number, such as 5 or -1, keeps the RC4_40
     * default instead of failing.
     */
    private static CipherType getCipherType(int cipherTypeNum) {
        CipherType cipherType = CipherType.RC4_40;

        if (cipherTypeNum == 0) {
            cipherType = CipherType.RC4_40;
        } else if (cipherTypeNum == 1) {
            cipherType = CipherType.AES_128_CBC;
        }

        return cipherType;
    }
}
