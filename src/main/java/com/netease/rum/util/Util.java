/*
 * Static file, device and configuration helpers for the RUM module. They write strings to files
 * (overwrite or append), read files back as one string or as an integer, copy files or directory
 * trees, and check Wi-Fi. When a file is too large, the copy keeps only a head slice and a tail
 * slice. Two methods touch shared state: getUniqueData fills GlobalParams identifiers through
 * ModulesManager, and readDebugConfig reads a JSON file under the app's external files directory
 * and forwards each recognised key to NativeInterface. copyZipFileToSD and readDebugConfig both
 * read Rum.sContext, so it must be set first. Most methods log and swallow exceptions, and report
 * failure through a false, empty or default return.
 */
package com.netease.rum.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Random;

import org.json.JSONObject;

public class Util {

    private static final String TAG = "Util";

    /**
     * Lazily created holder for getInstance; every other member is static, so the instance carries
     * no state.
     */
    private static Util sUtil = null;

    private Util() {

    }

    /**
     * Creates the single instance on the first call and returns the same object on every later
     * call.
     */
    public static Util getInstance() {
        if (sUtil == null) {
            sUtil = new Util();
        }

        return sUtil;
    }

    /**
     * Overwrites fileName in fileDirPath with the UTF-8 bytes of config, creating the directory
     * first. Returns false for an empty argument or any exception. A directory or file that still
     * cannot be found is only logged, and the method returns true.
     */
    public static boolean str2File(final String config,final  String fileDirPath,final String fileName){
        LogUtil.i("RUM", "CUtil [str2File] start");

        if (TextUtils.isEmpty(config) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDirPath))
        {
            LogUtil.i("RUM", "CUtil [str2File] param error");
            return false;
        }
        LogUtil.i("RUM", "CUtil [str2File] start fileDirPath=" + fileDirPath + ", fileName=" + fileName);

        BufferedOutputStream out = null;

        try {

            byte[] bytes = config.getBytes("UTF-8");
            try {

                File fileDir = new File(fileDirPath);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }

                if (fileDir.exists()){

                    File file = new File(fileDir.getAbsolutePath(),fileName);
                    if (!file.exists()){
                        file.delete();
                        file.createNewFile();
                    }
                    if (file.exists()){
                        // FileOutputStream without append mode truncates, so the file ends up
                        // holding only these bytes.
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        out = new BufferedOutputStream(fileOutputStream);
                        out.write(bytes);
                    }
                    else {
                        LogUtil.i("RUM", "CUtil [str2File] file does not exist");
                    }

                }
                else {
                    LogUtil.i("RUM", "CUtil [str2File] directory does not exist");
                }

            } finally {
                // Closing also flushes the buffered stream; a close failure propagates to the
                // outer catch and turns the result into false.
                if (out != null) {
                    out.close();
                }
            }
        } catch (Exception e) {
            LogUtil.i("RUM", "CUtil [str2File] Exception=" + e);
            return false;
        }
        return true;
    }



    /**
     * 字符串追加写入文件（末尾加换行）
     * %param config 写入的字符串
     * %param path 写入的文件路径
     * %param name 写入的文件名字
     * %param index 写入前是否删除已有文件
     */

    public static boolean str2File(String config, String path, String name, boolean index){
        // Unlike the overload above, this opens the file in append mode, writes in the platform
        // default encoding and adds CRLF after config. When index is true, an existing file is
        // deleted first, so it ends up with just this one line.
        LogUtil.i("RUM", "Util [str2File] start");

        if (TextUtils.isEmpty(config) || TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
            LogUtil.i("RUM", "Util [str2File] param error");
            return false;
        }
        LogUtil.i("RUM", "Util [str2File] start fileDirPath=" + path + ", fileName=" + name + ", isNew=" + index);

        BufferedWriter out = null;

        try {
            File fileDir = new File(path);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            // When mkdirs fails the method returns true without writing, so callers only see false
            // for empty arguments or an exception.
            if (!fileDir.exists()){
                LogUtil.i("RUM", "Util [str2File] directory does not exist");
                return true;
            }

            File file = new File(fileDir.getAbsolutePath(), name);
            if (file.exists() && index) {
                file.delete();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            if (file.exists()) {

                // Append mode: for example, two calls with index false writing "a" then "b" leave
                // "a\r\nb\r\n" in the file.
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                out.write(config + "\r\n");

            } else {

                LogUtil.i("RUM", "Util [str2File] file does not exist");

            }


        } catch (Exception e) {

            LogUtil.i("RUM", "Util [str2File] Exception=" + e);
            return false;

        } finally {

            // Flush and close run in finally, so buffered text reaches the file on every path that
            // opened the writer. An error here is only logged and does not change the returned
            // value.
            try{
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }catch (IOException e2){

                LogUtil.w("RUM", "Util [str2File] config=" + e2.toString());
                e2.printStackTrace();
            }
        }
        return true;
    }


    /**
     *  读取文件名字为name的字符串内容，
     */

    public static String file2Str(String path, String name){

        // Reads path/name as text in the platform default charset and joins lines with their line
        // breaks removed, so "a\nb\n" comes back as "ab". Returns "" for empty arguments or a
        // missing file.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
            LogUtil.i("RUM", "Util [file2Str] param error");
            return "";
        }

        File file = new File(path, name);
        if (!file.exists())
        {
            LogUtil.i("RUM", "Util [file2Str] file is not exists");
            return "";
        }

        InputStream instream = null;
        BufferedReader reader = null;
        StringBuilder build = new StringBuilder();
        try {
            try {
                instream = new FileInputStream(new File(path, name));
                reader = new BufferedReader(new InputStreamReader(instream));
                String line = null;
                while((line=reader.readLine())!=null){

                    build.append(line);
                }

            } catch (Exception e) {

                // A read failure is logged, and the lines gathered so far are still returned.
                e.printStackTrace();
                LogUtil.w("RUM", "Util [file2Str] Exception =" + e.toString());
            }finally {

                if(reader!=null){

                    reader.close();
                }
                if(instream!=null){

                    instream.close();
                }
            }

        } catch (Exception e) {
            // Only a failing close reaches here, and then the result is null rather than the empty
            // string.
            LogUtil.i("RUM", "Util [file2Str] Exception=" + e);
            return null;
        }
        return build.toString();
    }

    /**
     * Returns a uniformly random int in [0, 10^n): n=3 gives 0..999 and n=0 always gives 0. For n
     * of 10 or more the double exceeds int range, and intValue clamps it to Integer.MAX_VALUE. A
     * negative n makes the bound 0, so nextInt throws and 0 is returned.
     */
    public static int createRandom(int n)
    {
        LogUtil.i("RUM", "Util [createRandom] start");

        int res = 0;
        LogUtil.i("RUM", "Util [createRandom] n=" + n);
        try{
            Double m = Math.pow(10,n);
            //随机生成最多n位的数字
            Random rand = new Random();
            res = rand.nextInt(m.intValue());
        }catch (Exception ex){

            LogUtil.i("RUM", "Util [createRandom] Exception=" + ex.toString());
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * 文件读取
     * %param path  文件路径
     * %param defalut 默认值
     */

    public static int readFile(String path,int defalut){

        // Parses only the first line of the file at path as a base-10 int, so a file holding
        // "42\nfoo" yields 42. A missing file, an empty file (null line) or non-numeric text
        // leaves the result at defalut.
        LogUtil.i("RUM", "Util [readFile] start");

        int i = defalut;
        try {

            BufferedReader br = new BufferedReader(new FileReader(path));
            String line = br.readLine();
            br.close();
            i = Integer.parseInt(line,10);

            LogUtil.i("RUM", "Util [readFile] i" + i);

        } catch (Exception ex) {

            LogUtil.w("RUM", "Util [readFile] Exception" + ex.toString());
            ex.printStackTrace();

        }

        return i;
    }


    /**
     * Loads an asset into a String in the platform default charset, sizing the buffer from
     * available() and doing a single read. Returns null when context is null, fileName is empty,
     * or opening or reading throws.
     */
    public static String getAssetFileContent(Context context,String fileName){
        LogUtil.i("RUM", "Util [getAssetFile] start");

        String file = null;
        if (context != null && !TextUtils.isEmpty(fileName)) {
            try {

                InputStream is = context.getAssets().open(fileName);
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                file = new String(buffer);
            } catch (Exception e) {
                LogUtil.w("RUM", "Util [getAssetFile] Exception=" + e.toString());
                e.printStackTrace();
            }
        } else {
            LogUtil.w("RUM", "Util [getAssetFile] params error");
        }

        return file;
    }

    /**
     * Fills GlobalParams.imei, transid and unisdkDeviceId by calling the deviceInfo function of
     * the rum module through ModulesManager once per value.
     */
    public static void getUniqueData(Context context){
        LogUtil.i("RUM", "Util [getUniqueData] start");
        if(context == null){
            LogUtil.w(TAG, "Util [getUniqueData] context error");
            return;
        }

        // ModulesManager is initialised with the context before any extendFunc call.
        ModulesManager.getInst().init(context);
        JSONObject json = new JSONObject();
        try {

            // One JSONObject is reused, and each put replaces methodId, so every request carries
            // exactly one key. If a call throws, the later fields keep their earlier values.
            json.put("methodId", "getImei");
            GlobalParams.imei = ModulesManager.getInst().extendFunc("rum", "deviceInfo", json.toString());

            LogUtil.i("RUM", "Util [getUniqueData] imei=" + GlobalParams.imei);

            json.put("methodId", "getTransId");
            GlobalParams.transid = ModulesManager.getInst().extendFunc("rum", "deviceInfo", json.toString());

            LogUtil.i("RUM", "Util [getUniqueData] transId=" + GlobalParams.transid);


            json.put("methodId", "getUnisdkDeviceId");
            GlobalParams.unisdkDeviceId = ModulesManager.getInst().extendFunc("rum", "deviceInfo", json.toString());

            LogUtil.i("RUM", "Util [getUniqueData] unisdkDeviceId=" + GlobalParams.unisdkDeviceId);

        }catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.w("RUM", "Util [getUniqueData] Exception=" + e.toString());
        }
    }


    /**
     * 拷贝文件
     * %param srcCopy  拷贝源路径
     * %param destCopy 拷贝目标路径
     * %param isDelete 拷贝后是否删除源文件
     */

    public static boolean copy(String srcCopy, String destCopy, boolean isDelete){
        // A limit of 0 makes the full overload use its default cap.
        return copy(srcCopy,destCopy,0,isDelete);
    }

    /**
     * Copies a file, or a directory recursively, from srcCopy to destCopy. Files at or above
     * fileLimitSize bytes are shortened to a head and tail slice; 0 means the default of 6291456.
     * Returns false when the source is missing or is neither a file nor a directory. Exceptions
     * are logged, and the current flag is returned.
     */
    public static boolean copy(String srcCopy, String destCopy,long fileLimitSize, boolean isDelete){
        boolean flag = false;
        int byteread = 0;
        File srcFile = null;

        try {

            srcFile = new File(srcCopy); // 读入原文件
            LogUtil.i("RUM", "Util [copy] src file path = " + srcFile.getAbsolutePath() + ", copyPath=" + destCopy);

            if (!srcFile.exists()) {
                LogUtil.i("RUM", "Util [copy] src file is not exist");
                return false;
            }

            // For a directory, the destination folder is created with mkdir, so its parent must
            // already exist, and each child is copied under the same name. The returned flag is
            // that of the last child only, and an empty directory returns false.
            if (srcFile.isDirectory()) {  // 处理目录   文件夹路径
                File[] files = srcFile.listFiles();
                for (int i = 0; i < files.length; i++){
                    String srcfilePath = srcCopy + File.separator + files[i].getName();
                    String dstfilePath = destCopy + File.separator + files[i].getName();
                    File file = new File(destCopy);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    flag = copy(srcfilePath, dstfilePath,fileLimitSize, isDelete);
                }
            }else if (srcFile.isFile()) { // 如果是文件
                byte[] buffer = new byte[1024];
                // The destination is created up front; the FileOutputStream opened below truncates
                // it anyway.
                File newFile = new File(destCopy);

                if (!newFile.exists()) {
                    LogUtil.i("RUM", "Util [createNewFile] start, " + newFile.exists());
                    newFile.createNewFile();
                    LogUtil.i("RUM", "Util [createNewFile] finish, " + newFile.exists() + ", newFile="+newFile.getAbsolutePath());
                }

                RandomAccessFile raf = null;
                InputStream inputStream2 = null;
                OutputStream out = null;

                try {

                    // The default cap is twice this value, 6291456 bytes, and applies only when
                    // the caller passes 0.
                    long file_limit_size = 3145728;
                    long file_all_size = srcFile.length();
                    if(fileLimitSize == 0){
                        fileLimitSize = file_limit_size*2;
                    }

                    LogUtil.i("RUM", "Util [copy] file_all_size=" + file_all_size + ", file_limit_size=" + fileLimitSize);

                    // Worked example with the default cap and a 10000000-byte source: head =
                    // 6291456/6 = 1048576 bytes and tail = 5242880 bytes. The tail starts at
                    // 10000000-5242880 = 4757120, so the copy is exactly 6291456 bytes and the
                    // middle is dropped.
                    if(file_all_size >= fileLimitSize) {
                        // 文件过大时只拷贝开头 1/6 与结尾部分
                        LogUtil.i("RUM", "Util [copy] need to copy partial file");
                        long start_limit_size = fileLimitSize / 6;
                        long end_limit_size = fileLimitSize - start_limit_size;
                        long tail_position = file_all_size - end_limit_size;
                        LogUtil.i("RUM", "1111 start_limit_size=" + start_limit_size + ", end_limit_size=" + end_limit_size + ", file_limit_size=" + fileLimitSize+", file_all_size="+file_all_size+", tail_position="+tail_position);

                        long total_bytesum = 0;
                        raf = new RandomAccessFile(srcCopy, "r");
                        raf.seek(0); // 文件开始位置

                        //输出文件指向目标路径
                        out = new FileOutputStream(new File(destCopy));


                        // The read happens before the size check, so the head is written in whole
                        // 1024-byte buffers until at least start_limit_size bytes are out. The
                        // extra buffer read when the check fails is discarded, because the seek
                        // below repositions the file.
                        while ((byteread = raf.read(buffer)) > 0 && total_bytesum < start_limit_size) {
                            total_bytesum += byteread;
                            out.write(buffer, 0, byteread);
                        }

                        // Jumps to the tail start and copies through to end of file. When the
                        // source is exactly fileLimitSize bytes, tail_position equals
                        // start_limit_size, so head and tail meet with no gap.
                        raf.seek(tail_position);

                        File newFile2 = new File(destCopy);

                        while ((byteread = raf.read(buffer)) > 0) {
                            out.write(buffer, 0, byteread);
                        }
                        LogUtil.i("RUM", "Util [copy] current file size2 ="+newFile2.length());
                    }else{
                        LogUtil.i("RUM", "Util [copy] need to copy all file");
                        inputStream2 = new FileInputStream(new File(srcCopy));
                        //输出文件指向目标路径
                        out = new FileOutputStream(new File(destCopy));
                        while((byteread = inputStream2.read(buffer)) > 0){
                            out.write(buffer, 0, byteread);
                        }
                    }

                    // Set only when either branch finishes without an exception.
                    flag = true;

                }catch (Exception e){

                    LogUtil.i("RUM", "Util [copy] Exception1 ="+e);

                }finally {

                    // Streams are closed here. A close failure escapes to the outer catch, which
                    // skips the delete and returns flag as already set.
                    if(inputStream2!=null){
                        inputStream2.close();
                    }
                    if(out!=null){
                        out.close();
                    }

                    if(raf!=null){
                        raf.close();
                    }
                }

                // When isDelete is set, the source file is removed only after a successful copy.
                if (flag && srcFile.exists() && isDelete) {
                    srcFile.delete(); // 删除原文件
                }
                LogUtil.i("RUM", "Util [createNewFile] newFile exist = " + newFile.exists()+", size="+newFile.length());
            }else{

                LogUtil.i("RUM", "Util [copy] error fileName");
                return false;
            }

        } catch (Exception e) {

            LogUtil.i("RUM", "Util [copy] , copyPath="+destCopy+", Exception2 ="+e);
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 判断是否连接wifi
     */

    public static boolean isConnectedWifi(Context context) {

        boolean connedted = false;
        try {

            // Returns true only when the active network is connected and of TYPE_WIFI. A null
            // context, a missing service or no active network gives false.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null) {
                    connedted = netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
                    LogUtil.i("RUM", "Utils [isConnectedWifi] connected=" + netInfo.isConnected() + ", type=" + netInfo.getType());
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            LogUtil.w("RUM", "Utils [isConnectedWifi] Exception=" + e.toString());
        }

        return connedted;
    }


    /**
     * 标记文件 copy_zip_debug_log 存在时，拷贝文件到外部存储的 ntUniSDK/base 下，只用于测试
     */
    public static void copyZipFileToSD(File path){

        // Requires Rum.sContext to be set. The copy happens only when the marker file
        // copy_zip_debug_log exists in ntUniSDK/base under the external files directory.
        String baseDirPath = Rum.sContext.getExternalFilesDir(null).getAbsolutePath();
        String dirPath = baseDirPath + File.separator + "ntUniSDK"+ File.separator + "base";
        File copyZipToSdTagFile = new File(dirPath+ File.separator+"copy_zip_debug_log");

        if (copyZipToSdTagFile.exists())
        {
            LogUtil.i("RUM", "FileRequest [copyZipFileToSD] copyZipToSdTagFile exist");
            // The destination is the same base folder plus the source's name. Passing isDelete
            // false keeps the original, and the three-argument overload applies the default size
            // cap.
            boolean isCopy = Util.copy(path.getAbsolutePath(),baseDirPath + File.separator + "ntUniSDK"+ File.separator + "base"+File.separator+"/"+path.getName(),false);
            LogUtil.i("RUM", "FileRequest [copyZipFileToSD] result=" + isCopy);
        }
    }


    /**
     *  通过外界配置文件修改配置的值
     */

    public static void readDebugConfig(){
        // Runs only when external storage is mounted or not removable and Rum.sContext is set;
        // otherwise nothing is pushed to NativeInterface.
        try{
            Log.i("RUM", "FileRequest [readDebugConfig] start");
            if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) && Rum.sContext != null) {
                String baseDirPath = Rum.sContext.getExternalFilesDir(null).getAbsolutePath();
                String dirPath = baseDirPath + File.separator + "ntUniSDK"+ File.separator + "base";
                // file2Str returns "" when debug_config is absent, which selects the defaults
                // built below.
                String configContent = Util.file2Str(dirPath, "debug_config");

                if(TextUtils.isEmpty(configContent)){

                    // Defaults used when the file has no content: every listed switch is on and
                    // native_stack_catch_size is 512. lag_interval and sleep_time have no default
                    // and stay unset.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("rum_enable", true);
                    jsonObject.put("signal_handle_enable", true);
                    jsonObject.put("script_stack_handle_enable", true);
                    jsonObject.put("native_stack_handle_enable", true);
                    jsonObject.put("native_stack_catch_size", 512);
                    jsonObject.put("handle_lag_enable", true);
                    jsonObject.put("frame_time_to_file_enbale", true);
                    jsonObject.put("native_stack_handle_fill_stack_enbale", true);
                    jsonObject.put("native_stack_handle_storage_stack_enbale", true);

                    configContent = jsonObject.toString();

                }
                if(!TextUtils.isEmpty(configContent)){

                    // Each key is forwarded only if present, with the setter chosen by value type
                    // (setInfoB, setInfoL or setInfoI). Key strings must stay exactly as written,
                    // since the same string is both read from the file and passed to
                    // NativeInterface.
                    JSONObject infoJson = new JSONObject(configContent);
                    Log.i("RUM", "FileRequest [readDebugConfig] infoJson=" + infoJson.toString());
                    if(infoJson.has("rum_enable")) {
                        boolean rum_enable = infoJson.getBoolean("rum_enable");
                        NativeInterface.getInstance().setInfoB("rum_enable", rum_enable);
                    }
                    if(infoJson.has("signal_handle_enable")) {
                        boolean signalHandleEnable = infoJson.getBoolean("signal_handle_enable");
                        NativeInterface.getInstance().setInfoB("signal_handle_enable", signalHandleEnable);
                    }

                    if(infoJson.has("lag_interval")) {
                        // The file value is scaled by 1000 before being sent, so lag_interval 5
                        // becomes 5000. The multiplication is done in int before widening to long.
                        long lagInterval = infoJson.getInt("lag_interval") * 1000;
                        NativeInterface.getInstance().setInfoL("lag_interval", lagInterval);
                    }

                    if(infoJson.has("script_stack_handle_enable")) {
                        boolean scriptStackHandleEnable = infoJson.getBoolean("script_stack_handle_enable");
                        NativeInterface.getInstance().setInfoB("script_stack_handle_enable", scriptStackHandleEnable);
                    }

                    if(infoJson.has("native_stack_handle_enable")) {
                        boolean nativeStackHandleEnable = infoJson.getBoolean("native_stack_handle_enable");
                        NativeInterface.getInstance().setInfoB("native_stack_handle_enable", nativeStackHandleEnable);
                    }

                    if(infoJson.has("native_stack_catch_size")) {
                        // Read as an int and widened to long for setInfoL.
                        long nativeStackCatchSize = infoJson.getInt("native_stack_catch_size");
                        NativeInterface.getInstance().setInfoL("native_stack_catch_size", nativeStackCatchSize);
                    }

                    if(infoJson.has("handle_lag_enable")) {
                        boolean handleLagEnable = infoJson.getBoolean("handle_lag_enable");
                        NativeInterface.getInstance().setInfoB("handle_lag_enable", handleLagEnable);
                    }

                    if(infoJson.has("sleep_time")) {
                        // sleep_time goes through setInfoI as an int, unlike the long-valued keys
                        // above.
                        int sleepTime = infoJson.getInt("sleep_time");
                        NativeInterface.getInstance().setInfoI("sleep_time", sleepTime);
                    }

                    if(infoJson.has("frame_time_to_file_enbale")) {
                        boolean frameTimeToFileEnable = infoJson.getBoolean("frame_time_to_file_enbale");
                        NativeInterface.getInstance().setInfoB("frame_time_to_file_enbale", frameTimeToFileEnable);
                    }

                    if(infoJson.has("native_stack_handle_fill_stack_enbale")) {
                        boolean nativeStackHandleFillStackEnable = infoJson.getBoolean("native_stack_handle_fill_stack_enbale");
                        NativeInterface.getInstance().setInfoB("native_stack_handle_fill_stack_enbale", nativeStackHandleFillStackEnable);
                    }

                    if(infoJson.has("native_stack_handle_storage_stack_enbale")) {
                        boolean nativeStackHandleStorageStackEnable = infoJson.getBoolean("native_stack_handle_storage_stack_enbale");
                        NativeInterface.getInstance().setInfoB("native_stack_handle_storage_stack_enbale", nativeStackHandleStorageStackEnable);
                    }
                }
                else{
                    Log.i("RUM", "FileRequest [readDebugConfig] 文件不存在");
                }
            }
        }catch (Exception e){

            // Malformed JSON or a value of the wrong type stops processing here, so keys after the
            // failing one are not applied.
            Log.i("RUM", "FileRequest [readDebugConfig] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

}
