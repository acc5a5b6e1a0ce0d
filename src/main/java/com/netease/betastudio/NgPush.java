/*
 * Connects the push SDK to Unity through static methods and two shared static flags. init
 * registers an asynchronous callback, and only onInitSuccess sets initNgpushResult and creates two
 * notification channels. startService does real work only after that success and only once,
 * starting the service and setting sound off, vibration on and repeat protection off. onCreateMsg
 * and onNewIntent pull a NotifyMessage from an Activity or an Intent and send it to Unity as JSON.
 * When startService runs before init has succeeded, it only logs, so it can be called again later.
 */
package com.netease.betastudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NgPush {
    private static String TAG     = "NgPush_betastudio";
    public static String U3DModuleName   = "Main Camera";
    private static String callbackType   = "ngpush_message";          //unity回调方法名
    /**
     * Written only by the init callbacks, so it stays false until the SDK reports success.
     */
    private static boolean    initNgpushResult;
    /**
     * Set on the first successful start and never reset, so the start work runs at most once per
     * process.
     */
    private static boolean    startNgpushResult;

    public static void init(Context context) {
        PushManager.init(context, new PushManager.PushManagerCallback() {
            @Override
            public void onInitSuccess() {
                Log.i(TAG, "onInitSuccess");
                initNgpushResult = true;
                PushManager.setNiepushMode(1);
                // This channel has an empty group id and name, while the second channel below is
                // placed in a named group; both are created on every successful init.
                PushManager.createPushChannel(
                        "",
                        "",
                        "notify_channel",
                        "游戏消息",
                        true,
                        true,
                        true,
                        null);

                PushManager.createPushChannel(
                        "GROUP_UNISDK_NGPUSH_NAME",
                        "通知类别",
                        "channel_unisdk_ngpush_name",
                        "推送消息",
                        true,
                        true,
                        true,
                        null);
            }

            @Override
            public void onInitFailed(String error) {
                Log.e(TAG, "onInitFailed:" + error);
                initNgpushResult = false;
            }
        });
    }

    public static void onCreateMsg(Activity activity) {

        NotifyMessage notifyMessage = NotifyMessage.getFrom(activity);
        if (notifyMessage != null) {
            UniSdkUtils.d(TAG, "NotifyMessage:" + notifyMessage);
            // The payload is the JSON string built by getNotifyMessage, and nothing is sent when
            // the activity carries no notification.
            UnityPlayer.UnitySendMessage(U3DModuleName, callbackType, getNotifyMessage(notifyMessage));

        }
    }

    public static void onNewIntent(Intent intent) {

        // This works like onCreateMsg but reads the given Intent rather than an Activity.
        NotifyMessage notifyMessage = NotifyMessage.getFrom(intent);
        if (notifyMessage != null) {
            UniSdkUtils.d(TAG, "NotifyMessage:" + notifyMessage);
            UnityPlayer.UnitySendMessage(U3DModuleName, callbackType, getNotifyMessage(notifyMessage));
        }
    }

    /**
     * Builds a JSON object with the keys notifyId, title, msg, ext and reqId. If a put throws, the
     * exception is only logged, and the keys added before the failure are still returned. For
     * example, the result is "{}" when the first put fails.
     */
    private static String getNotifyMessage(NotifyMessage notifyMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notifyId", notifyMessage.getNotifyid());
            jsonObject.put("title", notifyMessage.getTitle());
            jsonObject.put("msg", notifyMessage.getMsg());
            jsonObject.put("ext", notifyMessage.getExt());
            jsonObject.put("reqId", notifyMessage.getReqid());

        } catch (
                JSONException e)
        {
            UniSdkUtils.d(TAG, "getNotifyMessage exception:" + e.getMessage());
        }
        return jsonObject.toString();
    }

    public static void startService(Activity activity) {
        UniSdkUtils.d(TAG, "startService");
        // Before init succeeds, the else branch runs and startNgpushResult stays false, so a later
        // retry can still start the service. After one start, every further call also takes the
        // else branch.
        if (initNgpushResult && !startNgpushResult) {
            startNgpushResult = true;
            PushManager.startService();
            PushManager.applicationLifeListen(activity.getApplication());
            PushManager.enableSound(false);
            PushManager.enableVibrate(true);
            PushManager.enableRepeatProtect(false);
            // The device id is only logged here.
            String devId = PushManager.getDevId();
            Log.d(TAG, "devId=" + devId);
        } else {
            Log.e(TAG, "ngpush init fail or startService had finished.");
        }

    }
}
