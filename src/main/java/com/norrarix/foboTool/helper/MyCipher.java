/*
 * Encrypts and decrypts byte arrays with a javax.crypto algorithm and transformation string chosen
 * by the caller, wrapping the raw key in a SecretKeySpec. A null key falls back to DEFAULT_KEY.
 * Before encrypting, the input is zero-padded to a multiple of 16 bytes, and decrypt does not
 * strip that padding. Any failure is logged and returns null instead of throwing.
 */
package com.norrarix.foboTool.helper;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MyCipher {
    public static final byte[] DEFAULT_KEY =
            {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Returns null when the provider rejects the key length, algorithm, transformation or data, so
     * callers must check the result for null.
     */
    public static byte[] decrypt(byte[] key,String algorithm, String transformation,
                                 byte[] encryptedData) {
        byte[] decryptedData = null;

        if (key==null){
            key=DEFAULT_KEY;
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            decryptedData = cipher.doFinal(encryptedData);
        } catch (Exception e) {
            Log.e("Decryption error", e.toString());
        }
        return decryptedData;
    }

    /**
     * Zero-fills to the next multiple of 16. A 20-byte array becomes 32 bytes (20 + 16 - 4). A
     * 32-byte array is returned as the same array object, not a copy, and an empty array stays
     * empty.
     */
    protected static byte[] nullPadding(final byte[] data) {
        byte[] paddedData;
        if (data.length % 16 != 0) {
            paddedData = new byte[data.length + 16 - data.length % 16];
            System.arraycopy(data, 0, paddedData, 0, data.length);
        } else {
            paddedData = data;
        }
        return paddedData;
    }

    public static byte[] encrypt(byte[] key,String algorithm, String transformation,
                                 byte[] data) {
        byte[] encryptedData = null;
        if (key==null){
            key=DEFAULT_KEY;
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Input is padded to a 16-byte multiple before doFinal, and decrypt returns those
            // trailing zero bytes as part of its output.
            encryptedData = cipher.doFinal(nullPadding(data));
        } catch (Exception e) {
            Log.e("Encryption error", e.toString());
        }

        return encryptedData;
    }
}
