/*
 * A stateless helper in which each call builds its own Cipher, so calls share no state.
 */
package com.selsaren.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts push payloads: Base64 text, AES/CBC/PKCS5Padding, key and iv given as strings. The
 * key's UTF-8 bytes are used as they are (16, 24 or 32 bytes); the iv's are cut or padded with
 * zero bytes to 16.
 */
public class AESCrypt {

    /**
     * @return the decrypted UTF-8 text, or null when the data cannot be decrypted
     */
    public static String decode(String key, String data, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16)));
            byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure ends here, such as a key that is not 16, 24 or 32 bytes, malformed
            // Base64 or a padding error; the exception is passed as the last argument, so Timber
            // logs its stack trace.
            Timber.e("Could not decrypt data", e);
            return null;
        }
    }
}
