/*
 * Turns Base64 AES ciphertext back into UTF-8 text. Each public decrypt method pairs with a
 * generate helper that Base64-decodes one static key field into a key string. The key bytes then
 * go into a SecretKeySpec, either cut to 16 characters for the app ID or sized to 16 bytes by
 * getKey for the other two. Blank input, and any exception while decrypting, give an empty string.
 */
package com.zallenix.translator;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringDecrypterImageTranslate
{

    private static boolean development = false;
    /**
     * When false, all three decrypt methods return their input untouched, skipping both the blank
     * check and decryption.
     */
    private static boolean open = true;

    private static String key2 = "";
    private static String key_general  = "ZUJWcmtPSU5hY01ZWHNCaHFRQ2VyTG1tdGlvSXl5VU8=";
    private static String key_app_id  = "";
    private static String key_app_key  = "";

    /**
     * The transformation string passed to Cipher.getInstance by every decrypt method; PKCS5
     * padding is stripped from the output by doFinal.
     */
    private static String algorithm="AES/ECB/PKCS5Padding";

    /**
     * Unlike the other two methods, this one builds the SecretKeySpec straight from the
     * 16-character key string instead of going through getKey.
     */
    public static String decryptAppID(String base64Str)
    {

        if(!open)
            return base64Str;

        // Whitespace-only input counts as blank; a null input throws here, before the try block.
        if(base64Str.trim().equals(""))
            return "";

        try
        {
            String key = generateAppIDKey();  // 128 bit key
            key.getBytes("UTF-8");
            SecretKeySpec k = new SecretKeySpec(key.getBytes("UTF-8"), "AES");


            // Create the cipher

            Cipher c = Cipher.getInstance(algorithm);

            // Initialize the cipher for decryption
            new IvParameterSpec(
                    new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});

            // A wrong key, bad padding or a length that is not a multiple of the block size makes
            // doFinal throw, and the catch then falls through to the empty-string return.
            c.init(Cipher.DECRYPT_MODE, k);

            // Decode base64 to get bytes
            byte[] dec = Base64.decode(base64Str, Base64.DEFAULT);

            // Decrypt the message
            byte[] decrypted = c.doFinal(dec);


            // The bytes are read as UTF-8, so invalid sequences become replacement characters
            // rather than an exception.
            String output = new String(decrypted, "UTF8");
            return  output;
        }
        catch (Exception ex)
        {
        }

        return "";
    }

    /**
     * Same flow as decryptAppID, but the key comes from key_app_key and is sized by getKey.
     */
    public static String decryptAppKey(String base64Str)
    {

        if(!open)
            return base64Str;

        if(base64Str.trim().equals(""))
            return "";

        try
        {
            // If getKey returns null, c.init throws and this method returns an empty string.
            String key = generateAppKeyKey();
            key.getBytes("UTF-8");
            SecretKeySpec k = getKey(key);

            // Create the cipher

            Cipher c = Cipher.getInstance(algorithm);

            // Initialize the cipher for decryption
            new IvParameterSpec(
                    new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});

            c.init(Cipher.DECRYPT_MODE, k);

            // Decode base64 to get bytes
            byte[] dec = Base64.decode(base64Str, Base64.DEFAULT);

            // Decrypt the message
            byte[] decrypted = c.doFinal(dec);

            String output = new String(decrypted, "UTF8");
            return  output;
        }
        catch (Exception ex)
        {
        }

        return "";
    }


    /**
     * Decrypts with the key held in key_general, sized to 16 bytes by getKey.
     */
    public static String decryptGeneralKey(String base64Str)
    {

        if(!open)
            return base64Str;

        if(base64Str.trim().equals(""))
            return "";

        try
        {
            String key = generateGeneralKey();
            key.getBytes("UTF-8");
            SecretKeySpec k = getKey(key);

            // Create the cipher

            Cipher c = Cipher.getInstance(algorithm);

            // Initialize the cipher for decryption
            new IvParameterSpec(
                    new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});

            c.init(Cipher.DECRYPT_MODE, k);

            // Decode base64 to get bytes
            byte[] dec = Base64.decode(base64Str, Base64.DEFAULT);

            // Decrypt the message
            byte[] decrypted = c.doFinal(dec);

            String output = new String(decrypted, "UTF8");
            return  output;
        }
        catch (Exception ex)
        {
        }

        return "";
    }


    /**
     * Keeps the first 16 characters of the decoded key_app_id; a shorter decoded string makes
     * substring throw StringIndexOutOfBoundsException, which this method does not catch but
     * decryptAppID does.
     */
    private static String generateAppIDKey()
    {
        String key_main="";

        try
        {
            key_main = new String(Base64.decode(key_app_id, Base64.DEFAULT), "UTF8");

            key_main= key_main.substring(0,16);
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }

        return key_main;
    }

    /**
     * Returns the whole decoded key_app_id without cutting it to 16 characters.
     */
    private static String generateAppIDKey2()
    {
        String key_main="";

        try
        {
            key_main = new String(Base64.decode(key_app_id, Base64.DEFAULT), "UTF8");


        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }

        return key_main;
    }

    private static String generateAppKeyKey()
    {
        String key_main="";

        try
        {
            key_main = new String(Base64.decode(key_app_key, Base64.DEFAULT), "UTF8");

        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }

        return key_main;
    }

    private static String generateAppKeyKey2()
    {
        String key_main="";

        try
        {
            key_main = new String(Base64.decode(key_app_key, Base64.DEFAULT), "UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }

        return key_main;
    }


    /**
     * Returns the decoded key_general text at full length; getKey does the sizing afterwards.
     */
    private static String generateGeneralKey()
    {
        String key_main="";

        try
        {
            key_main = new String(Base64.decode(key_general, Base64.DEFAULT), "UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }

        return key_main;
    }

    /**
     * Forces the UTF-8 bytes of myKey to exactly 16: Arrays.copyOf cuts longer arrays and pads
     * shorter ones with zero bytes, so a 20-byte key keeps bytes 0 to 15 and a 10-byte key gains
     * six zero bytes.
     */
    private static SecretKeySpec getKey(String myKey)
    {
        try
        {
            byte[] key = myKey.getBytes("UTF-8");

            key = Arrays.copyOf(key, 16); // use only first 128 bit

            // For an ASCII key, this round trip through a String leaves the 16 bytes unchanged.
            String myKey2 = new String(key, "UTF-8");

            SecretKeySpec secretKey = new SecretKeySpec(myKey2.getBytes("UTF-8"), "AES");


            return secretKey;
        }
        catch (Exception ex)
        {

            return null;
        }
    }

}
