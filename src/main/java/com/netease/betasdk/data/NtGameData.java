/*
 * Holds the game, user, server and URL settings in one shared object from Instance, which
 * DctoolBase.setConfig copies into every report. Fields left unset stay null, or 0 for serverPort.
 */
package com.netease.betasdk.data;

public class NtGameData {
	static NtGameData _instance;
	
	public String product;      // 产品名称
	public String groupId;      // 游戏id
	public String channel;      // 渠道名称
	/**
	 * Only this field has a default. setConfig passes neither it nor patchVer.
	 */
	public String platform = "android";      // 平台
	
	public String userName;     // 用户昵称
	public String userId;       // 用户id
	public String serverName;   // 用户所在的服务器名称
	public String serverAddress;// 用户所在的服务器IP地址
	public int    serverPort;   // 用户所在的服务器端口
	
	public String serverListUrl;// 服务器列表下载地址
	public String patchListUrl; // patchlist下载地址
	public String patchUrl;     // patchsystem批量下载点
	public String patchVer;
	
	static public NtGameData Instance() {
		if (_instance==null) {
			_instance = new NtGameData();
		}
		return _instance;
	}
}
