/*
 * Checks that FileProvider, under the authority "com.up.ads.sigmob.fileprovider", maps a file in
 * the cache directory to a content URI, reports its MIME type and serves its bytes through the
 * content resolver.
 */
package com.up.sigmob_ads;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SigmobFileProviderTest {

    @Test
    public void servesACacheFileThroughItsContentUri() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = new File(ctx.getCacheDir(), "ad.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        Uri uri = FileProvider.getUriForFile(ctx, "com.up.ads.sigmob.fileprovider", file);
        // The "cache" segment is the path name from the provider's path configuration, followed by
        // the file's path within that folder.
        assertEquals("content://com.up.ads.sigmob.fileprovider/cache/ad.txt", uri.toString());
        // FileProvider takes the type from the ".txt" extension.
        assertEquals("text/plain", ctx.getContentResolver().getType(uri));
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            assertEquals("abc", new Scanner(in, "UTF-8").next());
        }
    }
}
