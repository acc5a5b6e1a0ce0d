/*
 * Packs log files into zip archives for upload and removes the sources once an archive is written.
 * A shared instance from getInstance needs its upload directory from init before zipCommonFiles or
 * zipContextFiles build archive paths from it. Both entry points first call fileFilter, which
 * selects directory entries and deletes ones older than the configured expiry. They then call
 * zipFromFilePath, which writes the zip, adds directories recursively through compress and deletes
 * the sources on success. Outcomes are reported with SUCCESS, FAIL and UNKNOWN.
 */
package com.netease.rum.zip;

import android.text.TextUtils;

import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * @brief 文件压缩
 *
 */
public class ZipProxy {
    /**
     * Created lazily by getInstance and reused by every later call.
     */
    private static ZipProxy sRumZipProxy = null;

    /**
     * Receives generated zips and, for zipCommonFiles, also holds the files to pack; null until
     * init gets a non-empty path.
     */
    private String mUploadFilePath = null;

    public static final int UNKNOWN = -2;

    public static final int INIT = 1;

    public static final int FAIL = -1;

    public static final int SUCCESS = 0;

    private static final String CAP_FILE = ".lag";

    private static final String TXT_FILE = ".txt";

    private ZipProxy() {

    }

    public static ZipProxy getInstance() {
        if (sRumZipProxy == null) {
            sRumZipProxy = new ZipProxy();
        }

        return sRumZipProxy;
    }

    /**
     * @brief 初始化文件压缩模块，初始化文件夹
     */
    public void init(String uploadFileDirPath) {
        LogUtil.i("RUM", "RumZipProxy [init] start");

        LogUtil.i("RUM", "RumZipProxy [init] mUploadFilePath=" + uploadFileDirPath);

        // An empty path is ignored and any previously set directory is kept.
        if (TextUtils.isEmpty(uploadFileDirPath)) {
            return;
        }

        mUploadFilePath = uploadFileDirPath;
    }

    /**
     * @brief 压缩上传公共文件
     * @return String zipFileName
     */
    public String zipCommonFiles() {
        LogUtil.i("RUM", "RumZipProxy [zipCommonFiles] start");

        // The archive goes into the same directory being scanned; its .zip suffix keeps it out of
        // later scans, which only take .txt names.
        String zipName = Util.createRandom(6) + "_common_android.zip";

        // 在mUploadFilePath路径下过滤出包含"common"的文件，压缩到mUploadFilePath + File.separator + zipName
        zipFilesFromFilter(mUploadFilePath, "common", mUploadFilePath
                + File.separator + zipName, TXT_FILE);

        // The name is returned whatever the result, so when no .txt file containing "common"
        // exists, no file with this name is created.
        return zipName;
    }

    /**
     * @brief 压缩上下文文件
     * @return String zipFileName
     */
    public String zipContextFiles(String filePath) {
        LogUtil.i("RUM", "RumZipProxy [zipCommonFiles] start");

        String zipName = Util.createRandom(6) + "_context_android.zip";

        // 压缩filePath下所有文件到mUploadFilePath + File.separator + zipName
        zipFromDir(filePath, mUploadFilePath + File.separator + zipName);

        // Every entry of filePath, directories included, is packed and filePath itself is deleted
        // on success; the name is returned even when nothing was zipped.
        return zipName;
    }

    /**  
     * @brief 过滤出符合要求的文件，并返回文件列表
     * @param dirPath 查找文件的文件夹路径名
     * @param fileNameContainTag 如果不为空，返回的文件名字要包含该参数，如果为空，不做判断
     * @param fileStyle 指定文件类型
     * @return 返回文件列表 
     */
    private ArrayList<String> fileFilter(String dirPath, final boolean isZipAllDirFiles,
            final String fileNameContainTag, final String fileStyle) {
        LogUtil.i("RUM", "ZipBase [fileFilter] dirPath=" + dirPath
                + ", fileNameContainTag=" + fileNameContainTag);

        final ArrayList<String> fileList = new ArrayList<String>();

        if (TextUtils.isEmpty(dirPath)) {
            LogUtil.i("RUM", "ZipBase [fileFilter] param error");
            return fileList;
        }

        final File dirFile = new File(dirPath);

        // list serves only to visit every entry, with accept adding qualifying paths to fileList.
        // If dirPath is not a readable directory, list returns null without calling accept and the
        // result stays empty.
        dirFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                LogUtil.i("RUM", "ZipBase [fileFilter] fileName = " + name);

                try {
                    boolean isAdd = false;

                    File file = new File(dir.getAbsolutePath() + File.separator + name);
                    LogUtil.i("RUM",
                            "ZipBase [fileFilter] file = " + file.getAbsolutePath()
                                    + ", fileStyle=" + fileStyle + ", fileNameContainTag="
                                    + fileNameContainTag);

                    // In all-files mode every entry, subdirectories included, is taken, and the
                    // tag and style may be null.
                    if (isZipAllDirFiles) {
                        LogUtil.i("RUM", "ZipBase [fileFilter] 需要压缩");
                        isAdd = true;
                    } else {
                        // Otherwise a name must both end with fileStyle and contain the tag, e.g.
                        // x_common_1.txt for tag common and style .txt.
                        if (name.endsWith(fileStyle) && name.contains(fileNameContainTag)) {
                            LogUtil.i("RUM", "ZipBase [fileFilter] 需要压缩");
                            isAdd = true;
                        } else {
                            LogUtil.i("RUM", "ZipBase [fileFilter] 不需要压缩");
                            isAdd = false;
                        }
                    }

                    if (isAdd) {
                        long timeOfFileMade = file.lastModified();
                        long timeNow = System.currentTimeMillis();
                        // Truncating division gives whole days: a file modified 50 hours ago gives
                        // 180,000,000 ms / 1000 / 60 / 60 = 50 hours, / 24 = 2 days.
                        long fileAgeDays = (timeNow - timeOfFileMade) / 1000 / 60 / 60 / 24;

                        LogUtil.i("RUM", "ZipBase [fileFilter] lastModified = "
                                + timeOfFileMade + ", currentTimeMillis=" + timeNow + ", day="
                                + fileAgeDays);

                        // Entries older than the configured expiry are deleted instead of zipped;
                        // an age equal to the expiry still qualifies.
                        if (fileAgeDays > ConfigProxy.sConfigData.getExpire()) {
                            LogUtil.i("RUM",
                                    "ZipBase [fileFilter] file too old, file delete");
                            file.delete();
                            return false;
                        }

                        // 该文件符合要求，返回true
                        fileList.add(file.getAbsolutePath());
                        return true;
                    }
                } catch (Exception e) {
                    // A failure on one entry only excludes that entry; the scan continues.
                    LogUtil.i("RUM", "ZipBase [fileFilter] Exception ="
                            + e.toString());
                    e.printStackTrace();
                    return false;
                }

                return false;
            }
        });

        LogUtil.i("RUM", "ZipBase [filter] 需要压缩 , fileList=" + fileList.toString());
        return fileList;
    }

    /**
     * @brief 操作抓到的现场数据，选择特定文件名的文件，进行压缩
     * @param fileDirPath 查找文件的文件夹路径名
     * @param fileNameContainTag 返回的文件名字要包含该参数，不能为空
     * @param zipDirPath  zip文件压缩文件路径
     * @param fileStyle 指定文件类型
     * @return 0 success
     */
    public int zipFilesFromFilter(String fileDirPath, String fileNameContainTag, String zipDirPath,
            String fileStyle) {
        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] start");

        // The tag must be non-empty because it is matched with contains; fileStyle is not checked
        // here.
        if (TextUtils.isEmpty(fileDirPath) || TextUtils.isEmpty(fileNameContainTag)
                || TextUtils.isEmpty(zipDirPath)) {
            LogUtil.w("RUM", "ZipBase [zipFilesFromFilter] param error");
            return UNKNOWN;
        }

        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] dirPath=" + fileDirPath
                + ", fileNameContainTag=" + fileNameContainTag + ", zipName=" + zipDirPath
                + ", fileStyle=" + fileStyle);

        int result = UNKNOWN;

        // 过滤现场文件，得到需要压缩的文件列表
        ArrayList<String> fileList = fileFilter(fileDirPath, false, fileNameContainTag, fileStyle);
        // With nothing selected no archive is written and UNKNOWN is returned.
        if (fileList != null && fileList.size() > 0) {
            LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] fileList="
                    + fileList.toString());
            result = zipFromFilePath(fileList, zipDirPath);
            LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] result11=" + result);
        }

        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] result=" + result
                + ", zipName=" + zipDirPath);

        return result;
    }

    /**
     * @brief 操作抓到的现场数据，进行压缩
     * 
     * @param dirPath 压缩入的文件路径
     * @param zipDirPath zip文件压缩文件路径
     * @return SUCCESS:0, FAIL:-1
     */
    private int zipFromFilePath(ArrayList<String> dirPath, String zipDirPath) {
        LogUtil.i("RUM", "ZipBase [zipFromFilePath] start");

        if (dirPath == null || dirPath.size() < 0 || TextUtils.isEmpty(zipDirPath)) {
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] param error");
            return UNKNOWN;
        }

        // 记录操作是否出现错误
        int result = SUCCESS;
        ZipOutputStream out = null;
        BufferedInputStream input = null;

        try {
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipDirPath=" + zipDirPath);
            File zipFile = new File(zipDirPath);

            // 判断需压缩的压缩包是否存在父目录，不存在，则创建父目录
            if (!zipFile.getParentFile().exists()) {
                LogUtil.i("RUM", "ZipBase [zipFromFilePath] 创建父目录=" + zipDirPath);
                zipFile.getParentFile().mkdirs();
            }

            // 判断需压缩的压缩包是否存在文件，不存在，则创建该文件
            if (!zipFile.exists()) {
                LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipDirPath=" + zipDirPath);
                zipFile.createNewFile();
            }

            // 生成zip压缩包输出流
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            // The FileOutputStream truncated any existing archive of this name, so the zip holds
            // only entries written below.
            byte[] buffer = new byte[1024];
            int read = 0;

            for (int i = 0; i < dirPath.size(); i++) {
                // Each file becomes a top-level entry named by the text after the last separator,
                // e.g. /a/b/log_common.txt becomes log_common.txt. putNextEntry closes the
                // previous entry, and a repeated name makes it throw ZipException, failing the
                // whole archive.
                File temp = new File(dirPath.get(i));

                // Paths removed since filtering are skipped with a log line and do not fail the
                // archive.
                if (temp.exists()) {
                    if (temp.isFile()) {
                        LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:"
                                + temp.getAbsolutePath() + "  size:" + temp.length()
                                + ", file contents=" + Util.file2Str(temp.getParentFile().getAbsolutePath(), temp.getName()));
                    } else {
                        LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:"
                                + temp.getAbsolutePath() + " is a directory");
                        // Directories are packed recursively under their own base name with their
                        // inner structure kept; continue skips the single-file copy below.
                        compress(temp, out,
                                dirPath.get(i).substring(dirPath.get(i).lastIndexOf(File.separator) + 1), true);

                        continue;
                    }

                    // 读取每个文件
                    input = new BufferedInputStream(new FileInputStream(new File(dirPath.get(i))),
                            1024);
                    // 给每个文件在zipFile定义一个Entry
                    out.putNextEntry(new ZipEntry(dirPath.get(i).substring(
                            dirPath.get(i).lastIndexOf(File.separator) + 1)));

                    // 读取文件内容并写入
                    while ((read = input.read(buffer, 0, 1024)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // Closing inside the loop keeps one input open at a time; the finally block
                    // closes the last one if a copy is interrupted.
                    input.close();
                } else {
                    LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:"
                            + dirPath.get(i) + " is not exist");
                }
            }
        } catch (Exception e) {
            // Any error marks the whole run FAIL; the partly written zip stays on disk and no
            // source is deleted.
            result = FAIL;
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] Exception=" + e);
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (out != null) {
                    // Closing the ZipOutputStream writes the zip's central directory, so the
                    // archive is incomplete until this runs.
                    out.close();
                }
            } catch (IOException e) {
                LogUtil.w("RUM", "ZipBase [zipFromFilePath] IOException=" + e);
                e.printStackTrace();
            }
        }

        // Sources are removed only after a fully successful write, so a failed run can be retried
        // with the same files.
        if (result == SUCCESS) {
            for (int i = 0; i < dirPath.size(); i++) {
                File file = new File(dirPath.get(i));

                // 删除已压缩的文件
                if (file.exists()) {
                    LogUtil.i("RUM", "ZipBase [zipFromFilePath] file ="
                            + file.getAbsolutePath() + ", 压缩成功，删除该文件");
                    // A packed directory is removed with its contents.
                    NtBetaUtil.deleteDir(file.getAbsolutePath());
                }
            }
        }

        LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipName =" + zipDirPath
                + ", result = " + result);

        return result;
    }

    /**
     * @brief 操作抓到的现场数据，期望压缩抓到的所有文件
     * 
     * @param fileDirPath 压缩除zip压缩包外的文件路径
     * @param zipDirPath zip文件压缩文件路径
     * @return 0 success
     */
    public int zipFromDir(String fileDirPath, String zipDirPath) {
        LogUtil.i("RUM", "ZipBase [zipFromDir] start");

        if (TextUtils.isEmpty(fileDirPath) || TextUtils.isEmpty(zipDirPath)) {
            LogUtil.w("RUM", "ZipBase [zipFromDir] param error");
            return UNKNOWN;
        }

        LogUtil.i("RUM", "ZipBase [zipFromDir] dirPath=" + fileDirPath + ", zipName="
                + zipDirPath);

        int result = UNKNOWN;

        // 过滤现场文件，得到需要压缩的文件列表
        ArrayList<String> fileList = fileFilter(fileDirPath, true, null, null);
        if (fileList != null && fileList.size() > 0) {
            LogUtil.i("RUM", "ZipBase [zipFromDir] fileList=" + fileList.toString());
            result = zipFromFilePath(fileList, zipDirPath);
            LogUtil.i("RUM", "ZipBase [zipFromDir] result11=" + result);
        }

        if (result == SUCCESS) {
            File file = new File(fileDirPath);

            // 删除文件夹
            if (file.exists()) {
                LogUtil.i("RUM", "ZipBase [zipFromDir] 文件夹内文件压缩成功，删除文件夹="
                        + file.delete());
            }
        }

        LogUtil.i("RUM", "ZipBase [zipFromDir] result=" + result + ", zipName="
                + zipDirPath);

        return result;
    }

    /**
     * Recursively writes sourceFile under entry name zipJavaPath. With KeepDirStructure, a
     * directory ctx holding a.txt and sub/b.log gives entries ctx/a.txt and ctx/sub/b.log; without
     * it both land at the root as a.txt and b.log.
     */
    private static void compress(File sourceFile, ZipOutputStream zos, String zipJavaPath,
            boolean KeepDirStructure) throws Exception {
        LogUtil.i("RUM", "ZipBase [compress] start");
        byte[] buf = new byte[2048];

        if (sourceFile.isFile()) {
            // 压缩单个文件
            zos.putNextEntry(new ZipEntry(zipJavaPath));

            // copy文件到zip输出流中
            int len;
            FileInputStream in = new FileInputStream(sourceFile);
            while ((len = in.read(buf)) != -1) {
                zos.write(buf, 0, len);
            }
            // Finishing this entry before returning lets the next recursive call start its own.
            zos.closeEntry();
            in.close();
        } else {
            /* 压缩目录 */
            File[] listFiles = sourceFile.listFiles();
            // An unreadable directory gives null and is treated as empty; with KeepDirStructure it
            // is kept as an entry whose name ends in the separator, which zip readers show as a
            // folder.
            if (listFiles == null || listFiles.length == 0) {
                // 需要保留原来的文件结构时,需要对空文件夹进行处理
                if (KeepDirStructure) {
                    // 空文件夹的处理
                    zos.putNextEntry(new ZipEntry(zipJavaPath + File.separator));
                    // 没有文件，不需要文件的copy
                    zos.closeEntry();
                }
            } else {
                // Each child goes through the same method, so nesting of any depth is walked
                // depth-first.
                for (File file : listFiles) {
                    // 判断是否需要保留原来的文件结构
                    if (KeepDirStructure) {
                        // 注意：file.getName()前面需要带上父文件夹的名字加一斜杠,
                        // 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下了
                        compress(file, zos, zipJavaPath + File.separator + file.getName(),
                                KeepDirStructure);
                    } else {
                        // Flattened mode uses only the child's own name, so same-named files in
                        // different subfolders make putNextEntry throw ZipException.
                        compress(file, zos, file.getName(), KeepDirStructure);
                    }
                }
            }
        }
    }

}
