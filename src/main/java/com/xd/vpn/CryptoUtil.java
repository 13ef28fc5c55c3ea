package com.xd.vpn;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the server's payloads: AES/CBC/PKCS5 over Base64 text, with the UTF-8 bytes of key and
 * IV.
 */
public class CryptoUtil {

    /**
     * Returns an empty string on any failure, so that null keeps meaning "no domain left".
     */
    public static String decrypt(String key, String base64Text, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.decode(base64Text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Base64 text to the key that the Secrets getters take.
     */
    public static String decodeKey(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.ISO_8859_1);
    }
}
