/*
 * Encrypts text for the check-in upload with AES/ECB/PKCS5Padding under KEY's 16 UTF-8 bytes,
 * which makes it AES-128, then encodes the result as Base64.
 */
package com.jalvedex.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class WebUtils {

    // the AES key shared with the check-in log server, 16 bytes
    public static final String KEY = "jalvedexCheckin1";

    /**
     * AES-encrypts the UTF-8 text and returns it as Base64 text.
     */
    public static String encrypt(String text) throws GeneralSecurityException {
        // A new Cipher on each call means concurrent callers share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        // Padding rounds up to 16-byte blocks: 20 bytes of text become 32 encrypted bytes and 44
        // Base64 characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
