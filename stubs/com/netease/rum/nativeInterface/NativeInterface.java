/*
 * Stand-in for the Java face of RUM's native library, which can't be had here: it keeps each
 * setting it is given (readable through getInfo) and prints it.
 */
package com.netease.rum.nativeInterface;

import java.util.HashMap;
import java.util.Map;

public class NativeInterface {

    private static NativeInterface sInstance = null;

    private final Map<String, Object> mInfo = new HashMap<String, Object>();

    public static synchronized NativeInterface getInstance() {
        if (sInstance == null) {
            sInstance = new NativeInterface();
        }
        return sInstance;
    }

    public void setInfoB(String key, boolean value) {
        put(key, value);
    }

    public void setInfoL(String key, long value) {
        put(key, value);
    }

    public void setInfoI(String key, int value) {
        put(key, value);
    }

    public synchronized Object getInfo(String key) {
        return mInfo.get(key);
    }

    private synchronized void put(String key, Object value) {
        mInfo.put(key, value);
        System.out.println("NativeInterface " + key + "=" + value);
    }
}
