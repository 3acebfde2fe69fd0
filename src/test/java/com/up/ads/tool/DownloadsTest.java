/*
 * Exercises the download queue, the HTTP post helper and the unzipper against the local servers
 * and a temporary folder. The queue test builds three requests with the quest helper, enqueues
 * them, starts one of them directly, and collects callback events under a latch so that their
 * order and a saved file's content can be checked. The post test registers a handler that keeps
 * what it received and answers 500 for an empty body. The unzip test writes a one-entry archive
 * and a non-zip file and compares the codes unzip returns.
 */
package com.up.ads.tool;

import com.up.ads.stub.LocalServers;
import com.up.ads.tool.down.DownQueue;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.http.HttpHelper;
import com.up.ads.tool.utils.UnZipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// the downloads, posts and unzipping that the resource, playable and report code rely on
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ResQuest quest(String url, DownQueue.Listener listener) {
        ResQuest quest = new ResQuest();
        quest.url = url;
        quest.savepath = new File(tmp.getRoot(), "new/dir/" + url.substring(url.lastIndexOf('/') + 1)).getPath();
        quest.processCallback = listener;
        return quest;
    }

    @Test
    public void queueDownloadsOneAtATimeInOrderAndReportsFailures() throws Exception {
        LocalServers.install();
        final List<String> events = new ArrayList<>();
        // One count per request; both callbacks count down, so the latch opens whether each
        // request succeeds or fails.
        final CountDownLatch done = new CountDownLatch(3);
        DownQueue queue = new DownQueue();
        DownQueue.DownCallback callback = new DownQueue.DownCallback() {
            @Override
            public void onSucceed(ResQuest quest) {
                events.add("ok " + quest.url.substring(quest.url.lastIndexOf('/') + 1));
                done.countDown();
            }

            @Override
            public void onFailed(ResQuest quest) {
                events.add("failed " + quest.url.substring(quest.url.lastIndexOf('/') + 1));
                done.countDown();
            }
        };
        ResQuest a = quest("https://files.example/a.txt", callback);
        // This request is expected to fail and reach onFailed rather than stop the queue.
        ResQuest missing = quest("http://files.example/missing.txt", callback);
        ResQuest b = quest("https://files.example/b.txt", callback);
        // The requests are added as missing, a, b; starting b puts it first, and the expected
        // order shows the rest then run in the order they were added.
        queue.addDownResQuest(missing);
        queue.addDownResQuest(a);
        queue.addDownResQuest(b);
        assertTrue(queue.isExist(b.url));
        queue.start(b);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals("[ok b.txt, failed missing.txt, ok a.txt]", events.toString());
        assertEquals("second file", new String(Files.readAllBytes(new File(b.savepath).toPath()), "UTF-8"));
        // The busy flag may clear a little after the last callback, so this polls for up to about
        // one second (100 × 10 ms) before asserting.
        for (int i = 0; i < 100 && queue.isDowning(); i++) {
            Thread.sleep(10);
        }
        assertFalse(queue.isDowning());
        // Once processed, a URL is no longer reported as queued.
        assertFalse(queue.isExist(a.url));
    }

    @Test
    public void postReachesTheServerByteForByteAndAFailingAnswerGivesNull() throws Exception {
        final String[] received = new String[1];
        LocalServers.register("post.example", ex -> {
            received[0] = LocalServers.readBody(ex);
            // The handler stores the raw body and answers 500 when it is empty, 200 otherwise, so
            // one endpoint covers both outcomes.
            LocalServers.reply(ex, received[0].isEmpty() ? 500 : 200, "{\"status\":200}");
        });
        assertEquals("{\"status\":200}", HttpHelper.post("https://post.example/log", "a+b=c/d", null));
        // The body arrives unchanged, including '+', '=' and '/', so post sends the string as
        // given.
        assertEquals("a+b=c/d", received[0]);
        // An empty body draws a 500, for which post is expected to return null.
        assertNull(HttpHelper.post("https://post.example/log", "", null));
    }

    @Test
    public void unzipExtractsFoldersAndRejectsABrokenZip() throws Exception {
        File zip = tmp.newFile("ad.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ad/index.html"));
            out.write("<html/>".getBytes("UTF-8"));
        }
        File dest = new File(tmp.getRoot(), "out");
        // The test treats a return of 3 as a successful extraction, and the nested "ad" folder
        // must be created under the output folder.
        assertEquals(3, UnZipper.unzip(zip.getPath(), dest.getPath()));
        assertEquals("<html/>", new String(Files.readAllBytes(new File(dest, "ad/index.html").toPath()), "UTF-8"));

        File broken = tmp.newFile("broken.zip");
        Files.write(broken.toPath(), "<html>404</html>".getBytes("UTF-8"));
        // A file of HTML text is not a valid archive, so any result other than 3 counts as a
        // rejection.
        assertNotEquals(3, UnZipper.unzip(broken.getPath(), dest.getPath()));
    }
}
