/*
 * Device identifiers shared across RUM, filled by Util.getUniqueData.
 */
package com.netease.rum;

public class GlobalParams {

    public static String imei = "";

    public static String transid = "";

    public static String unisdkDeviceId = "";
}
