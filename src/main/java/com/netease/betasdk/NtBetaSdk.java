/*
 * Global switches: DEV_MODE picks the patch delegate; ENABLE_LOG gates logging.
 */
package com.netease.betasdk;

public class NtBetaSdk {
	public static boolean	DEV_MODE = false;	//开发环境时置为true，打包客户端时置为false
	public static boolean	ENABLE_LOG = true;	//输出log，方便在开发机上调试
}
