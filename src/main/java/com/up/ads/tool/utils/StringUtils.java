/*
 * Returns the MD5 of a string's UTF-8 bytes as 32 lowercase hex characters, or "" if MD5 is
 * unavailable. A null text throws.
 */
package com.up.ads.tool.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static String getMd5Value(String text) {
        try {
            return Md5Utils.hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
