/*
 * Starts OpenUDID synchronisation on construction and returns the stored identifier through a
 * static getter.
 */
package com.pridelor.commonlib.udid;

import android.content.Context;
import android.widget.Toast;

import com.pridelor.commonlib.udid.openudid.OpenUDID_manager;
import com.pridelor.commonlib.xlog.PluginXLog;
import com.pridelor.videopoker.GameApplication;

public class PluginUDID {

    static  String TAG = "PluginUDID";

    public PluginUDID(Context context){
        OpenUDID_manager.sync(context);
    }

    public static String getUDID() {
        String result = "";
        // An uninitialised manager only logs and shows a toast. The lookup still runs, and a null
        // identifier yields an empty string.
        if (! OpenUDID_manager.isInitialized()) {
            PluginXLog.logi(TAG, "getUDID: udid need init frist!");
            Toast.makeText(GameApplication.getContext(),"没有初始化UDID",Toast.LENGTH_SHORT).show();
        }
        String udid = OpenUDID_manager.getOpenUDID();
        if (udid != null)
        {
            PluginXLog.logi(TAG, "User UDID is " + udid);
            result = udid;
        }

        return result;

    }
}
