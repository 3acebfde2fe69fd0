/*
 * Computes MD5 digests as lowercase hex. fileMd5 streams the file in 8 KB chunks, and hex is
 * shared with StringUtils.
 */
package com.up.ads.tool.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

    public static String fileMd5(String path) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md5.update(buf, 0, n);
            }
        }
        return hex(md5.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps leading zeros and treats bytes as unsigned: byte 10 gives "0a" and byte
            // -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
