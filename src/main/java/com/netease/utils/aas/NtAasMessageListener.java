/*
 * Receives messages from NtAasUnityDelegate and, while active, forwards each one unchanged to a
 * Unity GameObject via UnitySendMessage. The active flag starts false and is set by
 * NtAasJavaBridge around registration.
 */
package com.netease.utils.aas;

import android.util.Log;

import com.netease.betasdk.aas.NtAasUnityDelegate;
import com.unity3d.player.UnityPlayer;

public class NtAasMessageListener implements NtAasUnityDelegate.INtAasMessageListener {
    /**
     * Name of the Unity GameObject that receives the messages; it must match an object in the
     * running scene.
     */
    private static final String UNITY_NATIVE_BRIDGE_INSTANCE_NAME = "NtAasNativeBridgeAndroid";
    private boolean m_isActive;

    public NtAasMessageListener() {
        m_isActive = false;
    }

    @Override
    public void OnMsgReceived(String message) {
        SendUnityMessage(message);
    }

    public void SetActive(boolean isActive) {
        // Hooks fire only on a real change; setting the same state again just logs a warning.
        if (m_isActive != isActive) {
            m_isActive = isActive;

            if (m_isActive) {
                OnEnabled();
            } else {
                OnDisabled();
            }
        } else {
            String format = String.format("m_isActive is already set to %b", isActive);

            Log.w(NtAasJavaBridge.class.getName(), format);
        }
    }

    /**
     * Empty hooks that subclasses can override.
     */
    protected void OnEnabled() {
        // Do nothing.
    }

    protected void OnDisabled() {
        // Do nothing.
    }

    private void SendUnityMessage(String message) {
        String TAG = "NtAasMessageListener";

        // While inactive, messages are dropped silently.
        if (m_isActive) {
            Log.w(TAG, message);

            // Calls the OnNativeMsgReceived method on that GameObject with the message string.
            UnityPlayer.UnitySendMessage(UNITY_NATIVE_BRIDGE_INSTANCE_NAME, "OnNativeMsgReceived", message);
        }
    }
}
