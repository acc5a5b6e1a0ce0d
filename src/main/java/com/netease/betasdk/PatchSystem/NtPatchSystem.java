/*
 * Runs a patch update cycle as a lazily created singleton. setup normalizes the bundled asset path
 * and, when the recorded app version differs from the installed one, wipes local patch folders and
 * recopies the bundled list. setServerUrl supplies the remote list and data roots, then
 * checkUpdate fetches the index list into _mainPatchList and reports to the delegate.
 * downloadPatchs queues every new item with the shared NtDownloader, and the downloader callbacks
 * add up progress, mark items finished, and report either the end of the batch or the first
 * failure. setup, setServerUrl and checkUpdate must run before downloadPatchs, which reads both
 * the source map and _mainPatchList.
 */
package com.netease.betasdk.PatchSystem;

import android.util.Log;

import com.netease.betasdk.NtBetaSdk;
import com.netease.betasdk.dctool.DcToolForPatchSystem;
import com.netease.betasdk.download.NtDownloadSource;
import com.netease.betasdk.download.NtDownloadSourceDelegate;
import com.netease.betasdk.download.NtDownloader;
import com.netease.betasdk.download.NtDownloaderDelegate;
import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.betasdk.utils.NtStringUtil;

import java.util.HashMap;
import java.util.List;

public class NtPatchSystem implements NtDownloadSourceDelegate,
        NtDownloaderDelegate {

    /**
     * Receives check, progress, finish and error callbacks; the checkUpdate callback and
     * didDownloadFinish call it directly, so it must be assigned before checking or downloading.
     */
    public NtPatchSystemDelegate delegate;

    /**
     * 本地patch文件夹路径
     */
    public String localPatchListPath;
    /**
     * 本地patch数据文件夹路径
     */
    public String localPatchDataPath;

    /**
     * 网络patch文件夹路径
     */
    public String netPatchListPath;
    /**
     * 网络patch数据文件夹路径
     */
    public String netPatchDataPath;

    /**
     * app内patch的文件夹路径
     */
    public String appPatchListPath;

    /**
     * 记录本次更新下载的内容
     */
    public HashMap<String, NtDownloadSource> m_downloadSources;

    /**
     * Counts sources reported finished since the last downloadPatchs; compared with
     * totalUpdateCount to detect the end of the batch.
     */
    public int finishedDownloadNum = 0;

    /**
     * 记录本次更新的范围
     */
    private NtPatchList _mainPatchList;

    /**
     * 用于记录主列表的更新状态
     */
    private NtPatchSystemDefine.NtPatchState state;
    /**
     * Size of m_downloadSources after setupDownloadSources; the map is keyed by file name, so a
     * repeated name replaces its earlier entry and is counted once.
     */
    private int totalUpdateCount = 0;
    /**
     * Running sum of the per-callback byte increments from downloadSource; zeroed by resetState
     * and setupDownloadSources.
     */
    private long m_haveDownloadSize = 0;
    private String m_formatedTotalDownloadSize = null;
    /**
     * Set by a failed network check or the first failed source; it suppresses repeated error
     * reports and makes later item finishes report complete as false, and it is cleared when
     * downloading starts or resumes.
     */
    private boolean _hasError;

    private static NtPatchSystem instance;

    public static NtPatchSystem sharedInstance() {
        if (instance == null) {
            instance = new NtPatchSystem();
        }
        return instance;
    }

    /**
     *
     * @param appPatchListPath     app内patch的文件夹路径
     * @param localPatchListPath   本地patch的文件夹路径
     * @param localPatchDataPath   设置本地patch数据文件夹路径
     */
    public void setup(String appPatchListPath, String localPatchListPath,
                      String localPatchDataPath) {

        // Replaces the source map, discarding any sources registered before this call.
        m_downloadSources = new HashMap<String, NtDownloadSource>();
        this.appPatchListPath = appPatchListPath;
        this.localPatchListPath = localPatchListPath;
        this.localPatchDataPath = localPatchDataPath;
        if (appPatchListPath != null) {
            // keep only the part after "assets/", without a trailing slash
            int lastAssetsPathIndex = appPatchListPath.lastIndexOf("assets/");
            // Example: "/x/assets/patch/" and "assets/patch/" become "patch".
            if (lastAssetsPathIndex >= 0) {
                // 7 is the length of "assets/", so only the text after the last occurrence is
                // kept.
                this.appPatchListPath = this.appPatchListPath.substring(
                        lastAssetsPathIndex + 7, this.appPatchListPath.length());
            }
            // Only one trailing slash is removed.
            if (this.appPatchListPath.endsWith("/")) {
                this.appPatchListPath = this.appPatchListPath.substring(0,
                        this.appPatchListPath.length() - 1);
            }
        }

        // Runs after normalization because cleanPatchs copies from the asset-relative
        // appPatchListPath.
        initRes();

        if (NtBetaSdk.ENABLE_LOG) {
            Log.i("NtDownloadSystem",
                    "setup:"
                            + "netPatchListPath="
                            + netPatchListPath
                            + "\n"
                            + "netPatchDataPath="
                            + netPatchDataPath
                            + "\n"
                            + "localPatchListPath"
                            + this.localPatchListPath
                            + "\n"
                            + "localPatchDataPath="
                            + this.localPatchDataPath);
        }

    }

    /**
     * 首次安装或更新时对patch的处理
     */
    private void initRes() {
        // Paths are joined without a separator, so localPatchListPath must end with one.
        String verFilePath = localPatchListPath + "gameVer";
        String localVer = NtStringUtil.StringFromFile(verFilePath);
        String currentVer = NtBetaUtil.getVersionName();
        if (NtBetaSdk.ENABLE_LOG) {
            Log.i("NtPatchSystem", "initRes\ufffd\ufffdlocal ver:" + localVer + ", current ver:" + currentVer);
        }
        // A missing version string or a case-insensitive mismatch triggers a reset; e.g. stored
        // "1.2.0" against installed "1.2.1" wipes and recopies the patches.
        if (localVer == null || localVer.equalsIgnoreCase(currentVer) == false) {
            if (NtBetaSdk.ENABLE_LOG) {
                Log.i("NtPatchSystem", "需要重置新版本资源");
            }
            // clean Patches
            cleanPatchs();
        } else {
            if (NtBetaSdk.ENABLE_LOG) {
                Log.i("NtPatchSystem", "无需重置新版本资源");
            }
            // keep the local Patches
        }
    }

    /**
     * Deletes the local list folder, the ws and packdata folders under the data path, and the
     * downloader temp folder, then recopies the bundled list.
     */
    public void cleanPatchs() {
        String verFilePath = localPatchListPath + "gameVer";
        if (NtBetaSdk.ENABLE_LOG) {
            Log.i("NtPatchSystem", "localVerFilePath：" + verFilePath);
        }

        String curVer = NtBetaUtil.getVersionName();
        // copy default PatchList & remove local package & create folders and
        // write new Ver
        NtBetaUtil.deleteDir(localPatchListPath);
        NtBetaUtil.createDir(localPatchListPath);
        NtBetaUtil.deleteDir(localPatchDataPath + "ws");
        NtBetaUtil.deleteDir(localPatchDataPath + "packdata");
        NtBetaUtil.deleteDir(NtDownloader.SharedInstance().tempPath);

        // 从安装包拷贝assets内容出来
        if (NtBetaUtil.CopyAssets(appPatchListPath, localPatchListPath)) {
            NtStringUtil.writeToFile(curVer, verFilePath);
        }
    }

    /**
     * Must be called before checkUpdate and downloadPatchs: the list URL's file name becomes the
     * local list name and the data URL prefixes every item URL.
     */
    public void setServerUrl(String netPatchListPath, String netPatchDataPath) {
        this.netPatchListPath = netPatchListPath;
        this.netPatchDataPath = netPatchDataPath;
    }

    public void checkUpdate() {
        if (NtBetaSdk.ENABLE_LOG) {
            Log.i("PatchCheckUpdate", "1");
        }
        // Without a network the error is reported with code 0 and a null file name, and the
        // previous list and counters are left as they were.
        if (NtBetaUtil.hasNetwork() == false) {
            if (this.delegate != null) {
                this.delegate.patchListUpdateError(null, 0, "no network");
            }
            return;
        }

        resetState();
        // 检查补丁可下载的列表
        _mainPatchList = null;
        // The remote list's file name is reused as the local file name.
        String fileName = NtStringUtil.getFileName(netPatchListPath);
        if (NtBetaSdk.ENABLE_LOG) {
            Log.i("PatchCheckUpdate", "2:fileName:" + fileName);
        }
        if (NtBetaSdk.ENABLE_LOG) {
            Log.i("PatchCheckUpdate", "3:url:" + netPatchListPath);
        }
        _mainPatchList = new NtPatchList(netPatchListPath, localPatchListPath, fileName);
        this._mainPatchList.isIndexList = true;
        // States map to checkPatchListUpdate(available, size, state index): NeedUpdate gives
        // (true, totalUpdateSize, 3), CheckFailed gives (false, 0, 2), NoChange gives (true, 0,
        // 1); any other state is ignored.
        this._mainPatchList.checkUpdate(new NtPatchListListener() {

            @Override
            public void onCheckPatchList(NtPatchList list, NtPatchSystemDefine.NtPatchState s) {
                if (NtBetaSdk.ENABLE_LOG) {
                    Log.i("PatchCheckUpdate", "4:NtPatchState:" + s);
                }
                switch (s) {
                    case NtPatchNeedUpdate: {
                        if (NtBetaSdk.ENABLE_LOG) {
                            Log.i("PatchCheckUpdate", "4-1:NtPatchNeedUpdate");
                        }
                        NtPatchSystem.this.delegate.checkPatchListUpdate(true,
                                list.totalUpdateSize, s.index);
                        break;
                    }
                    case NtPatchCheckFailed: {
                        if (NtBetaSdk.ENABLE_LOG) {
                            Log.i("PatchCheckUpdate", "4-1:NtPatchCheckFailed");
                        }
                        NtPatchSystem.this.delegate.checkPatchListUpdate(false,
                                0, s.index);
                        break;
                    }
                    case NtPatchNoChange: {
                        if (NtBetaSdk.ENABLE_LOG) {
                            Log.i("PatchCheckUpdate", "4-1:NtPatchNoChange");
                        }
                        NtPatchSystem.this.delegate.checkPatchListUpdate(true, 0,
                                s.index);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Leaves finishedDownloadNum and _hasError untouched; downloadPatchs resets those.
     */
    private void resetState() {
        // 格式化好的总下载大小
        m_formatedTotalDownloadSize = null;
        // 已经下载的大小
        m_haveDownloadSize = 0;
    }

    /**
     * _mainPatchList is null until checkUpdate runs, so calling this or getTotalUpdateSize earlier
     * throws NullPointerException.
     */
    public List<NtPatchItem> getDownloadList() {
        return _mainPatchList.getNewItems();
    }

    public long getTotalUpdateSize() {
        return _mainPatchList.totalUpdateSize;
    }

    /**
     * 已经下载的大小
     */
    public float getDownloadedSize() {
        // Returns the running byte sum from downloadSource, widened to float.
        return m_haveDownloadSize;
    }

    public void downloadPatchs() {
        if (NtBetaSdk.ENABLE_LOG) {
            Log.i("NtPatchSystem", "downloadPatchs");
        }
        if (checkNetwork() == false) {
            return;
        }

        // Counters are reset and sources registered before the downloader delegate is set and
        // tasks start, so callbacks see a consistent total.
        finishedDownloadNum = 0;
        this.setupDownloadSources();
        this._hasError = false;
        NtDownloader.SharedInstance().delegate = this;
        NtDownloader.SharedInstance().startAllTask();
    }

    /**
     * Resumes the tasks already queued without registering them again; counters and progress are
     * kept.
     */
    public void continueDownload() {
        if (checkNetwork() == false) {
            return;
        }
        this._hasError = false;
        NtDownloader.SharedInstance().continueDownload();
    }

    public void pauseDownload() {
        NtDownloader.SharedInstance().suspendAllTask();
    }

    /**
     * Registers one download task per new list item; items whose names contain a ".." part are
     * reported as illegal parameters and left out of the count.
     */
    private void setupDownloadSources() {
        NtDownloader downloader = NtDownloader.SharedInstance();
        m_haveDownloadSize = 0;
        for (NtPatchItem item : _mainPatchList.getNewItems()) {
            if (!isDataRelativeFileName(item.fileName)) {
                if (NtBetaSdk.ENABLE_LOG) {
                    Log.e("NtPatchSystem", "illegal patch file name: " + item.fileName);
                }
                if (delegate != null) {
                    delegate.patchListUpdateError(item.fileName,
                            NtPatchSystemDefine._NtErrorCodeIllegalParam,
                            "illegal patch file name");
                }
                continue;
            }
            NtDownloadSource source = downloader.addDownloadTask(
                    getPatchItemUrl(item), getPatchItemLocalPath(item),
                    item.fileName, item.md5, item.size);
            source.delegate = this;
            m_downloadSources.put(item.fileName, source);
        }
        // Counts map entries, so rejected items are excluded and duplicate names collapse.
        this.totalUpdateCount = m_downloadSources.size();
    }

    /**
     * Splits on / or \; e.g. "ws/a.dat" passes, while "ws/../x" and "..\x" fail, and null fails.
     */
    private static boolean isDataRelativeFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        for (String part : fileName.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private String getPatchItemLocalPath(NtPatchItem item) {
        // Example: data path "/data/p/" and item "ws/a.dat" give "/data/p/ws/a.dat".
        return localPatchDataPath + item.fileName;
    }

    private String getPatchItemUrl(NtPatchItem item) {
        // Example: data root "base/", item "ws/a.dat" and md5 "abc" give "base/ws/a.dat_vabc".
        return netPatchDataPath + item.fileName + "_v" + item.md5;
    }

    private boolean checkNetwork() {
        if (NtBetaUtil.hasNetwork() == false) {
            // The flag is set before the error report, so a later finish reports complete as false
            // until downloading resumes.
            _hasError = true;
            if (delegate != null) {
                delegate.patchListUpdateError(null,
                        NtPatchSystemDefine._NtErrorCodeNetNoNetwork,
                        "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onStartDownloadSource(NtDownloadSource aSource) {
        // Forwards the start event to DcToolForPatchSystem.
        DcToolForPatchSystem.StartDownloadPatchItem(this, aSource);
    }

    @Override
    public void downloadSource(NtDownloadSource aSource, long downloadSize,
                               long haveDownLoadSize, long totalDownLoadSize, float speed,
                               float averageSpeed) {
        // downloadSize is an increment; e.g. increments of 100 then 250 report 100 then 350
        // against the list's total size, not the source's own total.
        m_haveDownloadSize += downloadSize;
        if (delegate != null) {
            delegate.patchListDidDownload(m_haveDownloadSize,
                    this.getTotalUpdateSize(), averageSpeed);
        }
    }

    @Override
    public void downloadProcess(NtDownloader aDownloader, long replySize) {
    }

    @Override
    public void didDownloadFinish(NtDownloadSource aSource) {

        // An error detail is logged even for a finished source.
        if (aSource.errorDetail != null) {
            if (NtBetaSdk.ENABLE_LOG) {
                Log.e("NtPatchSystem", "1-下载错误：" + aSource.errorDetail);
            }
        }

        if (aSource.style == NtDownloadSource.NtDownloadSourceStyle.NtDownloadSourceStyleFinished) {
            finishedDownloadNum++;
            // remove item from download list after an item download finished
            if (NtBetaSdk.ENABLE_LOG) {
                Log.i("NtPatchSystem", "完成下载进度："
                        + finishedDownloadNum + "/"
                        + this.totalUpdateCount);
            }
            // The item is marked finished before haveUpdate is queried, so the check already
            // reflects it.
            _mainPatchList.finishUpdateItem(aSource.fileName);
            DcToolForPatchSystem.DownloadPatchItemSuccess(this, aSource);
            delegate.itemDownloadFinish(aSource.fileName, !_hasError,
                    aSource.resultCode, aSource.resultStr);
            if (finishedDownloadNum == this.totalUpdateCount) {
                if (NtBetaSdk.ENABLE_LOG) {
                    Log.e("1", "");
                }
            }
            boolean haveUpdate = this._mainPatchList.haveUpdate();

            // After an earlier failure the list is saved on every completion, so finished items
            // persist.
            if (_hasError) {
                this._mainPatchList.forceSaveLocalPatchList();
            }

            // The batch ends when the list has nothing left or every registered source has
            // finished; e.g. with 3 sources the third finish gives 3 == 3.
            if (!haveUpdate
                    || finishedDownloadNum == this.totalUpdateCount) {
                if (NtBetaSdk.ENABLE_LOG) {
                    Log.e("NtPatchSystem", "下载完成");
                }
                this.delegate.patchListUpdateFinish();
            }
        } else {
            if (NtBetaSdk.ENABLE_LOG) {
                Log.e("NtPatchSystem", "2-下载错误：" + aSource.errorDetail);
            }
            // ignore the repeated error report
            if (!this._hasError) {
                this._hasError = true;
                this._mainPatchList.forceSaveLocalPatchList();

                NtDownloader.SharedInstance().suspendAllTask();
                this.delegate.patchListUpdateError(aSource.fileName,
                        aSource.resultCode, aSource.errorDetail);
            }

            DcToolForPatchSystem.DownloadPatchItemFailed(this, aSource);
        }
    }

    public String formatTotalDownloadSize() {
        // Returns an empty string whatever the download state.
        return "";
    }

    public String formatHaveDownloadSize() {
        return "";
    }
}
