/*
 * Null-tolerant string checks and an MD5 hex digest.
 */
package com.music.taihe.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串工具
 */
public class StringUtils {

    /** null 或长度为0 */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** 两个都为null时相等 */
    public static boolean equals(String a, String b) {
        if (a == null) {
            // A null a equals only a null b; a null b with a non-null a gives false from
            // String.equals.
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * 文本UTF-8字节的MD5，32位小写十六进制
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x keeps the leading zero, so byte 0x0A gives "0a" and the result is always 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
