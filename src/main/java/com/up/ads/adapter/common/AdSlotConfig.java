/*
 * Plain data holder for three image resources, each with a URL, a size and an MD5; URLs start
 * empty while the MD5 fields start null.
 */
package com.up.ads.adapter.common;

/*
 * 广告位的图片资源，由 ResourceDownloader 下载到缓存目录；空地址不下载
 */
public class AdSlotConfig {
    public String image1Url = "";
    public String image2Url = "";
    public String image3Url = "";
    public long image1Size;
    public long image2Size;
    public long image3Size;
    public String image1Md5;
    public String image2Md5;
    public String image3Md5;
}
