/*
 * Reads and writes whole files as bytes or UTF-8 text, and prepares playable resources.
 * isEncrypted tells a plain zip from the encoded form by its first four bytes, and decrypt
 * Base64-decodes one file into another. I/O failures inside the try blocks are caught: reads give
 * null, isEncrypted gives true, and writes and decrypt only print the stack trace.
 */
package com.beldedor.playablead.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class FileUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    // null when the file is missing
    public static String readFile(String path) {
        byte[] data = readBytes(path);
        return data == null ? null : new String(data, UTF8);
    }

    public static void writeFile(String content, String path) {
        writeBytes(content.getBytes(UTF8), path);
    }

    // a resource that is not a plain zip (no PK\3\4 at its start)
    public static boolean isEncrypted(String path) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(path)) {
            // Fewer than four bytes, as in an empty file, counts as encrypted, and so does a file
            // that cannot be opened.
            return in.read(head) < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4;
        } catch (Exception e) {
            return true;
        }
    }

    // the resource cipher: Base64 text, written decoded to the file dst
    public static void decrypt(String src, String dst) {
        try {
            // When src cannot be read, readBytes gives null, the decode then fails, and dst is
            // left untouched.
            writeBytes(Base64.decode(readBytes(src), Base64.DEFAULT), dst);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readBytes(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1, so the whole file ends up in
            // memory.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeBytes(byte[] data, String path) {
        File file = new File(path);
        // Creates missing parent folders first. path must therefore name a file inside a folder,
        // because getParentFile is used without a check.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
