/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding, using the key string's UTF-8 bytes as
 * the key, and then hex-encodes the ciphertext.
 */
package com.music.taihe.sdk.utils.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加密，输出小写十六进制串，可以直接放进url
 */
public class AES {

    /**
     * @param key 密钥，UTF-8 字节必须是16、24或32字节，否则抛出 InvalidKeyException
     * @param text 明文，按UTF-8编码
     */
    public static String encrypt(String key, String text) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // Padding always adds 1 to 16 bytes: a 5-byte text gives 16 bytes, or 32 hex chars, and a
        // 16-byte text gives 32 bytes, or 64 hex chars.
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

        StringBuilder sb = new StringBuilder(encrypted.length * 2);
        for (byte b : encrypted) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
