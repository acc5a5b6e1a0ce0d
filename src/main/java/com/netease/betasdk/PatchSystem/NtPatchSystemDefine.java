/*
 * Holds the patch system's status and error codes. NtPatchState pairs each check or download
 * outcome with an index and a message, and its toString joins them as index, underscore, message.
 * The int constants repeat the state indexes and add URL errors and error codes grouped by range:
 * 1000s general, 1100s file, 1200s network, 9999 unknown.
 */
package com.netease.betasdk.PatchSystem;

public class NtPatchSystemDefine {

	//main patch checking
	public static final int NtPatchNone = 0;
	public static final int NtPatchNoChange = 1;
	/**
	 * checkUpdate passes a state's index, not the enum, to checkPatchListUpdate.
	 */
	public enum NtPatchState{
		NtPatchNone(0,""),
		NtPatchNoChange(1,"版本没有更新"),
		NtPatchCheckFailed(2,"版本检查失败"),
		NtPatchNeedUpdate(3,"服务器有新内容，需要下载更新"),
		NtPatchDownloadFinish(4,"patch更新完毕"),
		NtPatchDownloadFailed(5,"patch更新失败");

		public int index;
		private String message;

		NtPatchState(int _index, String _msg) {
			index = _index;
			message = _msg;
		}

		@Override
		public String toString() {
			// Example: NtPatchCheckFailed prints as "2_" followed by its message.
			return index + "_" + message;
		}
	}

	/**
	 * These mirror the enum indexes for callers that compare ints.
	 */
	public static final int _NtPatchCheckFailed = 2;
	public static final int _NtPatchNeedUpdate = 3;
	public static final int _NtPatchDownloadFinish = 4;
	public static final int _NtPatchDownloadFailed = 5;

	public static final int _NtPatchErrVersionUrlNotFound = 10;
	public static final int _NtPatchErrPatchUrlNotFound = 11;
	
	//error code
	//NT : 1000
	public static final int _NtErrorCodeNone = 0;
	public static final int _NtErrorCodeUnknow = 9999;
	public static final int _NtErrorCodeDiskFull = 1000;
	public static final int _NtErrorCodeIllegalParam = 1010;
	//FILEERROR : 1100
	public static final int _NtErrorCodeFileMoveFailed = 1100;
	public static final int _NtErrorCodeFileDeleteFailed = 1101;
	public static final int _NtErrorCodeFileRenameFailed = 1102;
	public static final int _NtErrorCodeFileIllegalSize = 1103;
	public static final int _NtErrorCodeFileIllegalMd5 = 1104;
	public static final int _NtErrorCodeFileWriteFailed = 1105;
	public static final int _NtErrorCodeFileUnknowFailed = 1199;
	
	//NETERROR : 1200
	public static final int _NtErrorCodeNetNoNetwork = 1200;
	public static final int _NtErrorCodeNetIllegalUrl = 1201;
	public static final int _NtErrorCodeNetRequestTimeout = 1202;
	public static final int _NtErrorCodeNetServerError = 1203;
	public static final int _NtErrorCodeNetUnknow = 1299;
	
}
