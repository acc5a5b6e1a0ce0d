/*
 * RUM's entry state: the application context that Util reads, set by the caller.
 */
package com.netease.rum;

import android.content.Context;

public class Rum {

    public static Context sContext = null;
}
