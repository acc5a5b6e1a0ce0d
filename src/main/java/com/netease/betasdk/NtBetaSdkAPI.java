/*
 * Static entry points a host app calls to configure and drive patching. The setters copy user,
 * product, server and patch URL details into the shared NtGameData singleton. SetupPatchSystem
 * points the NtPatchSystem singleton at a delegate and configures the shared NtDownloader. The
 * remaining methods forward check, download, pause, continue and clean requests to
 * NtPatchSystem.sharedInstance().
 */
package com.netease.betasdk;

import android.app.Activity;

import com.netease.betasdk.PatchSystem.NtPatchSystem;
import com.netease.betasdk.api.NtBetaSdkDefaultDelegate;
import com.netease.betasdk.api.NtBetaSdkUnityDelegate;
import com.netease.betasdk.data.NtGameData;
import com.netease.betasdk.download.NtDownloader;
import com.netease.betasdk.utils.NtBetaUtil;

public class NtBetaSdkAPI {
	/**
	 * Stored in a static field on NtBetaUtil, shared by everything that reads it from there.
	 */
	public static void SetMainActivity(Activity active)
	{
		NtBetaUtil.mainActivity = active;
	}
	
	public static void InitBetaSdk(boolean enableLog)
	{
		NtBetaSdk.ENABLE_LOG = enableLog;
	}
	
	/**
	 * Overwrites the fields on each call; null values are stored as given.
	 */
	public static void SetUserData(String userId, String userName)
	{
		NtGameData.Instance().userId = userId;
		NtGameData.Instance().userName = userName;
	}
	
	public static void SetProductInfo(String product, String channel, String groupId)
	{
		NtGameData.Instance().channel = channel;
		NtGameData.Instance().product = product;
		NtGameData.Instance().groupId = groupId;
	}
	
	public static void SetServerInfo(String severListUrl, String testServerName, String testServerAddr, int testServerPort)
	{
		NtGameData.Instance().serverListUrl = severListUrl;
		NtGameData.Instance().serverName = testServerName;
		NtGameData.Instance().serverAddress = testServerAddr;
		NtGameData.Instance().serverPort = testServerPort;
	}
	
	public static void SetupPatchSystem(String product, String channel, String localPath, int threadNum, boolean needVerifyMd5)
	{
		NtPatchSystem patchSystem = NtPatchSystem.sharedInstance();
		// With DEV_MODE true the default delegate is used; otherwise callbacks go to the Unity
		// delegate.
		if (NtBetaSdk.DEV_MODE) {
			patchSystem.delegate = NtBetaSdkDefaultDelegate.Instance();
		}
		else {
			patchSystem.delegate = NtBetaSdkUnityDelegate.Instance();
		}
		// Plain string concatenation, so localPath must end with a separator: "/sdcard/game/"
		// gives "/sdcard/game/temp/". Set before setup, which may empty it.
		NtDownloader.SharedInstance().setTempPath(localPath + "temp/");
		patchSystem.setup(product, channel, localPath);
		// A non-positive thread count falls back to one: threadNum 0 or -2 gives 1, while 4 stays
		// 4.
		NtDownloader.SharedInstance().threadCount = threadNum > 0 ? threadNum : 1;
		NtDownloader.SharedInstance().needVerifyMd5 = needVerifyMd5;
	}
	
	/**
	 * listUrl goes both to the patch system and to NtGameData.patchListUrl, while key is kept as
	 * NtGameData.patchUrl.
	 */
	public static void SetPatchSystemServerUrl(String listUrl, String key) {
		NtPatchSystem patchSystem = NtPatchSystem.sharedInstance();
		patchSystem.setServerUrl(listUrl, key);
		NtGameData.Instance().patchListUrl = listUrl;
		NtGameData.Instance().patchUrl = key;
	}
	
	public static void CheckPatchUpdate()
	{
		NtPatchSystem patchSystem = NtPatchSystem.sharedInstance();
		patchSystem.checkUpdate();
	}
	
	public static void ContinueDownloadPatchs()
	{
		NtPatchSystem patchSystem = NtPatchSystem.sharedInstance();
		patchSystem.continueDownload();
	}
	
	public static void CleanPatchs()
	{
		NtPatchSystem patchSystem = NtPatchSystem.sharedInstance();
		patchSystem.cleanPatchs();
	}
	
	public static void DownloadPatchs()
	{
		NtPatchSystem patchSystem = NtPatchSystem.sharedInstance();
		patchSystem.downloadPatchs();
	}

	public static void StopDownloadPatchs()
	{
		NtPatchSystem patchSystem = NtPatchSystem.sharedInstance();
		patchSystem.pauseDownload();
	}
}
