/*
 * Shows the server list as a single-choice dialog on the activity's UI thread. The checked row
 * tracks the choice, and the confirm button passes that server to NtServerList.onMatchServer,
 * which stores it and notifies the delegate. Closing the dialog without confirming reports
 * nothing.
 */
package com.netease.betasdk.serverlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.netease.betasdk.utils.NtBetaUtil;

import java.util.List;

public class ServerListDialog {
	private static String TAG = "NtServerListDialog";
	ArrayAdapter<String> arrayAdapter = null;
	AlertDialog.Builder 		builder = null;
	Context m_context;
	ServerInfo m_selectedServer;
	
	public ServerListDialog(Context context)
	{
		m_context = context;
		arrayAdapter = new ArrayAdapter<String>(m_context, android.R.layout.select_dialog_singlechoice);      
	}
	
	public static void ShowServerListDialog(final List<ServerInfo> servers, final ServerInfo defServer)
	{
    	final Activity activity = NtBetaUtil.getActivity();
    	// The dialog is built and shown on the activity's UI thread, since callers may be on a
    	// background thread.
    	activity.runOnUiThread(new Runnable() {
            @Override  
            public void run() {
            	// A new instance each time means a fresh builder and adapter for every showing.
            	ServerListDialog dialog = new ServerListDialog(activity);
            	dialog.ShowDialog(servers, defServer);
            }
        });
	}

	public void ShowDialog(final List<ServerInfo> servers, final ServerInfo defServer) {
		if (builder == null)
		{
			builder = new AlertDialog.Builder(m_context);
			builder.setTitle("选择服务器");
		}
		
		arrayAdapter.clear();
		m_selectedServer = defServer;
		
		// Preselection compares references, so a defServer that is not in the list leaves row 0
		// checked, and the checked row is the choice until another is tapped.
		int idx = 0;
		for (int i = 0; i < servers.size(); i++) 
		{
			ServerInfo server = servers.get(i);
			if(server == m_selectedServer) { 
				idx = i;
			}
			Log.d(TAG, server.toShowString());
			arrayAdapter.add(server.toShowString()); 
		}
		// With an empty list m_selectedServer stays defServer, so confirming passes it on even if
		// it is null.
		if (!servers.isEmpty()) m_selectedServer = servers.get(idx);
		
		builder.setSingleChoiceItems(arrayAdapter, idx, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Adapter rows follow the same order as servers, so which indexes the list
				// directly.
				m_selectedServer = servers.get(which);
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Toast.makeText(m_context, "选中服务器：" + (m_selectedServer == null ? "" : m_selectedServer.serverId), Toast.LENGTH_SHORT).show();
				// Only this button reports a choice.
				NtServerList.getInstance().onMatchServer(m_selectedServer);
			}
		});
		builder.show();
	}
}
