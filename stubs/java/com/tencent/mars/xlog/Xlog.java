// Stand-in for Tencent mars xlog's Xlog appender: writes plain (unencrypted) lines to
// <cacheDir>/<prefix>_<yyyyMMdd>.xlog from the open level up; flush and close as the appender does.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {
    static final int LEVEL_VERBOSE = 0;
    private static final String LEVELS = "VDIWEF";
    private static Writer out;
    private static int openLevel;
    private static boolean console;

    /**
     * The mode, logDir, cacheDays and pubKey arguments are ignored and the file goes straight into
     * cacheDir, whereas mars xlog writes its log files under logDir.
     */
    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                                 String namePrefix, int cacheDays, String pubKey) {
        close();
        File dir = new File(cacheDir);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            out = new FileWriter(new File(dir, namePrefix + "_" + day + ".xlog"), true);
            openLevel = level;
        } catch (IOException e) {
            out = null;
        }
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        console = isOpen;
    }

    static synchronized void write(int level, String tag, String msg) {
        if (console) {
            android.util.Log.println(android.util.Log.VERBOSE + level, tag, msg);
        }
        if (out == null || level < openLevel) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            out.write("[" + LEVELS.charAt(level) + "][" + time + "][" + tag + "] " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.e("Xlog", "write failed", e);
        }
    }

    static synchronized void flush() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException e) {
            android.util.Log.e("Xlog", "flush failed", e);
        }
    }

    static synchronized void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            android.util.Log.e("Xlog", "close failed", e);
        }
        out = null;
    }
}
