/*
 * Callback contract for the patch system's check result, progress, per-item completion, batch
 * completion and errors.
 */
package com.netease.betasdk.PatchSystem;

public interface NtPatchSystemDelegate {
	/**
	 * errorCode receives the NtPatchState index, e.g. 3 when an update is needed.
	 */
	abstract public void checkPatchListUpdate(Boolean avaliable,
			long totalsize, int errorCode);

	abstract public void itemDownload(String item, long thisDownload,
			long haveDownLoad, long totalDownLoad, float speed, float persent);
	
	abstract public void itemDownloadFinish(String item, Boolean complete, int errorCode, String errorDetail);

	abstract public void patchListDidDownload(long thisDownload,
			long totalDownload, float speed);

	abstract public void patchListUpdateFinish();

	abstract public void patchListUpdateError(String fileName, int errorCode,
			String errorDetail);
}
