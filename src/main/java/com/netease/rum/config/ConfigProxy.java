/*
 * Holds RUM's current settings.
 */
package com.netease.rum.config;

public class ConfigProxy {

    public static ConfigData sConfigData = new ConfigData();
}
