/*
 * Forwards push SDK events to Unity and prepares incoming notifications for display. A newly
 * issued device id is sent as the whole message payload to the Unity object named by
 * U3DModuleName. Each received notification gets the app's ic_notification drawable as its icon
 * before the base receiver handles it.
 */
package com.netease.betastudio;

import android.content.Context;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;
import com.unity3d.player.UnityPlayer;

public class MyPushClientReceiver extends PushClientReceiver {
    public static final String TAG       = "NGPush_betastudio_MyPushClientReceiver";
    public static String U3DModuleName   = "NgPushMgr";
    public static String callbackType   = "OnNgPushCallback";

    @Override
    public void onGetNewDevId(Context context, String regid) {
        UniSdkUtils.d(TAG, "onGetNewDevId");
        UniSdkUtils.d(TAG, "regid:" + regid);
        // The raw regid string is the entire payload, and the Unity side receives it through the
        // method named by callbackType.
        UnityPlayer.UnitySendMessage(U3DModuleName, callbackType, regid);
    }

    @Override
    public void onReceiveNotifyMessage(Context context, NotifyMessage message) {
        UniSdkUtils.i(TAG, "onReceiveNotifyMessage");
        UniSdkUtils.d(TAG, "notifyMessage=" + message);
        // getIdentifier returns 0 when no drawable with that name exists in the package, and that
        // 0 is passed to setIcon unchanged.
        int resId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        message.setIcon(resId);
        // The flag is set before the super call so that it is already in place when the base class
        // processes the message.
        setForceShowMsgOnFront(true);
        super.onReceiveNotifyMessage(context, message);
    }
}
