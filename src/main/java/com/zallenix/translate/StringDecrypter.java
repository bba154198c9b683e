/*
 * Recovers plaintext from encoded strings. decrypt undoes a per-character shift, then
 * Base64-decodes and AES-decrypts the result; decryptLink first Base64-decodes its input into text
 * and then follows the same steps. Both take the AES key from generateKey and the shift period
 * from generateKey2, and both of those derive from the single Base64 constant key, so changing it
 * affects both. Each returns its input untouched when open is false, and an empty string on blank
 * input or on any decoding or decryption failure.
 */
package com.zallenix.translate;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringDecrypter {
    private static String algorithm = "AES/ECB/PKCS5Padding";
    /**
     * When false, decrypt and decryptLink return their argument as is and skip all decoding.
     */
    private static boolean open = true;
    /**
     * Base64 text that both key helpers decode as UTF-8 before use.
     */
    private static String key = "YUJnOVg/ajQjNXM/ZHFHczg0az83dWJZP1YqWHA5cmI1V19RZUhjNWtZPW5qZGUtNGhhUyFANzJWJlImeSRzYQ==";

    /**
     * Expects text whose character at index i was raised by i mod (2 × decoded key length); once
     * each character is lowered back, the text must be Base64 for the AES ciphertext. A null str
     * throws at trim() before the try.
     */
    public static String decrypt(String str) {
        if (!open) {
            return str;
        }
        if (str.trim().equals("")) {
            return "";
        }
        try {
            String strKey = generateKey();

            // 先还原每个字符的偏移, 再进行AES解密
            String key2 = generateKey2();
            // Worked example: with a shift period of 4, the characters at indices 0 to 5 are
            // lowered by 0, 1, 2, 3, 0, 1.
            int ration = key2.length() * 2;
            String key3 = "";
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                int mod = i % ration;
                // The subtraction is done in int and cast back, so a result below zero wraps
                // within the 16-bit char range.
                key3 += (char) (c - mod);
            }

            // Cipher.init rejects a key that is not 16, 24 or 32 bytes long; that exception lands
            // in the catch and the method returns "".
            byte[] raw = strKey.getBytes("UTF-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance(algorithm);
            byte[] iv = new byte[16];
            for (int i = 0; i < 16; i++) {
                iv[i] = (byte) 0;
            }
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(Base64.decode(key3, Base64.DEFAULT));
            String orginal = new String(encrypted, "UTF8");
            return orginal;

        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Same pipeline as decrypt with one extra outer layer: the input is first Base64-decoded to
     * UTF-8 text, and only that text is unshifted, decoded again and decrypted.
     */
    public static String decryptLink(String str) {
        if (!open) {
            return str;
        }
        if (str.trim().equals("")) {
            return "";
        }
        // Computed outside the try; generateKey catches its own encoding error and returns ""
        // instead.
        String strKey = generateKey();
        String key2 = generateKey2();
        int ration = key2.length() * 2;
        try {
            byte[] encrypted1 = Base64.decode(str, Base64.DEFAULT);
            String str1 = new String(encrypted1, "UTF8");

            String key3 = "";
            for (int i = 0; i < str1.length(); i++) {
                char c = str1.charAt(i);
                int mod = i % ration;
                key3 += (char) (c - mod);
            }

            byte[] raw = strKey.getBytes("UTF-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance(algorithm);
            byte[] iv = new byte[16];
            for (int i = 0; i < 16; i++) {
                iv[i] = (byte) 0;
            }
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(Base64.decode(key3, Base64.DEFAULT));
            String orginal = new String(encrypted, "UTF8");
            return orginal;

        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Keeps every (length / 16)-th character of the decoded constant until 16 are collected. For
     * example, 40 characters give a step of 2 and keep indices 0, 2, ..., 30, while 20 characters
     * give a step of 1 and keep the first 16. A decoded value of 16 or fewer characters is
     * returned whole.
     */
    private static String generateKey() {
        try {

            String newKey = new String(Base64.decode(key, Base64.DEFAULT), "UTF8");

            if (newKey.length() > 16) {
                // 按间隔取字符, 截取为16位
                String resultKey = "";
                int ration = newKey.length() / 16;
                for (int i = 0; i < newKey.length() && resultKey.length() < 16; i++) {
                    if (i % ration == 0) {
                        resultKey += newKey.charAt(i);
                    }
                }
                return resultKey;
            }
            return newKey;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the whole decoded constant; callers use only its length, doubled, as the shift
     * period.
     */
    private static String generateKey2() {
        try {
            String newKey = new String(Base64.decode(key, Base64.DEFAULT), "UTF8");
            return newKey;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
}
