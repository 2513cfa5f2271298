/*
 * Reports whether the device screen has a notch or cutout, and exposes a few small device queries.
 * On API 28 and later it reads the display cutout from the activity's root window insets. On older
 * releases it chooses a probe by manufacturer name, each returning false on failure or when no
 * probe matches. isHaveNotchInScreen uses the static activity set by init, so init must run first.
 */
package com.pridelor.commonlib.screenAdaptation;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class PluginScreenAdapt {

    static Activity activity;

    public static void init(Activity activity){
        PluginScreenAdapt.activity = activity;
    }

    public static boolean isHaveNotchInScreen()
    {
        // Depends on init having stored an activity.
        return hasNotchInScreen(activity);
    }

    public static int androidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public static boolean hasNotchInScreen(Activity activity){
        boolean ret = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // Root insets are null until the decor view is attached, and in that case the result
            // is false.
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null){
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                // Any non-null cutout counts, whatever its size or position.
                if(displayCutout != null){
                    ret = true;
                }
            }
        } else{

            // older versions: vendor specific checks
            String manufacturer = Build.MANUFACTURER;

            if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                ret = hasNotchHw(activity);
            } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
                ret = hasNotchXiaoMi(activity);
            } else if (manufacturer.equalsIgnoreCase("oppo")) {
                ret = hasNotchOPPO(activity);
            } else if (manufacturer.equalsIgnoreCase("vivo")) {
                ret = hasNotchVIVO(activity);
            }
        }
        return ret;
    }

    private static boolean hasNotchVIVO(Activity activity) {

        try {
            Class<?> FtFeature = Class.forName("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            // Calls the static probe with a fixed flag; any reflection failure falls through to
            // false.
            return  (Boolean) method.invoke(FtFeature, 0x00000020);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasNotchOPPO(Activity activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private static boolean hasNotchXiaoMi(Activity activity) {
        boolean result = false;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method method = c.getMethod("getInt",String.class,int.class);
            // Reads an integer system property with default 0; only the value 1 counts as a notch.
            result = (Integer)method.invoke(c,"ro.miui.notch",0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean hasNotchHw(Activity activity) {

        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Any failure, including the class being absent, returns false without logging.
            return (Boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getProp(String property) {

        try {
            // Runs the getprop command and returns only the first line of its output, or an empty
            // string when there is no output or reading fails.
            Process process = Runtime.getRuntime().exec(new String[]{"getprop", property});
            InputStreamReader stream = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(stream);
            String line = reader.readLine();
            reader.close();
            return line == null ? "" : line;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

}
