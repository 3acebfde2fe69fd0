/*
 * Queues resource downloads and runs them one after another on a single worker from Helper's HTTP
 * thread pool. Callers add quests and then call start(). The worker takes `current`, streams its
 * URL into its save path, then polls the next quest until the list is empty. `quests` and
 * `current` are touched only inside synchronized methods, while the network and file work in
 * download() runs outside the lock. Each quest reports through its own processCallback.
 */
package com.up.ads.tool.down;

import android.text.TextUtils;

import com.up.ads.tool.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedList;

// the ad resource download queue: first in, first out, one download at a time
public class DownQueue {

    public interface Listener {
        void onProgress(long partSize, long downSize, long total);

        void onQuestFinished(ResQuest quest);

        void onQuestFailed(Exception e, int errorCode, ResQuest quest);
    }

    /**
     * Adapter for callers that only need success or failure: onQuestFinished forwards to onSucceed
     * and onQuestFailed to onFailed, dropping the exception and the error code.
     */
    public static abstract class DownCallback implements Listener {
        public abstract void onSucceed(ResQuest quest);

        public abstract void onFailed(ResQuest quest);

        public void onCancel(ResQuest quest) {
        }

        public void onProgress(long partSize, long downSize, long total) {
        }

        public void onQuestFinished(ResQuest quest) {
            onSucceed(quest);
        }

        public void onQuestFailed(Exception e, int errorCode, ResQuest quest) {
            onFailed(quest);
        }
    }

    private final LinkedList<ResQuest> quests = new LinkedList<>();
    /**
     * Set by start() and cleared by next() once the list runs dry; a later start() can launch a
     * new worker only while this is null.
     */
    private ResQuest current;

    public synchronized void addDownResQuest(ResQuest quest) {
        quests.add(quest);
    }

    /**
     * Only queued quests are removed; the one being downloaded sits in `current`, not in the list,
     * and keeps running.
     */
    public synchronized void deleteDownResQuest(String url) {
        Iterator<ResQuest> it = quests.iterator();
        while (it.hasNext()) {
            if (TextUtils.equals(it.next().url, url)) {
                it.remove();
            }
        }
    }

    public synchronized boolean isExist(String url) {
        if (current != null && TextUtils.equals(current.url, url)) {
            return true;
        }
        for (ResQuest quest : quests) {
            if (TextUtils.equals(quest.url, url)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isHasNext() {
        return !quests.isEmpty();
    }

    public synchronized boolean isDowning() {
        return current != null;
    }

    /**
     * A running worker makes this a no-op, so downloads never run in parallel; that worker picks
     * up quests added later.
     */
    public synchronized void start() {
        if (current != null || quests.isEmpty()) {
            return;
        }
        current = quests.poll();
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                ResQuest quest = currentQuest();
                while (quest != null) {
                    download(quest);
                    quest = next();
                }
            }
        });
    }

    /**
     * The quest moves to the head of the list, and is added if it was absent, so it runs next; a
     * busy worker finishes its current download first.
     */
    public synchronized void start(ResQuest quest) {
        if (current != quest) {
            quests.remove(quest);
            quests.addFirst(quest);
        }
        start();
    }

    private synchronized ResQuest currentQuest() {
        return current;
    }

    private synchronized ResQuest next() {
        current = quests.poll();
        return current;
    }

    /**
     * total is the Content-Length and is -1 when the server sends none. Progress comes per chunk:
     * a 20000-byte body reports part sizes 8192, 8192 and 3616 with running totals 8192, 16384 and
     * 20000. Any exception, including a 15-second connect or read timeout, ends in onQuestFailed
     * with code -1 and skips onQuestFinished.
     */
    private void download(ResQuest quest) {
        try {
            URLConnection conn = new URL(quest.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            File file = new File(quest.savepath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    quest.processCallback.onProgress(n, done, total);
                }
            }
        } catch (Exception e) {
            quest.processCallback.onQuestFailed(e, -1, quest);
            return;
        }
        quest.processCallback.onQuestFinished(quest);
    }
}
