/*
 * RUM's settings; ZipProxy reads the expiry (days) after which a log file is deleted unpacked.
 */
package com.netease.rum.config;

public class ConfigData {

    private int mExpire = 7;

    public int getExpire() {
        return mExpire;
    }
}
