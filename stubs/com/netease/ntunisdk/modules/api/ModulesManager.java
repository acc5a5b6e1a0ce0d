/*
 * Stand-in for NetEase's module SDK: only the "rum"/"deviceInfo" function, whose methodIds answer
 * from the device: getImei the system's ANDROID_ID, getTransId a new id per call, and
 * getUnisdkDeviceId an id made once and kept in the app's preferences.
 */
package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class ModulesManager {

    private static ModulesManager sInst = null;

    private Context mContext = null;

    public static synchronized ModulesManager getInst() {
        if (sInst == null) {
            sInst = new ModulesManager();
        }
        return sInst;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public String extendFunc(String module, String function, String json) throws JSONException {
        if (!"rum".equals(module) || !"deviceInfo".equals(function) || mContext == null) {
            return "";
        }
        String methodId = new JSONObject(json).optString("methodId");
        if ("getImei".equals(methodId)) {
            String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        }
        if ("getTransId".equals(methodId)) {
            return UUID.randomUUID().toString();
        }
        if ("getUnisdkDeviceId".equals(methodId)) {
            SharedPreferences sp = mContext.getSharedPreferences("modules_device_info", Context.MODE_PRIVATE);
            String id = sp.getString("unisdk_device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("unisdk_device_id", id).apply();
            }
            return id;
        }
        return "";
    }
}
