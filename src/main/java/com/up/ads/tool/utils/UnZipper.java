/*
 * Extracts a zip archive entry by entry into a destination folder, rejecting any entry whose
 * canonical path leaves it.
 */
package com.up.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipper {
    // extracts into destDir (new or existing); 3 on success, -1 on any failure, on a file that holds no entry
    // or on an entry that would land outside destDir
    public static int unzip(String zipFilePath, String destDir) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            boolean any = false;
            // The trailing separator stops a sibling such as destDir2 from passing the prefix
            // test. An entry such as "../x", or one that resolves to destDir itself, lacks the
            // prefix and fails. Files written before a rejected entry stay on disk.
            String root = new File(destDir).getCanonicalPath() + File.separator;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                any = true;
                File file = new File(destDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    return -1;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    // zip.read returns -1 at the end of the current entry, not of the archive, so
                    // each pass copies exactly one entry.
                    for (int n; (n = zip.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
            }
            return any ? 3 : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
