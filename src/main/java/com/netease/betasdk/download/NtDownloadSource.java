/*
 * Holds the state of one download task: where to fetch from and cache to, byte counts and speed,
 * the MD5, result and HTTP codes, a lifecycle style, and the delegate that is told of progress. It
 * has no behaviour of its own beyond its constructor and one accessor.
 */
package com.netease.betasdk.download;

public class NtDownloadSource {
	public NtDownloadSourceDelegate delegate;
    public int 						taskIdentifier;
    public NtDownloadSourceStyle	style;
    public String 					netPath;//下载路径
    public String 					location;
    public String 					cachePath;// 缓存目录
    public String 					fileName;
    public int 						retryCount;
    public long 					totalBytesWritten; //读取大小
    public float 					downloadSpeed;
    public long 					nowBytesWritten; //now读取大小
    public long 					totalBytesExpectedToWrite;//总大小
    public String 					md5;
    
    public int resultCode;
    public String resultStr;
    
    public int httpCode;
    public String errorDetail;
    
    public int totalDownloadTime;
    public int totalDownloadSize;

    
    /**
     * Lifecycle states a task can be in, from waiting through downloading, suspended or stopped,
     * to finished or failed.
     */
    public static enum NtDownloadSourceStyle {
    	NtDownloadSourceStyleWait,
    	NtDownloadSourceStyleDown,
    	NtDownloadSourceStyleSuspend,
    	NtDownloadSourceStyleStop,
    	NtDownloadSourceStyleFinished,
    	NtDownloadSourceStyleFail 
    }
    
    /**
     * Only taskIdentifier is set here; every other field keeps its Java default (null, 0 or 0.0).
     */
    public NtDownloadSource() {
    	taskIdentifier = 0;
    }
    
    /**
     * Returns 0 whatever the byte counts or times hold.
     */
    public float getAverageSpeed() {
    	return 0.f;
    }
}
