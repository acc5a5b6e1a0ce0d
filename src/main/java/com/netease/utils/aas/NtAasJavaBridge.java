/*
 * Static entry points that forward calls one-to-one to NtAasApi, some after logging a warning
 * naming the call. The class also owns one shared NtAasMessageListener registered with
 * NtAasUnityDelegate so that incoming messages reach Unity. Register and unregister check
 * s_listener first, so repeated calls of either are no-ops.
 */
package com.netease.utils.aas;

import android.util.Log;

import com.netease.betasdk.aas.NtAasApi;
import com.netease.betasdk.aas.NtAasUnityDelegate;

public class NtAasJavaBridge {
    /**
     * The single registered listener; null means none is registered.
     */
    private static NtAasMessageListener s_listener;

    public static void RegisterAasMessageListener() {
        if (s_listener == null) {
            s_listener = new NtAasMessageListener();
            // Activated before registration so a message delivered right after registering is
            // forwarded, not dropped.
            s_listener.SetActive(true);
            NtAasUnityDelegate.RegisterMessageListener(s_listener);
        }
    }

    public static void UnregisterAasMessageListener() {
        if (s_listener != null) {
            // Detached from the delegate before deactivation, so no message arrives while it is
            // inactive.
            NtAasUnityDelegate.UnregisterMessageListener(s_listener);
            s_listener.SetActive(false);
            s_listener = null;
        }
    }

    public static void InitServerInfo(String severUrl, int ProductCode, String channelCode, boolean isDebug) {
        NtAasApi.InitServerInfo(severUrl, ProductCode, channelCode, isDebug);
    }

    public static void SendGetInfoMsg(String deviceid, String roleId, String msgType) {
        NtAasApi.SendGetInfoMsg(deviceid, roleId, msgType);
    }

    public static void SendKickRoleMsg() {
        String TAG = "NtAasJavaBridge";
        Log.w(TAG, "SendKickRoleMsg");
        NtAasApi.SendKickRoleMsg();
    }

    public static void StartHeartBeatTick() {
        String TAG = "NtAasJavaBridge";
        Log.w(TAG, "StartHeartBeatTick");
        NtAasApi.StartHeartBeatTick();
    }

    public static void StopHeartBeatTick() {
        String TAG = "NtAasJavaBridge";
        Log.w(TAG, "StopHeartBeatTick");
        NtAasApi.StopHeartBeatTick();
    }

    public static void OpenRealNamePage() {
        String TAG = "NtAasJavaBridge";
        Log.w(TAG, "OpenRealNamePage");
        NtAasApi.OpenRealNamePage();
    }

}
