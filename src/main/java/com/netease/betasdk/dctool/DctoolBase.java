/*
 * Defines the start-type and scene codes and sends reports through unisdkdctool. startRecord does
 * nothing in DEV_MODE. Otherwise it holds the class lock for the whole report, so reports go one
 * at a time. Inside the lock it resets the unisdkdctool document, loads the NtGameData values
 * through setConfig, and sets properties, start type, scene and URL before calling ntStart.
 * Because every report resets first, no values carry over from an earlier report.
 */
package com.netease.betasdk.dctool;

import android.util.Log;

import com.netease.betasdk.NtBetaSdk;
import com.netease.betasdk.data.NtGameData;
import com.netease.unisdk.dctool.unisdkdctool;

import java.util.HashMap;

public class DctoolBase {

	/**
	 * Start types are numeric strings passed to ntSetStartType.
	 */
	public static final String StartType_Network_Init = "12";
	public static final String StartType_DownLoading_ServerList = "10";
	public static final String StartType_DownLoading_PatchList = "9";
	public static final String StartType_Connecting_Server = "3";
	public static final String StartType_Playing = "11";
	public static final String StartType_Login = "13";
	public static final String StartType_Pay = "14";	
	public static final String StartType_DownLoading_Patch = "2";
	public static final String StartType_DisConnected = "4";
	
	
	
	/**
	 * Scene codes are passed to ntSetScene. Failure codes run from 0x02 to 0x0f, and success and
	 * other outcomes from 0x20 on.
	 */
	public static final int NtSceneNone = 0;
	public static final int NtSceneDelay = 0x01;               //1 延迟过高
	public static final int NtSceneDownloadPatchListFailed = 0x02;       //2 下载patchlist失败
	public static final int NtSceneDownloadServerListFailed = 0x03;       //3 下载服务器列表失败
	public static final int NtSceneConnectToServerFailed = 0x04;       //4 连接服务器失败
	public static final int NtSceneUnexpextOffline = 0x05;       //5 非预期的掉线
	public static final int NtSceneDownloadPatchFailed = 0x06;       //6 下载补丁失败
	public static final int NtSceneInitial = 0x07;       //7 初始化失败
	public static final int NtSceneSigin = 0x08;       //8 登陆失败
	public static final int NtScenePayment = 0x09;       //9 充值失败
	public static final int NtSceneLostPackets = 0x0a;       //10 丢包率高
	public static final int NtSceneCollectionNormal = 0x0b;       //11 用户反馈通用
	public static final int NtSceneDownloadPatchListCanceled = 0x0c;       //12 中途取消更新-patchlist阶段
	public static final int NtSceneDownloadServerListCanceled = 0x0d;       //13 中途取消更新-服务器列表下载阶段
	public static final int NtSceneDownloadPatchCanceled = 0x0e;       //14 中途重启(取消更新)-补丁更新阶段
	public static final int NtSceneGameSlowness = 0x0f;       //15 游戏卡顿
	public static final int NtSceneDownloadPatchListSuccessed = 0x20;       //32 下载patchlist成功
	public static final int NtSceneDownloadServerListSuccessed = 0x21;       //33 下载服务器列表成功
	public static final int NtSceneConnectToServerSuccessed = 0x22;       //34 连接服务器成功
	public static final int NtSceneDownloadPatchSuccessed = 0x24;       //36 下载补丁成功
	public static final int NtSceneInitialSuccessed = 0x25;       //37 初始化成功
	public static final int NtSceneSiginSuccessed = 0x26;       //38 登陆成功
	public static final int NtScenePaymentSuccessed = 0x27;       //39 付费成功
	public static final int NtSceneDownloadPatchStart = 0x2e;       //46 开启下载
	public static final int NtSceneDownloadPatchNoChange = 0x42;       //66 该patch无更新
	public static final int NtSceneAppVisitSuccessed = 0x33;       //51 启动类回访成功
	public static final int NtSceneAppVisitFailed = 0x34;       //52 启动类回访失败
	
	public static void setConfig(){

		// Resetting first clears every field from the previous report before the current
		// NtGameData values are copied in.
		unisdkdctool.ntResetDocument();
		
		NtGameData gameData = NtGameData.Instance();
		
		// Logging is turned on for every report.
		unisdkdctool.ntSetLogOpen(true);
		
		unisdkdctool.ntSetProduct(gameData.product);
		unisdkdctool.ntSetGroupId(gameData.groupId);
		unisdkdctool.ntSetChannelName(gameData.channel);
		
		unisdkdctool.ntSetUserName(gameData.userName);
		unisdkdctool.ntSetUserId(gameData.userId); //游戏内角色ID
		
		unisdkdctool.ntSetServerName(gameData.serverName);
		unisdkdctool.ntSetServerIP(gameData.serverAddress);
		unisdkdctool.ntSetServerPort(gameData.serverPort);
		
		unisdkdctool.ntSetServerListURL(gameData.serverListUrl);
		unisdkdctool.ntSetPatchListURL(gameData.patchListUrl);
		unisdkdctool.ntSetPatchURL(gameData.patchUrl); 
	}
	
	public static void startRecord(int scene, String startType, HashMap<String, String> prop, String url){
		if(NtBetaSdk.DEV_MODE){
			return;
		}
		// Locking on the class stops two reports from mixing their settings between the reset and
		// ntStart.
		synchronized(DctoolBase.class) {
		    try{
				setConfig();
				for (String key : prop.keySet()) {
					// Null values are skipped, so a missing value leaves that property unset.
					if(prop.get(key) != null){
						unisdkdctool.ntSetProp(key, prop.get(key));
					}
				}
				unisdkdctool.ntSetStartType(startType);
				unisdkdctool.ntSetScene(scene);
				for (String key : prop.keySet()) {
					String value = prop.get(key);
					if(value != null){
						unisdkdctool.ntSetProp(key, value);
					}
				}
				// The URL passed in replaces the patchUrl from setConfig. A null URL keeps the
				// NtGameData value.
				if(url != null){
					unisdkdctool.ntSetPatchURL(url);
				}
				unisdkdctool.ntStart();
			}
			catch (Exception e){
				Log.e("dc", "---dctool excelption");
				e.printStackTrace();
			}  
		}  
	}
	
}
