package com.netease.betasdk.serverlist;

public interface NtServerListDelegate {
	/**
	 * code is the HTTP status, 0 after an exception, or 200 once a server is matched.
	 */
	public void ServerListMatchResult(int code, String data);
	public void ServerListMatchData(String serverid);
}
