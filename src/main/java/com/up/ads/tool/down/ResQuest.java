/*
 * Plain data holder for one download: source URL, save path, name, size, checksum, retry count and
 * progress listener.
 */
package com.up.ads.tool.down;

public class ResQuest {
    public String url;
    public String savepath;
    public String name;
    public long fileSize;
    public String md5;
    public int retryTimes;
    public DownQueue.Listener processCallback;
}
