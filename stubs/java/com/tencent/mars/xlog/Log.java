// Stand-in for Tencent mars xlog's Log: hands each line to the Xlog set by setLogImp (to logcat before).
package com.tencent.mars.xlog;

public class Log {
    private static Xlog logImp;

    public static void setLogImp(Xlog imp) {
        logImp = imp;
    }

    private static void log(int level, String tag, String msg) {
        if (logImp != null) {
            Xlog.write(level, tag, msg);
        } else {
            android.util.Log.println(android.util.Log.VERBOSE + level, tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        log(Xlog.LEVEL_VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Xlog.LEVEL_VERBOSE + 1, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Xlog.LEVEL_VERBOSE + 2, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Xlog.LEVEL_VERBOSE + 3, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Xlog.LEVEL_VERBOSE + 4, tag, msg);
    }

    /**
     * isSync is ignored and every flush here is synchronous, whereas mars xlog flushes
     * asynchronously when isSync is false.
     */
    public static void appenderFlush(boolean isSync) {
        Xlog.flush();
    }

    public static void appenderClose() {
        Xlog.close();
    }
}
