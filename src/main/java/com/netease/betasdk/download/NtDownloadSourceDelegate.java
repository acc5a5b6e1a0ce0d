/*
 * Callbacks a download source reports through: when it starts, progress with byte counts and
 * speeds, and when it finishes.
 */
package com.netease.betasdk.download;

public interface NtDownloadSourceDelegate {
	public void didDownloadFinish(NtDownloadSource source);
	public void downloadSource(NtDownloadSource source, 
			long nowBytesWritten,
			long totalBytesWritten,
			long totalBytesExpectedToWrite,
			float downloadSpeed,
			float averageSpeed);
	public void onStartDownloadSource(NtDownloadSource source);
}
