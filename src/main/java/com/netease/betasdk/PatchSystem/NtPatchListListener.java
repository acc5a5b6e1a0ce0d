/*
 * Receives a list's check result, often on a worker thread.
 */
package com.netease.betasdk.PatchSystem;

public interface NtPatchListListener
{
	void onCheckPatchList(NtPatchList list, NtPatchSystemDefine.NtPatchState state);	//检查完成后的接口,回调
}
