package com.calrotec.sysgestmobil.etc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the lines exchanged with MyBridge: AES with a 128-bit key (the first 16 bytes of
 * the SHA-256 of the key string), cipher text in Base64 on one line.
 */
public class Crypto {

    /**
     * A new Cipher per call, so one Crypto can serve several threads; both ends must use the same
     * key string.
     */
    public String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private SecretKeySpec secretKey(String key) throws Exception {
        // Any key string gives a 16-byte AES key: the first 16 of the 32 digest bytes.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
