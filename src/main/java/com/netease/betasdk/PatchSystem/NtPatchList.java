/*
 * Fetches one version list over HTTP, parses each 'name,md5,size' line into an NtPatchItem and
 * compares it with the same-named file saved under localListDirPath to find entries whose md5
 * changed. When isIndexList is true, each changed entry names another list, which checkSubItems
 * checks as a child NtPatchList on its own thread. Once all children answer, their pending files
 * are merged into _totalNewItems and _totalNewItemDict. As downloads finish, finishUpdateItem lets
 * the owning child mark and periodically save its progress. When a child is complete, its md5 is
 * checked against the parent entry before the parent file is saved. Results reach callers through
 * NtPatchListListener.
 */
package com.netease.betasdk.PatchSystem;

import android.util.Log;

import com.netease.betasdk.NtBetaSdk;
import com.netease.betasdk.dctool.DcToolForPatchSystem;
import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.betasdk.utils.NtStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class NtPatchList {
	public String						serverMd5;						//服务器端下载下来的version,md5
	public String						md5;							//根据列表计算的md5
	
	public String						url;							//version下载地址
	public String						localListDirPath;				//主本地version路径目录
	public String						fileName;
	public String						localFilePath;					//本地version路径
	public ArrayList<NtPatchItem>		_items;							//版本文件项目
	public long							totalSize;						//总体大小
	public boolean						isIndexList = false;			//是否是合集，即是否是目录页
	public int							httpCode;						//http 报错码
	public String						errorMessage;					//错误信息
	public int							errorCode;						//底层的错误码
	/**
	 * Reaches zero when every child has answered successfully; set to -1 after the first failure.
	 */
	private int							_checkingPatchListCount;		//正在检查下载的PatchList数量
	public ArrayList<NtPatchItem>		_updateItems;					//要更新的PatchItem
	public long							totalUpdateSize;				//要更新的文件总大小
	public ArrayList<NtPatchList>		_subItemList;					//子节点
	public ArrayList<NtPatchItem>		_totalNewItems;					//所有被更新的文件，供下载器下载使用
	public HashMap<String, NtPatchItem>	_totalNewItemDict;				//方便快速查询的字典
	/**
	 * Reset to zero by every save, so onFinishUpdateItem counts completions since the last write.
	 */
	public int							_finishDownloadCount;			//已经完成的下载数量，方便定时保存version文件
	public float						listDownloadSpeed = 0;			//下载速度
	public int							listDownloadTime = 0;			//下载时间
	
	public NtPatchList(String url, String localListDirPath, String name) {
		this.url = url;
		this.localListDirPath = localListDirPath;
		this.fileName = name;
		// Joined with '/', so localListDirPath '/data/p' and name 'Base' give '/data/p/Base'.
		this.localFilePath = localListDirPath + "/" + this.fileName;
		this._items = new ArrayList<NtPatchItem>();
		this._totalNewItems = new ArrayList<NtPatchItem>();
		this._totalNewItemDict = new HashMap<String, NtPatchItem>();
		this._updateItems = new ArrayList<NtPatchItem>();
		this._subItemList = new ArrayList<NtPatchList>();
	}
	
	/**
	 * 生成本地version 的md5值
	 * @return	本地version 的md5值
	 */
	public String countMainMd5() {
		// Joins each item's getLocalMd5 value in list order with no separator and hashes the
		// result; a pending item without a local entry adds an empty string. When nothing is
		// pending, this matches the md5 that saveLocalPatchList returns.
		ArrayList<String> list = new ArrayList<String>(_items.size());
		for(NtPatchItem item : _items) {
			list.add(item.getLocalMd5());
		}
		String s = NtStringUtil.join(list, "");
		return NtBetaUtil.md5(s);
	}
	
	
	/**
	 * 检查下载服务器是否有更新的version配置文件
	 * @param handler	检查完成后的接口
	 */
	public void checkUpdate(final NtPatchListListener handler) {
		// Reset on the calling thread before the worker starts, so a new check begins with an
		// empty download list.
		this._finishDownloadCount = 0;
		this._totalNewItems.clear();
		final NtPatchList patchListObj = this;
		new Thread() {
			public void run() {
				errorMessage = null;
				URL httpUrl = null;
				HttpURLConnection urlConn = null;
				InputStream in = null;
				
				try {
					httpUrl = new URL(url);
					urlConn = (HttpURLConnection)httpUrl.openConnection();
					urlConn.setRequestMethod("GET");
					urlConn.setUseCaches(false);
					// Connecting and reading each give up after 5 seconds, which surfaces as an
					// IOException.
					urlConn.setConnectTimeout(5000);
					urlConn.setReadTimeout(5000);
					
					httpCode = urlConn.getResponseCode();
					if (NtBetaSdk.ENABLE_LOG) Log.i("PatchList", "checkUpdate-2:"+ httpCode);
					// Both 200 and 206 count as success.
					if(httpCode == HttpURLConnection.HTTP_OK ||  httpCode == HttpURLConnection.HTTP_PARTIAL)
					{
						in = urlConn.getInputStream();
						String content = NtStringUtil.convertStreamToString(in);
						compPatchList(content);
						in.close();
						urlConn.disconnect();
						
						// An index list defers its answer to checkSubItems; a plain list answers
						// now, with NeedUpdate if any item is pending.
						if(isIndexList)
						{				
							if (NtBetaSdk.ENABLE_LOG) {
								Log.i("PatchList", "checkUpdate-4");
							}
							
							checkSubItems(handler); 
						}
						else {
							if (NtBetaSdk.ENABLE_LOG) {
								Log.i("PatchList", "checkUpdate-5");
							}
							
							handler.onCheckPatchList(patchListObj, haveUpdate() ? NtPatchSystemDefine.NtPatchState.NtPatchNeedUpdate:NtPatchSystemDefine.NtPatchState.NtPatchNoChange);
						}
					}
					else {
						if (NtBetaSdk.ENABLE_LOG) Log.e("NtDownloader", "下载错误");
						// Setting errorMessage is what makes the failure callback run after the
						// cleanup below.
						errorMessage = "download file error, url=" + httpUrl + ", reponse code=" + httpCode;
						checkFailed(NtPatchSystemDefine.NtPatchState.NtPatchCheckFailed, handler);
					}
				} catch (MalformedURLException e) {
					errorMessage = e.getMessage();
				} catch (ProtocolException e) {
					errorMessage = e.getMessage();
				} catch (IOException e) {
					errorMessage = e.getMessage();
				} finally {
					try {
						if(in != null)in.close();
						if(urlConn != null) urlConn.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(errorMessage != null)
				{
					handler.onCheckPatchList(patchListObj, NtPatchSystemDefine.NtPatchState.NtPatchCheckFailed);
				}
				// Reached after both the success and the failure paths.
				DcToolForPatchSystem.PatchListDownloadFinish(patchListObj);
			}
		}.start();
	}
	
	/**
	 * 检查子条目更新
	 * @param handler	检查完成后的接口
	 */
	public void checkSubItems(final NtPatchListListener handler)
	{
		this._subItemList.clear();
		// There is one outstanding answer per changed entry; with none, NoChange is reported at
		// once on the calling thread.
		this._checkingPatchListCount = this._updateItems.size();
		if(this._checkingPatchListCount == 0)
		{
			handler.onCheckPatchList(this, NtPatchSystemDefine.NtPatchState.NtPatchNoChange);
			return;
		}
		
		for(NtPatchItem item : this._updateItems) {
			String newurl = this.url.substring(0, this.url.lastIndexOf('/') + 1) + item.fileName;
			// Each child keeps its own local file in the same directory, named after the entry.
			NtPatchList newList = new NtPatchList(newurl, this.localListDirPath, item.fileName);		
			this._subItemList.add(newList);
			
			newList.checkUpdate(new NtPatchListListener() {
				@Override
				public void onCheckPatchList(NtPatchList list, NtPatchSystemDefine.NtPatchState state) {
					// Sub-lists answer on their own threads; the first failure is the only result,
					// and the count below zero keeps later answers from reporting again.
					synchronized (NtPatchList.this) {
						_checkingPatchListCount --;
						if(state == NtPatchSystemDefine.NtPatchState.NtPatchCheckFailed)
						{
							if(_checkingPatchListCount >= 0)
								handler.onCheckPatchList(NtPatchList.this, state);
							_checkingPatchListCount = -1;
							return ;
						}
						else
						{
							// Only the last successful answer merges, and it does so while holding
							// this list's lock.
							if(_checkingPatchListCount == 0)
								onCheckAllPatchList(handler);
						}
					}
				}
			});
		}
	}
	
	/**
	 * 所有子条目检查完成后的回调接口
	 * @param handler	检查完成后的接口
	 */
	public void onCheckAllPatchList(NtPatchListListener handler)
	{
		// Children with pending bytes add their pending items to the download set. A child with
		// nothing pending is hashed with countMainMd5. When that hash equals this list's entry
		// md5, the entry is marked done and dropped from _updateItems. In that case the list is
		// saved whether or not the md5s match.
		totalUpdateSize = 0;
		_totalNewItems.clear();
		_totalNewItemDict.clear();
		boolean needSave = false;
		for(NtPatchList list : _subItemList) {
			if(list.totalUpdateSize > 0)
			{
				this.totalUpdateSize += list.totalUpdateSize;
				// These items keep patchList pointing at their child, which finishUpdateItem later
				// relies on.
				this._totalNewItems.addAll(list._updateItems);
			}
			else
			{
				String newmd5 = list.countMainMd5();
				NtPatchItem item = this.getItemByName(list.fileName);
				if(item.md5.equalsIgnoreCase(newmd5))
				{
					item.needUpdate = false;
					_updateItems.remove(item);
				}
				needSave = true;
			}
		}
		
		for(NtPatchItem item : this._totalNewItems)
		{
			// Keyed by file name: if two children list the same name, the later one in
			// _subItemList wins.
			this._totalNewItemDict.put(item.fileName, item);
		}
		
		if(needSave)
		{
			saveLocalPatchList();
		}
		
		handler.onCheckPatchList(this, this.totalUpdateSize > 0 ? NtPatchSystemDefine.NtPatchState.NtPatchNeedUpdate:NtPatchSystemDefine.NtPatchState.NtPatchNoChange);
	}
	
	@Override
	public String toString() {
		return this.fileName;
	}
	
	/**
	 * 比较服务器端和本地的版本文件，以确定具体下载的文件
	 * @param srcContent	服务器端version文件的内容
	 */
	public void compPatchList(String srcContent) {
		_items.clear();
		_updateItems.clear();
		// Stripping carriage returns lets CRLF files split on newline alone.
		srcContent = srcContent.replaceAll("\r", "");
		String args[] = srcContent.split("\n");
		HashMap<String, NtPatchItem> tmpMap = loadLocalPatchList();
		
		for(String line : args) {
			NtPatchItem item = NtPatchItem.create(line);
			if(item == null)continue;
			
			item.localItem = tmpMap.get(item.fileName);
			// An item is pending unless a saved entry exists with an md5 equal ignoring case:
			// local 'ABC' against server 'abc' needs nothing, while a missing local file marks
			// every item pending.
			item.needUpdate = !(item.localItem != null && item.localItem.md5 != null && item.localItem.md5.equalsIgnoreCase(item.md5));
			
			item.patchList = this;
			
			this._items.add(item);
			
			if(item.needUpdate)
			{
				this._updateItems.add(item);
				totalUpdateSize += item.size;
				
				//非目录页的条目直接供下载器使用
				if(!isIndexList)
				{
					this._totalNewItems.add(item);
				}
			}
		}
	}
	
	/**
	 * 载入并比较本地的version文件
	 * @return	本地的version文件内容
	 */
	public HashMap<String, NtPatchItem> loadLocalPatchList() {
		HashMap<String, NtPatchItem> tmpMap = new HashMap<String, NtPatchItem>();
		String vertionMainContent = NtStringUtil.StringFromFile(this.localFilePath);
		
		// A missing or empty local file yields an empty map.
		if(vertionMainContent == null || vertionMainContent.length() == 0)
			return tmpMap;
		
		vertionMainContent = vertionMainContent.replaceAll("\r", "");
		String args[] = vertionMainContent.split("\n");
		
		for(String line : args) {
			NtPatchItem item = NtPatchItem.create(line);
			if(item == null)continue;
			// If a name repeats, the later line replaces the earlier one.
			tmpMap.put(item.fileName, item);
		}
		return tmpMap;
	}
	
	//返回要更新的文件的大小
	public long getUpdateSize() {
		return this.totalUpdateSize;
	}
	
	/**
	 * 返回最新的version文件列表
	 * @return	最新的version文件列表
	 */
	public ArrayList<NtPatchItem> getNewItems() {
		return isIndexList ? this._totalNewItems : this._updateItems;
	}
	
	/**
	 * 检查是否version文件有更新
	 * @return	为真说明version文件有更新；否则没有更新
	 */
	public boolean haveUpdate() {
		// An index list ignores its own _updateItems and asks each child recursively.
		if(isIndexList)
		{
			for(NtPatchList list : _subItemList) {
				if(list.haveUpdate())
					return true;
			}
			return false;
		}
		
		return _updateItems.size() > 0;
	}
	
	/**
	 * 格式化后的version版本和md5，如Base,baefcd,222
	 * @return	格式化后的version版本和md5
	 */
	String getMainVerionLine() {
		return this.fileName + "," + this.md5 + "," + this.totalSize; 
	}
	
	/**
	 * 下载完成后，保存version文件到本地，并计算本地的md5值
	 * @param fileName	下载完成的文件名
	 */
	public void finishUpdateItem(String fileName)
	{
		// Called on the list holding the merged dictionary; names not in it are ignored. The
		// owning child records the item and returns an md5 only when it saved with nothing left
		// pending.
		NtPatchItem item = _totalNewItemDict.get(fileName);
		if(item != null)
		{
			String md5 = item.patchList.onFinishUpdateItem(item);
			this._finishDownloadCount ++;
			
			if(!item.patchList.haveUpdate())
			{
				if (NtBetaSdk.ENABLE_LOG) {
					Log.i("NtPatchSystem", "下载完成，分类：" + item.patchList.fileName + ", md5:" + md5);
				}
				
				if(md5 != null)
				{
					NtPatchItem parentItem = getItemByName(item.patchList.fileName);
					if(parentItem != null)
					{
						// A match means the whole child is current, so the parent entry is cleared
						// and the parent file rewritten; a mismatch leaves the entry pending and
						// the file unchanged.
						if(parentItem.md5.equalsIgnoreCase(md5))
						{
							if (NtBetaSdk.ENABLE_LOG) {
								Log.i("NtPatchSystem", "下载完成，分类：" + item.patchList.fileName +"保存主list");
							}
							
							parentItem.needUpdate = false;
							_updateItems.remove(parentItem);
							saveLocalPatchList();
							
						}
						else
						{
							if (NtBetaSdk.ENABLE_LOG) {
								Log.i("NtPatchSystem", "下载完成，分类：" + item.patchList.fileName + "，md5不一致");
							}
						}
					}
					else
					{
						if (NtBetaSdk.ENABLE_LOG) {
							Log.i("NtPatchSystem", "下载完成，分类：" + item.patchList.fileName + "，找不到该分类");
						}
					}
				}
			}
		}
	}
	
	/**
	 * 根据文件名获取具体的文件条目
	 * @param name	文件名
	 * @return	具体的文件条目
	 */
	private NtPatchItem getItemByName(String name)
	{
		for(NtPatchItem item:_items)
		{
			if(item.fileName.equals(name)) return item;
		}
		return null;
	}
	
	/**
	 * 更新当前列表的version文件
	 * @param item	需要更新的version文件
	 * @return	version文件的md5值
	 */
	public String onFinishUpdateItem(NtPatchItem item)
	{
		item.needUpdate = false;
		_updateItems.remove(item);
		
		this._finishDownloadCount ++;
		// Saves after more than ten completions or after the last one: the eleventh finish writes
		// the file, and saveLocalPatchList resets the count.
		if(this._finishDownloadCount > 10 || this._updateItems.size() == 0) //超过10个或全部完成时保存
			return saveLocalPatchList();
			
		return null;
	}
	
	/**
	 * 保存version文件到本地
	 * @return	version文件的md5值
	 */
	private String saveLocalPatchList()
	{
		this._finishDownloadCount = 0;
		ArrayList<String> list = new ArrayList<String>();
		// The md5 is only built when nothing is pending, from every item's server md5 in order,
		// which is the same string countMainMd5 would hash.
		boolean countMd5 = !haveUpdate();
		ArrayList<String> md5List = countMd5 ? new ArrayList<String>() : null;
		for(NtPatchItem item : _items) {
			if(countMd5)
			{
				md5List.add(item.md5);
			}
			String line = item.formatLocalVersion(); 
			// Pending items with no saved entry are omitted; pending items with a saved entry keep
			// their old line.
			if(line != null) list.add(line);
		}
		// Nothing is written for an empty list, and a failed write also returns null.
		if(list.size() > 0 && NtStringUtil.writeToFile(NtStringUtil.join(list, "\n"), this.localFilePath))
		{
			if(countMd5)
			{
				return NtBetaUtil.md5(NtStringUtil.join(md5List, ""));
			}
		}
		
		return null;
	}
	
	/**
	 * 强制保存所有子列表的version文件
	 */
	public void forceSaveLocalPatchList()
	{
		if(this._subItemList == null)return; 
		
		// Writes each child's progress even if fewer than ten items have finished since its last
		// save.
		for(NtPatchList list : _subItemList) {
			list.saveLocalPatchList();
		}
	}
	
	private void checkFailed(NtPatchSystemDefine.NtPatchState state, Object msg)
	{
	}
}
