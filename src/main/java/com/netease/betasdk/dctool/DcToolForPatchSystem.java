/*
 * Turns patch list and patch file download results into report properties. Each method puts string
 * values in a map and calls DctoolBase.startRecord with a scene code, start type
 * StartType_DownLoading_Patch and the source URL. PatchListDownloadFinish decides which patch list
 * records to send. The item methods read counters from the NtPatchSystem and timing, size and md5
 * from the NtDownloadSource.
 */
package com.netease.betasdk.dctool;

import com.netease.betasdk.PatchSystem.NtPatchList;
import com.netease.betasdk.PatchSystem.NtPatchSystem;
import com.netease.betasdk.download.NtDownloadSource;

import java.util.HashMap;

public class DcToolForPatchSystem{

	public static void PatchListDownloadFinish(NtPatchList patchList){
		//---记录dctool
		boolean downloadSuccess = patchList.errorMessage == null;
		if( !downloadSuccess ){
			PatchListDownloadFailed(patchList);
		}else{
			PatchListDownloadSuccess(patchList);
			// A list with no update sends a no-change record in addition to the success record, so
			// that case gives two records.
			if( !patchList.haveUpdate() ){
				PatchListNoChange(patchList);
			}
		}
	}
	
	public static void PatchListDownloadSuccess(NtPatchList patchList){
		HashMap<String, String> dcProp = new HashMap<String,String>();
		// Formatted to two decimals in the default locale, so 123.456 becomes "123.46". Some
		// locales use a comma as the decimal mark.
		dcProp.put("dl_speed", String.format("%.2f",patchList.listDownloadSpeed));
		// The list time is passed as is, while the item records below scale totalDownloadTime by
		// 1000.
		dcProp.put("time_cost", patchList.listDownloadTime+"");
		dcProp.put("http_code", patchList.httpCode+"");
		DctoolBase.startRecord(DctoolBase.NtSceneDownloadPatchListSuccessed, DctoolBase.StartType_DownLoading_Patch, dcProp, patchList.url);
	}

	public static void PatchListDownloadFailed(NtPatchList patchList){
		HashMap<String, String> dcProp = new HashMap<String,String>();
		dcProp.put("error_log", patchList.errorMessage);
		dcProp.put("http_code", patchList.httpCode+"");
		DctoolBase.startRecord(DctoolBase.NtSceneDownloadPatchListFailed, DctoolBase.StartType_DownLoading_Patch, dcProp, patchList.url);
	}

	public static void PatchListNoChange(NtPatchList patchList){
		HashMap<String, String> dcProp = new HashMap<String,String>();
		// The list md5 goes in as the patch version. A null md5 is skipped by startRecord.
		dcProp.put("patch_version", patchList.md5);
		DctoolBase.startRecord(DctoolBase.NtSceneDownloadPatchNoChange, DctoolBase.StartType_DownLoading_Patch, dcProp, patchList.url);
	}
	
	public static void StartDownloadPatchItem(NtPatchSystem patchSystem, NtDownloadSource downloadSource){
		HashMap<String, String> dcProp = new HashMap<String,String>();
		dcProp.put("patch_version", downloadSource.md5);
		dcProp.put("download_id", downloadSource.taskIdentifier+"");
		dcProp.put("file_size", downloadSource.totalBytesExpectedToWrite+"");
		DctoolBase.startRecord(DctoolBase.NtSceneDownloadPatchStart, DctoolBase.StartType_DownLoading_Patch, dcProp, downloadSource.netPath);
	}
	

	public static void DownloadPatchItemSuccess(NtPatchSystem patchSystem, NtDownloadSource downloadSource){
		HashMap<String, String> dcProp = new HashMap<String,String>();
		dcProp.put("dl_speed", String.format("%.2f",downloadSource.getAverageSpeed()));
		dcProp.put("time_cost", (downloadSource.totalDownloadTime * 1000)+"");
		dcProp.put("download_id", downloadSource.taskIdentifier+"");
		dcProp.put("http_code", downloadSource.httpCode+"");
		// The count of finished files is read from the patch system when the record is made.
		dcProp.put("file_num", patchSystem.finishedDownloadNum+"");
		dcProp.put("patch_version", downloadSource.md5);
		dcProp.put("file_size", downloadSource.totalBytesExpectedToWrite+"");
		DctoolBase.startRecord(DctoolBase.NtSceneDownloadPatchSuccessed, DctoolBase.StartType_DownLoading_Patch, dcProp, downloadSource.netPath);
	}
	
	
	public static void DownloadPatchItemFailed(NtPatchSystem patchSystem, NtDownloadSource downloadSource){
		HashMap<String, String> dcProp = new HashMap<String,String>();
		dcProp.put("download_id", downloadSource.taskIdentifier +"");
		dcProp.put("http_code", downloadSource.httpCode+"");
		dcProp.put("file_num", patchSystem.finishedDownloadNum+"");
		dcProp.put("patch_version", downloadSource.md5);
		dcProp.put("dl_speed", String.format("%.2f",downloadSource.getAverageSpeed()));
		dcProp.put("time_cost", (downloadSource.totalDownloadTime * 1000)+"");
		dcProp.put("file_size", downloadSource.totalBytesExpectedToWrite+"");
		// A missing error detail is sent as "unknow", so error_log is always present on item
		// failures.
		dcProp.put("error_log", downloadSource.errorDetail == null ? "unknow" : downloadSource.errorDetail);
		dcProp.put("unzip", "false");
		DctoolBase.startRecord(DctoolBase.NtSceneDownloadPatchFailed, DctoolBase.StartType_DownLoading_Patch, dcProp, downloadSource.netPath);
	}
	
}
