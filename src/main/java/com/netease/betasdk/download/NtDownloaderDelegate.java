/*
 * Single callback through which a downloader reports a written size.
 */
package com.netease.betasdk.download;

public interface NtDownloaderDelegate {

	void downloadProcess(NtDownloader downloader, long writeSize);
}
