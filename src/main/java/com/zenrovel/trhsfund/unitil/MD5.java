/*
 * Produces the 32-character lowercase hex MD5 of a string's UTF-8 bytes.
 */
package com.zenrovel.trhsfund.unitil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要,用于缓存文件命名
 */
public class MD5 {
    /**
     * @return 字符串UTF-8字节的MD5,32位小写十六进制
     */
    public static String encode(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0 to 255 so each byte gives exactly two
                // digits; for example, byte -1 becomes "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
