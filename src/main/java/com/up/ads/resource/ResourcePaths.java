/*
 * Maps resource URLs to files under a private app directory, with res, cache and downTemp
 * subfolders created on first access. The cache and res file names come from toLocalPath, so the
 * same URL always maps to the same relative name in either folder.
 */
package com.up.ads.resource;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.tool.utils.StringUtils;

import java.io.File;
import java.net.URL;

public class ResourcePaths {
	
	public static File getResDir(){
		File dir = new File(getRootDir(), "res/");
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	public static File getCacheFile(String url){
		return new File(getCacheDir(), toLocalPath(url));
	}
	
	public static File getCacheDir(){
		File dir = new File(getRootDir(), "cache/");
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	public static boolean isCached(String url){
		return getCacheFile(url).exists();
	}
	
	public static File getDownTempDir(){
		File dir = new File(getRootDir(), "downTemp/");
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	public static File getResFile(String url){
		return new File(getResDir(),toLocalPath(url));
	}
	
	private static File getRootDir(){
		Context context = UPAdsSdk.getContext();
		// Requires UPAdsSdk to hold a context; every other path method here goes through this one.
		File dir = context.getDir("resourceBeldedorSdk", Context.MODE_PRIVATE);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * Turns a URL into a relative file name. http and https URLs become the MD5 of the full URL,
	 * but if parsing throws, the raw string is used. Other strings drop everything up to the first
	 * colon. Then leading slashes and backslashes are stripped, and empty, "." and ".." segments
	 * are removed. For example, "file:/a/../b//c" becomes "a/b/c".
	 */
	protected static String toLocalPath(String url){
		String local=url;
		if(url.startsWith("http://") || url.startsWith("https://")){
			try{
				URL u = new URL(url);
				// 以完整地址的md5命名：主机、参数不同或路径为空的地址各有各的文件
				local = StringUtils.getMd5Value(u.toString());
			}catch(Throwable t){}
		}else{
			int start = url.indexOf(":");
			if(start>=0){
				local=url.substring(start+1);
			}else{
				local = url;
			}
		}
		while(local.startsWith("/") || local.startsWith("\\")){
			local=local.substring(1);
		}
		StringBuilder relative = new StringBuilder();
		for(String part : local.split("/")){
			if(part.length()==0 || part.equals(".") || part.equals("..")){
				continue;
			}
			if(relative.length()>0){
				relative.append('/');
			}
			relative.append(part);
		}
		return relative.toString();
	}
}
