/*
 * Passes each patch-system event to listeners as a JSON message holding a callback name and a
 * comma-joined data string, through callback and then SendMessage. When NtBetaSdk.DEV_MODE is on,
 * each event also drives a test flow on the UI thread. A check that finds something to download
 * opens a progress dialog and starts the download. Progress events update that dialog, an error
 * changes its message, and a finished download closes it and starts a new check. The
 * progressDialog field is the state these test handlers share.
 */
package com.netease.betasdk.api;

import android.app.ProgressDialog;

import com.netease.betasdk.NtBetaSdk;
import com.netease.betasdk.NtBetaSdkAPI;
import com.netease.betasdk.PatchSystem.NtPatchSystem;
import com.netease.betasdk.PatchSystem.NtPatchSystemDelegate;
import com.netease.betasdk.ui.NtDialog;
import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.betasdk.utils.NtStringUtil;

import org.json.JSONObject;

public class NtBetaSdkDefaultDelegate implements NtPatchSystemDelegate{

	/**
	 * The shared object returned by Instance, created on the first call.
	 */
	protected static NtBetaSdkDefaultDelegate instance;
	/**
	 * The dev-mode dialog. It is null while none exists; showProgressDialog sets it, and
	 * retryDownload and TestShowDownloadFinish clear it.
	 */
	private ProgressDialog progressDialog;

	static public NtBetaSdkDefaultDelegate Instance(){
		if( instance == null){
			instance = new NtBetaSdkDefaultDelegate();
		}
		return instance;
	}
	
	@Override
	public void checkPatchListUpdate(Boolean needUpgrade, long totalSize,
			int status){
		// The callback message always goes out before the dev-mode handler runs. For example,
		// true, 2048 and 0 give the data string "true,2048,0".
		callback("CALLBACK_PATCHLIST_CHECK_RESULT",needUpgrade+","+totalSize+","+status);
		if( NtBetaSdk.DEV_MODE ){
			testCallUpdate(needUpgrade,totalSize,status);
		}
	}

	@Override
	public void patchListDidDownload(long length, long total, float speed) {
		callback("CALLBACK_PATCHSYSTEM_UPDATE_PROCESS",length+","+total+","+speed);
		if( NtBetaSdk.DEV_MODE  ){
			TestShowDownloadProcess(length,total,speed);
		}
	}

	@Override
	public void patchListUpdateFinish() {
		callback("CALLBACK_PATCHSYSTEM_UPDATE_FINISH","");
		if( NtBetaSdk.DEV_MODE ){
			TestShowDownloadFinish();
		}
	}

	@Override
	public void patchListUpdateError(String fileName, int errCode,
			String errorDetail) {
		callback("CALLBACK_PATCHSYSTEM_UPDATE_FAILED",fileName+","+errCode+","+errorDetail);
		if( NtBetaSdk.DEV_MODE ){
			TestDownloadError(fileName,errCode,errorDetail);
		}
		
	}
	

	
	@Override
	public void itemDownload(String itemIdentifier, long nowDownloadLen, long haveDownloadLen, long totalLength,
			float averageSpeed, float progress) {
	}

	@Override
	public void itemDownloadFinish(String itemIdentifier, Boolean success, int errorCode,
			String errorDetail) {
		
	}
	

	/**
	 * Builds {"callback": name, "data": content}, for example
	 * {"callback":"CALLBACK_PATCHSYSTEM_UPDATE_FINISH","data":""}. Anything thrown while building
	 * or sending is caught and printed, so an event handler never throws back into the patch
	 * system.
	 */
	public void callback(String callbackName,Object content){
		try {
			JSONObject object = new JSONObject();
			object.put("callback", callbackName);
			object.put("data", content);
			SendMessage(object.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method has an empty body in this class, so the messages built by callback go nowhere
	 * here.
	 */
	public void SendMessage(String str){
		
	}
	
	
	///test
	
	private void retryDownload() {
		// Clearing the field makes showProgressDialog build a new dialog instead of reshowing the
		// old one.
		progressDialog = null;
		showProgressDialog();
		NtPatchSystem.sharedInstance().continueDownload();
	}
	private void showProgressDialog(){
		// A new dialog gets an OK action that retries the download; an existing dialog is only
		// shown again.
		if (progressDialog==null){
			progressDialog = NtDialog.ShowProgressDialog(new NtDialog.NtDialogCallBack() {
				@Override
				public void onOk() {
					retryDownload();
				}				
				@Override
				public void onCancel() {
				}
			});
		}else{
			progressDialog.show();
		}
		// Every call resets the bar to 10 percent until the first progress event arrives.
		progressDialog.setProgress(10);
	}

	private void TestShowDownloadProcess(final long length, final long total, final float speed) {
		NtBetaUtil.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The percentage is computed in float math, so 512 of 2048 gives 25. If total is
				// 0, the float result is NaN or Infinity, and the int cast turns that into 0 or
				// Integer.MAX_VALUE.
				int process = (int)((length * 1.0f / total) * 100f);
				progressDialog.setProgress(process);
				// The speed is cut down to whole bytes per second before NtStringUtil formats it.
				progressDialog.setMessage("下载中:" +  NtStringUtil.calculationDataWithBytes((long) speed) + "/s");
			}
		});
	}
	
	private void TestDownloadError(String fileName, int errCode, String errorDetail) {
		NtBetaUtil.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A check that fails before any download has no dialog to update.
				if (progressDialog != null)
					progressDialog.setMessage("下载失败，是否重试？");
			}
		});
	}

	
	/**
	 * Like the other test handlers, this runs on the UI thread. It drops the dialog and then
	 * starts a new patch check against the URLs of the system properties
	 * betasdk.test.patchListUrl and betasdk.test.patchDataUrl (defaults below).
	 */
	private void TestShowDownloadFinish() {
		NtBetaUtil.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		progressDialog.cancel();
		// Clearing the field lets the next check's showProgressDialog create a fresh dialog.
		progressDialog = null;
		NtBetaSdkAPI.SetPatchSystemServerUrl(System.getProperty("betasdk.test.patchListUrl", "http://203.0.113.10/ftp/patch/patchlist/obt/Android/214/mainplist"), System.getProperty("betasdk.test.patchDataUrl", "http://203.0.113.10/ftp/patch/Android/"));
		NtBetaSdkAPI.CheckPatchUpdate();
			}
		});
	}

	private void testCallUpdate(boolean needUpgrade, long totalSize, int status){
		// An update (a size to fetch): show the progress dialog, then start the download.
		if (needUpgrade && totalSize > 0) {
			// The dialog is created on the UI thread, and the download starts only after the
			// dialog has been shown.
			NtBetaUtil.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressDialog();
					NtBetaSdkAPI.DownloadPatchs();
				}
			});
		}
	}
	
	
	
}
