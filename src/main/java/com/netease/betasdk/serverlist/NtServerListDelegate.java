package com.netease.betasdk.serverlist;

public interface NtServerListDelegate {
	/**
	 * code is the HTTP status, 0 after an exception or an empty body, 200 once a server is matched,
	 * or -1 when none matches.
	 */
	public void ServerListMatchResult(int code, String data);
	public void ServerListMatchData(String serverid);
}
