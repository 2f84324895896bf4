/*
 * Encrypt and decrypt each build a fresh cipher through one helper, so both directions share the
 * same key derivation, mode and IV. Encrypt returns base64 without line breaks, and decrypt
 * reverses it.
 */
package com.milavio.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption the backend's contact-updates call uses both ways: AES-256/CBC with PKCS#5
 * padding, the key being the SHA-256 of the password, a zero IV, and base64 text.
 */
public final class AESCrypt {

    private AESCrypt() {
    }

    private static Cipher cipher(int mode, String password) throws GeneralSecurityException {
        // Hashing gives a 32-byte key whatever the password's length, which is what selects
        // AES-256; a null password throws NullPointerException.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    public static String encrypt(String password, String message) throws GeneralSecurityException {
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, password).doFinal(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    public static String decrypt(String password, String base64CipherText) throws GeneralSecurityException {
        byte[] cipherText;
        try {
            // Malformed base64 is rethrown as GeneralSecurityException, so callers catch one
            // exception type; a wrong password or corrupt bytes instead usually fail at doFinal
            // with BadPaddingException.
            cipherText = Base64.decode(base64CipherText, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not base64 text", e);
        }
        return new String(cipher(Cipher.DECRYPT_MODE, password).doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
