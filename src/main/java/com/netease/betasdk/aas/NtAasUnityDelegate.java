package com.netease.betasdk.aas;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the anti-addiction client's messages on to the registered listeners.
 */
public class NtAasUnityDelegate {
	public interface INtAasMessageListener {
		void OnMsgReceived(String message);
	}

	private static final CopyOnWriteArrayList<INtAasMessageListener> s_listeners = new CopyOnWriteArrayList<INtAasMessageListener>();

	public static void RegisterMessageListener(INtAasMessageListener listener) {
		s_listeners.add(listener);
	}

	public static void UnregisterMessageListener(INtAasMessageListener listener) {
		s_listeners.remove(listener);
	}

	/**
	 * The one place where NtAasApi's messages reach the listeners.
	 */
	static void SendMessage(String message) {
		for (INtAasMessageListener listener : s_listeners) {
			listener.OnMsgReceived(message);
		}
	}
}
