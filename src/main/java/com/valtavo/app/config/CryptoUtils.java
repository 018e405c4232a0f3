/*
 * Provides string helpers: an MD5 hex digest salted with a fixed string, a reversible XOR scramble
 * with a repeating key, and a reader for a text asset file.
 */
package com.valtavo.app.config;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Various crypto utils
 */
public class CryptoUtils {

    public static String hash(String input) {
        return md5Hex(input);
    }
    
    public static String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            md.update(message.getBytes("UTF-8"));
            // digest(bytes) appends these bytes after the message before hashing, so the result is
            // MD5 of message bytes followed by this constant's bytes.
            byte[] ha= md.digest("PAYMENT_KEY_PLACEHOLDER".getBytes("UTF-8"));

            StringBuilder hash = new StringBuilder(ha.length * 2);
            for (byte b : ha) {
                // Pads single hex digits so each byte gives two characters; for example, 0x0A
                // becomes "0a" rather than "a", keeping the output at 32 characters.
                if ((b & 0xFF) < 0x10)
                    hash.append("0");
                hash.append(Integer.toHexString(b & 0xFF));
            }
            return hash.toString();

        } catch (NoSuchAlgorithmException e) {
            // Both failures are turned into unchecked exceptions, so callers never need to catch
            // checked ones.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

    }
    /**
     * XOR with the same key is its own inverse, so calling this twice on a string returns the
     * original.
     */
    public static String xorEncode(String key) {
        char[] keys = new char[]{'K','E','Y','K','E','Y'}; //Any chars will work, in an array of any size

        char[] message = key.toCharArray();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < message.length; i++)
        {
            // The key repeats with period six; for example, position 7 uses keys[1]. Output length
            // always equals input length.
            sb.append((char)(message[i] ^ keys[i % keys.length]));
        }
        return sb.toString();
    }
    public static String readAssetText(Context context) {
        String result = "";
        try {
            // Opens the asset named "pio_data"; if it is missing, the exception is caught and an
            // empty string is returned.
            InputStream inputStream = context.getAssets().open("pio_data");
            // No charset is given, so the platform default decodes the bytes.
            InputStreamReader isr = new InputStreamReader(inputStream);
            char[] inputBuffer = new char[100];
            int charRead;
            // Reads up to 100 chars at a time and appends each chunk until read returns -1.
            while ((charRead = isr.read(inputBuffer)) > 0) {
                // char to string conversion
                String readString = String.copyValueOf(inputBuffer, 0, charRead);
                result += readString;
            }
            inputStream.close();
        } catch (Exception e) {
            // Any read error is only printed, so a partial text can be returned.
            e.printStackTrace();
        }
        return result;
    }
}
