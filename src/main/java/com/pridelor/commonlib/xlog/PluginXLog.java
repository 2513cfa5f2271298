/*
 * Sets up Mars xlog file logging and wraps its Log calls. init loads the native libraries, then
 * opens the appender on a log folder under the app cache directory and a folder on external
 * storage; any exception during setup is caught and reported through Android's own Log.
 * getCacheDirectory picks that cache directory by trying external app cache first and internal
 * cache second, creating it when missing. The log wrappers, flush and close forward to the xlog
 * Log class, and the public getLogFilesPath lists the entries of the local log folder.
 */
package com.pridelor.commonlib.xlog;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.pridelor.videopoker.GameApplication;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PluginXLog {

    private static final String TAG = "VideoPoker";

    /**
     * Libraries are loaded before initXlog because the Xlog calls there go into marsxlog.
     */
    public static void init() {
        loadLib();
        initXlog();
    }

    public static void loadLib() {
        System.loadLibrary("c++_shared");
        System.loadLibrary("marsxlog");
    }

    private static void initXlog() {
        try {

            String cachePath = getLocalCache();
            String externalPath = getExternalStorage();

            //init xlog
            Xlog.appenderOpen(2, 0, cachePath, externalPath, TAG, 5, "654445e3971da0e797098b9d3f1841a112ff5dc6d84ee7e3e078249c8ae605eca5ee81c7127db8b84db745a51ab2863188b4fcca019952e5eed8be48f9ee91a4");
            // Console output is turned off, so entries go to the log files only.
            Xlog.setConsoleLogOpen(false);
            // From here on, the wrappers below reach this Xlog instance through Log.
            Log.setLogImp(new Xlog());

            // Logged after setLogImp, so these paths end up in the xlog file itself.
            logd(TAG, "log cache path: " + cachePath);
            logd(TAG, "log externalStorage path: " + externalPath);
        } catch (Exception e) {
            // Android's Log is used because xlog may not be set up when setup fails.
            android.util.Log.e(TAG, "initXlog: ", e);
        }
    }


    private static String getExternalStorage() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoPoker/log";
    }

    private static String getLocalCache() {
        // Builds "<cache dir>/VideoPoker/log"; only the cache directory itself is created on the
        // way. If getCacheDirectory returns null, getAbsolutePath throws, and inside initXlog that
        // exception is caught and logged.
        return getCacheDirectory(GameApplication.getContext(), "").getAbsolutePath() + "/" + "VideoPoker" + "/log";
    }

    private static File getCacheDirectory(Context context, String dirName) {
        // External cache is tried first, internal cache only when the external one yields null.
        File file = getExternalCacheDirectory(context, dirName);
        if (null == file) {
            file = getInternalCacheDirectory(context, dirName);
        }
        if (null == file) {
            android.util.Log.e(TAG, "getCacheDirectory fail ,the reason is mobile phone unknown exception !");
        } else {
            // A failed mkdirs is only logged; the File is still returned, possibly for a missing
            // directory.
            if (!file.exists()) {
                boolean flag = file.mkdirs();
                if (!flag) {
                    android.util.Log.e(TAG, "getCacheDirectory fail ,the reason is make directory fail !");
                }
            }
        }
        return file;
    }

    public static File getExternalCacheDirectory(Context context, String dirName) {
        File dirFile = null;
        // When external storage is not mounted, the method logs and returns null, which sends the
        // caller to internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (TextUtils.isEmpty(dirName)) {
                dirFile = context.getExternalCacheDir();
            } else {
                dirFile = context.getExternalFilesDir(dirName);
            }
            // Fallback path when the context gives none: "<external
            // storage>/Android/data/<package>/cache/" followed by dirName.
            if (null == dirFile) {
                dirFile = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/cache/" + dirName);
            }
            if (!dirFile.exists()) {
                boolean flag = dirFile.mkdirs();
                if (!flag) {
                    android.util.Log.e(TAG, "getExternalDirectory fail ,the reason is make directory fail !");
                }
            }
        } else {
            android.util.Log.e(TAG, "getExternalDirectory fail ,the reason is sdCard nonexistence or sdCard mount fail !");
        }
        return dirFile;
    }

    private static File getInternalCacheDirectory(Context context, String dirName) {
        File file = null;
        // An empty dirName picks the cache directory; a non-empty one picks a subfolder of the
        // files directory.
        if (TextUtils.isEmpty(dirName)) {
            file = context.getCacheDir();
        } else {
            file = new File(context.getFilesDir(), dirName);
        }
        if (!file.exists()) {
            boolean flag = file.mkdirs();
            if (!flag) {
                android.util.Log.e(TAG, "getInternalDirectory fail ,the reason is make directory fail !");
            }
        }
        return file;
    }

    private static List<String> getLogFilesPath(String path) {
        File file = new File(path);
        File[] subFile = file.listFiles();
        // listFiles returns null when the path is missing or not a directory; that gives an
        // empty list.
        if (subFile == null) {
            Log.e(TAG, "空目录");
            return new ArrayList<>();
        }
        List<String> FileList = new ArrayList<>();
        for (File tmp : subFile) {
            FileList.add(tmp.getAbsolutePath());
        }

        // Logged through Android's Log rather than xlog.
        android.util.Log.i(TAG, "getLogFilesPath : " + FileList.toString());
        return FileList;
    }

    public static void logv(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void close() {
        Log.appenderClose();
    }

    public static void flush() {
        // true asks xlog for a synchronous flush, so buffered entries are written before the call
        // returns.
        Log.appenderFlush(true);
    }

    /**
     * Lists every entry in the local log directory; if that directory cannot be read, none.
     */
    public static Object[] getLogFilesPath() {
        // The result is an Object[] whose elements are the String paths collected by the private
        // overload.
        List<String> logFiles = getLogFilesPath(getLocalCache());
        return logFiles.toArray();
    }
}
