package com.netease.betasdk.download;

import com.netease.betasdk.PatchSystem.NtPatchSystemDefine;
import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.betasdk.utils.NtStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads the added tasks over HTTP on up to threadCount threads. Each file is written into
 * tempPath first; a partial file left there by a pause or a failure is continued with a Range
 * request, then the finished file (md5 checked when needVerifyMd5) is moved to its location.
 * Callbacks are made on the download threads, one at a time.
 */
public class NtDownloader {
	private static NtDownloader instance;

	public int threadCount = 1;
	public boolean needVerifyMd5 = false;
	public String tempPath;
	public NtDownloaderDelegate delegate;

	private final ArrayList<NtDownloadSource> sources = new ArrayList<NtDownloadSource>();
	private final ArrayList<NtDownloadThread> threads = new ArrayList<NtDownloadThread>();
	private final HashMap<NtDownloadSource, Thread> owners = new HashMap<NtDownloadSource, Thread>();
	private boolean suspended = false;
	private int lastTaskIdentifier = 0;
	private int startedTaskIdentifier = 0;

	public static synchronized NtDownloader SharedInstance() {
		if (instance == null) {
			instance = new NtDownloader();
		}
		return instance;
	}

	public void setTempPath(String path) {
		tempPath = path;
		NtBetaUtil.createDir(path);
	}

	/**
	 * Adds a waiting task. A task for the same local path that is running with the same url is
	 * kept and returned; any other one is replaced.
	 */
	public synchronized NtDownloadSource addDownloadTask(String url, String localPath, String fileName, String md5, long size) {
		for (int i = sources.size() - 1; i >= 0; i--) {
			NtDownloadSource old = sources.get(i);
			if (old.location.equals(localPath)) {
				if (old.style == NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleDown && old.netPath.equals(url)) {
					return old;
				}
				sources.remove(i);
			}
		}
		NtDownloadSource source = new NtDownloadSource();
		source.taskIdentifier = ++lastTaskIdentifier;
		source.style = NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleWait;
		source.netPath = url;
		source.location = localPath;
		source.cachePath = tempPath + NtStringUtil.getFileName(url);
		source.fileName = fileName;
		source.md5 = md5;
		source.totalBytesExpectedToWrite = size;
		sources.add(source);
		return source;
	}

	/**
	 * Starts the tasks added since the last start; earlier ones that are not running are dropped.
	 */
	public synchronized void startAllTask() {
		for (int i = sources.size() - 1; i >= 0; i--) {
			NtDownloadSource old = sources.get(i);
			if (old.taskIdentifier <= startedTaskIdentifier && old.style != NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleDown) {
				sources.remove(i);
			}
		}
		startedTaskIdentifier = lastTaskIdentifier;
		continueDownload();
	}

	/**
	 * Stops every task; the running ones keep their partial file in tempPath.
	 */
	public synchronized void suspendAllTask() {
		suspended = true;
		for (NtDownloadSource source : sources) {
			source.style = NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleSuspend;
		}
	}

	/**
	 * Starts again every task that is not finished, failed ones included.
	 */
	public synchronized void continueDownload() {
		suspended = false;
		for (NtDownloadSource source : sources) {
			if (source.style != NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleDown) {
				source.style = NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleWait;
			}
		}
		startWaitingTasks();
	}

	private void startWaitingTasks() {
		for (NtDownloadSource source : sources) {
			if (suspended || threads.size() >= threadCount) {
				return;
			}
			if (source.style == NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleWait) {
				source.style = NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleDown;
				NtDownloadThread thread = new NtDownloadThread();
				threads.add(thread);
				owners.put(source, thread);
				thread.download(this, source);
			}
		}
	}

	public synchronized void threadDownloadEnd(NtDownloadThread thread) {
		threads.remove(thread);
		if (owners.get(thread.source) == thread) {
			owners.remove(thread.source);
		}
		startWaitingTasks();
	}

	/**
	 * Runs on a download thread: fetches the source into its temp file, then moves it into place.
	 */
	public void doDownloadSource(NtDownloadSource source) {
		synchronized (this) {
			source.errorDetail = null;
			source.resultStr = null;
			source.resultCode = NtPatchSystemDefine._NtErrorCodeNone;
			if (source.delegate != null) {
				source.delegate.onStartDownloadSource(source);
			}
		}
		HttpURLConnection conn = null;
		long start = System.currentTimeMillis();
		try {
			File temp = new File(source.cachePath);
			NtBetaUtil.createDir(temp.getParent());
			long have = temp.isFile() ? temp.length() : 0;
			conn = (HttpURLConnection) new URL(source.netPath).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			source.httpCode = conn.getResponseCode();
			if (source.httpCode == HttpURLConnection.HTTP_OK) {
				have = 0;	// the server sends the whole file
			} else if (source.httpCode != HttpURLConnection.HTTP_PARTIAL) {
				fail(source, NtPatchSystemDefine._NtErrorCodeNetServerError, "http code " + source.httpCode + ", url=" + source.netPath);
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp, have > 0);
			try {
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) != -1) {
					synchronized (this) {
						if (!isRunning(source)) {
							return;	// suspended: the partial file stays for continueDownload
						}
						out.write(buffer, 0, read);
						have += read;
						reportProgress(source, read, have, start);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (needVerifyMd5 && !fileMd5(temp).equalsIgnoreCase(source.md5)) {
				temp.delete();
				fail(source, NtPatchSystemDefine._NtErrorCodeFileIllegalMd5, "md5 mismatch: " + source.fileName);
				return;
			}
			File dest = new File(source.location);
			NtBetaUtil.createDir(dest.getParent());
			dest.delete();
			if (!temp.renameTo(dest)) {
				fail(source, NtPatchSystemDefine._NtErrorCodeFileRenameFailed, "can't move to " + source.location);
				return;
			}
			synchronized (this) {
				if (!isRunning(source)) {
					return;
				}
				source.style = NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleFinished;
				source.totalDownloadTime = (int) ((System.currentTimeMillis() - start) / 1000);
				sources.remove(source);
				if (source.delegate != null) {
					source.delegate.didDownloadFinish(source);
				}
			}
		} catch (MalformedURLException e) {
			fail(source, NtPatchSystemDefine._NtErrorCodeNetIllegalUrl, e.toString());
		} catch (SocketTimeoutException e) {
			fail(source, NtPatchSystemDefine._NtErrorCodeNetRequestTimeout, e.toString());
		} catch (IOException e) {
			fail(source, NtPatchSystemDefine._NtErrorCodeNetUnknow, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private boolean isRunning(NtDownloadSource source) {
		return source.style == NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleDown
				&& owners.get(source) == Thread.currentThread();
	}

	private void reportProgress(NtDownloadSource source, int read, long have, long start) {
		float seconds = Math.max(System.currentTimeMillis() - start, 1) / 1000f;
		source.nowBytesWritten = read;
		source.totalBytesWritten = have;
		source.totalDownloadSize = (int) have;
		source.downloadSpeed = read / seconds;
		if (source.delegate != null) {
			source.delegate.downloadSource(source, read, have, source.totalBytesExpectedToWrite, source.downloadSpeed, have / seconds);
		}
		if (delegate != null) {
			delegate.downloadProcess(this, read);
		}
	}

	/**
	 * Reports a failure, unless the task was suspended meanwhile.
	 */
	private synchronized void fail(NtDownloadSource source, int code, String detail) {
		if (!isRunning(source)) {
			return;
		}
		source.style = NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleFail;
		source.resultCode = code;
		source.errorDetail = detail;
		source.resultStr = detail;
		if (source.delegate != null) {
			source.delegate.didDownloadFinish(source);
		}
	}

	private static String fileMd5(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) != -1) {
					digest.update(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			return NtBetaUtil.toHex(digest.digest());
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
