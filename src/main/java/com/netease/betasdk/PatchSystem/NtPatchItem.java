/*
 * Parses one 'name,md5,size' line of a version list into an entry and formats it back, writing the
 * saved local entry instead while the file is still pending.
 */
package com.netease.betasdk.PatchSystem;

public class NtPatchItem {
	public String		fileName;								//文件名
	public String		md5;									//文件md5
	public long			size;									//文件大小
	public boolean		needUpdate = false;						//是否需要更新
	public NtPatchItem	localItem = null;						//本地资源
	public NtPatchList	patchList;								//父节点
	
	public static NtPatchItem create(String line) {
		NtPatchItem inst = null;
		// Null and lines starting with '#' yield null; so do lines with fewer than three fields or
		// a name with a '..' segment.
		if(line != null && !line.startsWith("#"))
		{
			String[] args = line.split(",");
			if(args.length < 3)return null;
			if(!isRelativeName(args[0]))return null;
			inst = new NtPatchItem();
			inst.initWithConfig(args);
		}
		return inst;
	}
	
	private static boolean isRelativeName(String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) return false;
		}
		return true;
	}
	
	public boolean initWithConfig(String[] args)
	{
		fileName = args[0];
		md5 = args[1];
		// parseInt throws NumberFormatException on a non-numeric size such as 'abc'.
		size = Integer.parseInt(args[2]);
		return true;
	}
	
	public String getLocalMd5() {
		if (this.needUpdate) {
			if (this.localItem != null) {
				return this.localItem.md5;
			}
			return "";
		}
		return this.md5;
	}
	
	/**
	 * A pending entry writes its local predecessor's line, or null when none exists, so saving
	 * keeps the old version until the download completes.
	 */
	public String formatLocalVersion() {
		if(this.needUpdate)
		{
			if(this.localItem != null)
			{
				return this.localItem.formatLocalVersion();
			}
			else
			{
				return null;
			}
		}
		return this.fileName + "," + this.md5 + "," + this.size;
	}
	
	@Override
	public String toString() {
		return formatLocalVersion();
	}
}
