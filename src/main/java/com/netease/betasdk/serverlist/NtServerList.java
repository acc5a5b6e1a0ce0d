/*
 * Fetches a JSON server list over HTTP, picks the server that fits the current platform, channel
 * and app version, stores its id in shared preferences and reports through the delegate.
 * initConfig must run before matchServer. matchServer either reuses the cached list or fetches on
 * a background thread, then goes through onDownloadServerList, runMatchServer and onMatchServer.
 * In develop mode runMatchServer opens a picker instead, and confirming it calls onMatchServer.
 * The singleton instance holds the shared state: updateTime, configString, serverList and
 * selectedServer.
 */
package com.netease.betasdk.serverlist;

import android.content.SharedPreferences;
import android.util.Log;

import com.netease.betasdk.data.NtGameData;
import com.netease.betasdk.utils.NtBetaUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NtServerList {
	static String TAG = "NtServerList";
	
	public NtServerListDelegate delegate;
	public String developUrl;
	public String publishUrl;
	public boolean isDevelopMode;
	/**
	 * Kept in milliseconds; initConfig turns seconds into ms.
	 */
	public int cacheTime;
	/**
	 * Time of the last successful fetch in ms; 0 forces a fetch on the next matchServer.
	 */
	public long updateTime;
	public boolean	enableSystem;
	
	/**
	 * Last response body that was parsed; an identical body skips re-parsing.
	 */
	public String configString;
	public ServerInfo selectedServer = null;	
	public List<ServerInfo> serverList = new ArrayList<ServerInfo>();//全部服务器列表
    public long taskStartTime;
	
	public static NtServerList instance;
	public static NtServerList getInstance(){ 
		// The constructor assigns instance itself, so the object created here becomes the
		// singleton; any later constructor call replaces it.
		if( instance== null )
			new NtServerList();
		return instance; 
	}
	
	public NtServerList() {
		instance = this; 
	}

	public static void ShowLog(String tag, String info) {
		System.out.println("[Betasdk]"+"["+tag+"]"+info);
	}
	
	/********************暴露给外部的编程接口*****************/

	// 构造后调用一次，传入对应数据
	public void initConfig(String url, String url2, int cacheTime, boolean isDevelop) {
		ShowLog(TAG, "init:" + url + "," + url2 
				+ ",cacheTime:" + cacheTime 
				+ ",mode:" + (isDevelop ? "dev" : "pub"));
		developUrl = url;
		publishUrl = url2;
		// For example, 300 seconds becomes 300000 ms.
		this.cacheTime = cacheTime * 1000;
		isDevelopMode = isDevelop;
		updateTime = 0;
	}

	public String getServerConfig(String key) {
		if (selectedServer == null) return null;
		
		return selectedServer.getServerConfig(key, null);
	}
	
	//重置服务器列表
	public static void resetServerList() {
		NtServerList instance = getInstance();
		instance._resetServerList();
	}

	//手工选择服务器后，显示选择框
	public static void showServerSelector() {
		NtServerList instance = getInstance();
		instance._showServerSelector();
	}
	
	// 人为设置,跳过检查间隔,下次matchServer()时重新请求服务器
	public static void setNeedUpdate() {
		NtServerList instance = getInstance();
		instance.updateTime = 0;
	}

	/********************内部---供sdk调用*****************/
	
	public void _resetServerList() {
		ShowLog(TAG, "_resetServerList:");
		updateTime = 0;
		selectedServer = null;
		SharedPreferences.Editor editor = NtBetaUtil.GetSharedPreferencesEditor();
		
		// -1 replaces the default of 1 in getSelectedServerId, and it matches no server, because
		// only positive ids are kept.
		editor.putInt("key_ntserverlist", -1);
		editor.commit();
	}
	
	public void matchServer() {
		// Read back in onMatchServer to log the total time.
		taskStartTime = System.currentTimeMillis();
		if (needUpdate())
		{
			NtBetaUtil.ShowLog(TAG, "call downloadServerList");
			// The fetch runs off the caller's thread, so delegate callbacks then arrive on that
			// background thread.
			downloadServerListInThread();
		}
		else
			runMatchServer();
	}
	
	/**
	 * Example: with cacheTime 300000, a fetch 120000 ms ago returns false, while one 600000 ms ago
	 * resets updateTime to 0 and returns true.
	 */
	public boolean needUpdate() {
		if (updateTime <= 0)
			return true;
		
		long nowtime = System.currentTimeMillis();
		long after = nowtime - updateTime;
		NtBetaUtil.ShowLog(TAG, "needUpdate after:" + (cacheTime - after));
		if (after < cacheTime)
			return false;
		
		updateTime = 0;
		return true;
	}
	
	private void downloadServerListInThread()
	{
		new Thread()  {
            public void run() {           
				downloadServerList();
            }
        }.start();
	}
	
	private void downloadServerList() {
		// Develop mode picks developUrl, otherwise publishUrl.
		String requestURL = isDevelopMode ? developUrl : publishUrl;
		NtBetaUtil.ShowLog(TAG, "downloadServerList:" + requestURL + "<");
		long time = System.currentTimeMillis();
		
		int ret = 0;
		String data = "";
		HttpURLConnection con = null;
		try {
			con= (HttpURLConnection) new URL(requestURL).openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("connection", "Keep-Alive");
			con.setReadTimeout(30000);
			//启用输入流
			con.setDoInput(true);
			con.setDoOutput(false);	
			
			con.setRequestProperty("Content-type", "application/octet-stream");
			con.setRequestProperty("Accept-Encoding", "identity");
			con.setRequestProperty("Charset", "UTF-8");
			con.setUseCaches(false);
			con.connect();
			// For error statuses getInputStream throws before getResponseCode runs, so ret stays 0
			// and data holds the exception message.
			InputStream input = new DataInputStream(con.getInputStream());
			ret = con.getResponseCode();
			if (ret != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "0-->网络错误异常:" + ret);
				data="";
			} else {
				// 读取数据
				data = InputStreamTOString(input);
			}	
		}catch (Exception e) {
			e.printStackTrace();
			// The message may be null; it reaches the delegate with code 0.
			data = e.getLocalizedMessage();
			Log.e(TAG, "3-->网络错误异常:" + e);
		}finally {
			if(con != null) {
				con.disconnect();
			}
		}

		NtBetaUtil.ShowLog(TAG, "serverlist cost time: downloadServerList:" + (System.currentTimeMillis() - time));
		if (ret == HttpURLConnection.HTTP_OK && data != null && data.length() > 0) {
			// Set before parsing, so even a body that does not parse is reused for cacheTime.
			updateTime = System.currentTimeMillis();
			onDownloadServerList(ret, data);//ok
		} else if (delegate != null)
			// An empty body is a failure, so a 200 is reported as 0.
			delegate.ServerListMatchResult(ret == HttpURLConnection.HTTP_OK ? 0 : ret, data);
	}
	
	/**
	 * Synchronized with runMatchServer on the instance, so a background fetch and a cached match
	 * do not interleave over serverList.
	 */
	private synchronized void onDownloadServerList(int ret, String data) {
		NtBetaUtil.ShowLog(TAG, "onDownloadServerList:" + ret + ",ret=" + data);

		// An empty body is reported as a failure, with code 0 in place of 200.
		if (ret != HttpURLConnection.HTTP_OK || data == null || data.length() == 0)
		{
			if (delegate != null)
				delegate.ServerListMatchResult(ret == HttpURLConnection.HTTP_OK ? 0 : ret, data);
			return;
		}

		// A changed body rebuilds serverList from scratch; the same body keeps the list already
		// built.
		if (configString == null || !configString.equals(data)) {		
			configString = data;
			serverList.clear();
			
			try {
				JSONObject jsonObject = new JSONObject(data);
				Iterator<String> iterators = jsonObject.keys();
				while(iterators.hasNext()) {
					String keyOne = iterators.next();
					Object clusterObject = jsonObject.get(keyOne);
					// Each top-level key is a server id and its value is that server's settings
					// object; a non-numeric key throws and ends the loop, keeping the servers
					// added so far.
					ServerInfo server = new ServerInfo(Integer.parseInt(keyOne), (JSONObject)clusterObject);
					// Ids of 0 or below are dropped.
					if (server.serverId > 0)
						serverList.add(server);
				}
			} catch (JSONException | RuntimeException e) {
				e.printStackTrace();
			}
		}

		// Matching runs even after a parse error, against whatever list was built.
		runMatchServer();
	}
	
	//匹配服务器
	private synchronized void runMatchServer() {
		// 1 for iOS and 2 for any other platform; a server platform of 0 means all platforms.
		int platform = NtGameData.Instance().platform.equalsIgnoreCase("ios") ? 1 : 2;
		String channel = NtGameData.Instance().channel;
		String version = NtBetaUtil.getVersionName();
		boolean autoMatchMode = !this.isDevelopMode;
		NtBetaUtil.ShowLog(TAG, "runMatchServer-0:" + platform + "," + channel + "," + version + "," + (autoMatchMode ? "autoMatchMode" : "by use"));
		
		long time = System.currentTimeMillis();
		if (autoMatchMode) {
			ServerInfo channelServer = null;
			ServerInfo platformServer = null;
			ServerInfo defaultServer = null;
			
			for (ServerInfo server : this.serverList) {
				//对于对当前模式不适用的，则忽略不处理,跳过
				if (!isDevelopMode && server.isDevelopMode) continue;
				
				NtBetaUtil.ShowLog(TAG, "runMatchServer-1:" + server.toString());
				
				if (!server.enablePlatform(platform) || !server.enableVersion(version) || !server.enableChannel(channel)) continue;
				NtBetaUtil.ShowLog(TAG, "runMatchServer-2:" + server.toShowString());
				
				//全匹配 ----------按版本的
				if (server.isFullVersionEnabled() && server.isFullChannelEnabled())
				{
					NtBetaUtil.ShowLog(TAG, "runMatchServer-commonServer:" + server.toShowString());
					// A later fully open server overwrites an earlier one, so the last in key
					// order wins.
					defaultServer = server;
					continue;
				}
	
				NtBetaUtil.ShowLog(TAG, "runMatchServer-3:" + server.toShowString());
				
				//1.渠道匹配(全平台)
				if (!(platform == server.platform)) {
					NtBetaUtil.ShowLog(TAG, "runMatchServer-channelServer:" + server.toShowString());
					channelServer = server;
					continue;
				}

				//2.平台匹配(指定版本)
				if (!server.isFullVersionEnabled()) {
					NtBetaUtil.ShowLog(TAG, "runMatchServer-platformServer:" + server.toShowString());
					platformServer = server;
					break;
				}
				
				//3.默认: 最后一个匹配的全版本服务器
				defaultServer = server;
			}
			
			// Priority is platform, then channel, then default. Example: A (platform 0, all, all)
			// then B (platform 2, channel x, version all) on Android channel x gives default A,
			// then default B.
			ServerInfo  selectServer = null;
			if (platformServer != null)
				selectServer = platformServer;
			else if (channelServer != null)
				selectServer = channelServer;
			else
				selectServer = defaultServer;
			
			NtBetaUtil.ShowLog(TAG, "serverlist cost time: runMatchServer-1:" + (System.currentTimeMillis() - time));
			onMatchServer(selectServer);
			NtBetaUtil.ShowLog(TAG, "serverlist cost time: runMatchServer-2:" + (System.currentTimeMillis() - time));
		} else {
			// Develop mode preselects the current or stored id, and the picker calls onMatchServer
			// once confirmed.
			this.selectedServer = getServerById(getSelectedServerId());
			_showServerSelector();
		}
	}
	
	//最终匹配到的服务器,并获取到服务器数据
	public void onMatchServer(ServerInfo server) {
		long time = System.currentTimeMillis();
		// With no match nothing is stored, selectedServer is left as it was, and the code sent is
		// -1.
		if (server != null)
		{
			SharedPreferences.Editor editor = NtBetaUtil.GetSharedPreferencesEditor();
			this.selectedServer = server;
			editor.putInt("key_ntserverlist", this.selectedServer.serverId);
			editor.commit();
			
			if (delegate != null) {
				// ServerListMatchData always comes before ServerListMatchResult.
				delegate.ServerListMatchData("" + this.selectedServer.serverId);
			}
		}
		if (delegate != null)
			delegate.ServerListMatchResult(server == null ? -1 : 200, "");
		NtBetaUtil.ShowLog(TAG, "serverlist cost time: onMatchServer-1:" + (System.currentTimeMillis() - time));
		
		NtBetaUtil.ShowLog(TAG, "serverlist cost time: onMatchServer-2:" + (System.currentTimeMillis() - time));
		long total = System.currentTimeMillis() - taskStartTime;
		NtBetaUtil.ShowLog(TAG, "serverlist cost time: total cost:" + total);
	}
	
	
	/******************服务器查询接口************************/
	
	public int getSelectedServerId() {
		if (selectedServer == null) {
			// Falls back to the stored id, which is 1 if none was ever stored.
			return NtBetaUtil.GetSharedPreferences().getInt("key_ntserverlist", 1);
		}
		
		return selectedServer.serverId;
	}
	
	public ServerInfo getServerById(int serverid) {
		for (ServerInfo server : this.serverList) {
			if (server.serverId == serverid)
				return server;
		}
		
		return null;
	}

	public void _showServerSelector() {
		ServerInfo defServer = selectedServer;
		// The first server is the fallback; with an empty list defServer stays null.
		if (selectedServer == null && serverList.size() > 0) {
			defServer = serverList.get(0);
		}
		
		ServerListDialog.ShowServerListDialog(serverList, defServer);
	}
	
	
	public static String InputStreamTOString(InputStream in) throws Exception{
		  ByteArrayOutputStream bos = new ByteArrayOutputStream();
		  byte[] data = new byte[1024];
		  int count = -1;
		  while((count = in.read(data,0,1024)) != -1)
			  bos.write(data, 0, count);
		  // The bytes are decoded once at the end, so a multibyte character split across two
		  // 1024-byte reads still decodes intact.
		  return new String(bos.toByteArray(),"UTF-8");
	}	
}
