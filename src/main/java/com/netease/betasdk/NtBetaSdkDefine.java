package com.netease.betasdk;

/**
 * Patch check and download states, in the order listed below.
 */
public enum NtBetaSdkDefine {
//	 展示信息到界面
	_NtPatchNone,
//	 Patch没有更新(verson文件已经下载下来了，且和本地相同)
	_NtPatchNoChange,
//	 检查或者下载失败
	_NtPatchCheckFailed,
//	 Patch需要更新(需要弹出提示框给玩家确认是否更新)
	_NtPatchNeedUpdate,
//	 下载完成
	_NtPatchDownloadFinish,
//	 下载失败
	_NtPatchDownloadFailed,
}
