/*
 * Runs one source's download on its own thread, then hands itself back to the downloader.
 */
package com.netease.betasdk.download;

public class NtDownloadThread extends Thread {
	public NtDownloader 		downloader = null;
	public NtDownloadSource 	source = null;
	public boolean				isFree = true;
	
	public void download(NtDownloader aDownloader, NtDownloadSource src) {
		downloader = aDownloader;
		source = src;
		isFree = false;
		// A Thread can be started only once, so each instance serves a single download.
		start();
	}
	
	public void run() {
		super.run();
		downloader.doDownloadSource(source);
		downloader.threadDownloadEnd(this);
	}
}
