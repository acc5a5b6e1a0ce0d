package com.netease.betasdk.serverlist;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo {
	public int serverId;
	public String serverName;
	public int platform;
	public String channel;
	public String version;
	public Map<String, String> configs = new HashMap<String, String>(); //其他配置
	
	public boolean isDevelopMode;
	
	/**
	 * Each value is kept as its text, so numbers and booleans count as strings, and null values are
	 * skipped. A missing platform becomes 0 (all), and a missing channel or version becomes "all".
	 */
	public ServerInfo(int id, JSONObject datas) throws JSONException {
		Iterator<String> iterators = datas.keys();
		while(iterators.hasNext()) {
			String key = iterators.next();
			Object value = datas.get(key);
			if (value == null || value == JSONObject.NULL) continue;
			configs.put(key, value.toString());
		}
		
		this.serverId = id;
		this.serverName = getServerConfig("name", "default");
		this.isDevelopMode = Boolean.parseBoolean(getServerConfig("dev", "false"));
		// A non-numeric "platform" value throws NumberFormatException.
		this.platform = Integer.parseInt(getServerConfig("platform", "0"));
		this.channel = getServerConfig("channel", "all");
		this.version = getServerConfig("version", "all");
	}
	
	public String toShowString() {
		return serverId + ":" + getServerConfig("name", null);
	}
	
	public String toString() {
		return platform + "," + channel + "," + version + 
				",full channel=" + (isFullChannelEnabled() ? "true" : "fase") + 
				",full platform:" + (isFullPlatformEnabled() ? "true" : "false") + 
				",full version:" + (isFullVersionEnabled() ? "true" : "false");
	}
	
	// 获取配置数据
	public String getServerConfig(String key, String def) {
		if (configs == null) return def;
		
		if (!configs.containsKey(key))
		{
			return def;
		}
		
		return	configs.get(key);
	}
	
	// 是否全平台
	public boolean isFullPlatformEnabled() {
		return this.platform == 0;
	}
	
	//是否全渠道
	public boolean isFullChannelEnabled() {
		return this.channel != null && this.channel.equalsIgnoreCase("all");
	}
	
	//是否全版本
	public boolean isFullVersionEnabled() {
		return this.version != null && this.version.equalsIgnoreCase("all");
	}
	
	//1支持平台
	public boolean enablePlatform(int cur) {
		return isFullPlatformEnabled() || this.platform == cur;
	}
	
	//2支持当前渠道
	public boolean enableChannel(String cur) {
		// The value lists channels split by commas: "a,b" accepts "a" and "b" only.
		return isFullChannelEnabled() || Arrays.asList(this.channel.split(",")).contains(cur);
	}
	
	//3支持当前版本代号
	public boolean enableVersion(String cur) {
		// Exact, case-sensitive match against the app's version name.
		return isFullVersionEnabled() || this.version.equals(cur);
	}
}
