/*
 * Static helpers for the chat screens: locale and language-code normalization, closing the
 * keyboard when a touch lands outside an EditText, runtime permission checks and dialogs, centered
 * toasts, and launches of speech recognition, app settings and the app store. None of the methods
 * keeps state, and each acts on the Activity it is given. The storage-permission path ends in
 * ImageUploadHelper.handlePickedImage. When permission is still missing, the call only requests it
 * and returns without touching the image.
 */
package com.miraro.chatbot.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import com.miraro.chatbot.data.ChatConfig;

/**
 * UI以及其他部分的一些工具类
 */


public class ChatUtils {

    /**
     * Only values that contain an underscore change. The case-folded value selects "zh_CN" or
     * "zh_TW". Any other value keeps its text before the first underscore, in its original case.
     * For example, "zh_Hans" gives "zh_CN" and "pt_BR" gives "pt". Values such as "en" or "zh-TW",
     * which has a hyphen, come back unchanged. A null raw throws at contains.
     */
    public static String normalizeLocale(String raw) {
        String originalLocale = raw;
        if (raw.contains("_")) {
            raw = raw.toLowerCase();
            if (raw.equals("zh_cn") || raw.equals("zh_hans")) {
                originalLocale = "zh_CN";
            } else if (raw.equals("zh_tw") || raw.equals("zh_hant")) {
                originalLocale = "zh_TW";
            } else {
                // The split runs on the original-case string, so "Pt_BR" keeps "Pt". A leading
                // underscore, as in "_x", leaves an empty first element.
                String[] tmp = originalLocale.split("_");
                originalLocale = tmp[0];
            }

        }
        return originalLocale;
    }

    /**
     * touch事件不在edittext上，关闭软键盘
     *
     * @param v     view
     * @param event touch事件
     * @return 是否触发关闭事件
     */
    public static boolean isTouchOutsideEditText(View v, MotionEvent event) {
        // The EditText's rectangle comes from its position in the window and its size. It is
        // compared with the event's raw coordinates using strict bounds, so a touch exactly on an
        // edge counts as outside. For example, with left 0 and width 100, x = 100 is outside. A
        // null or non-EditText view gives false.
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0], // 获取输入框当前的location位置
                    top = location[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !((event.getRawX() > left && event.getRawX() < right) && (event.getRawY() > top && event
                    .getRawY() < bottom));
        }
        return false;
    }

    /**
     * 隐藏输入键盘
     *
     * @param activity activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both an active input method and a focused view are needed, because the hide call takes
        // the focused view's window token. With no focus, nothing is hidden. HIDE_NOT_ALWAYS
        // leaves a keyboard up if it was shown with SHOW_FORCED.
        if (imm != null && imm.isActive() && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 判断是否有不需要显示说明的权限
     *
     * @param activity    activity
     * @param permissions list
     */
    public static boolean hasPermissionWithoutRationale(Activity activity, List<String> permissions) {
        // Returns true at the first permission that needs no rationale, and an empty list gives
        // false. Below API 23 shouldShowRationale is always false, so any non-empty list gives
        // true there.
        for (String permission : permissions) {
            if (needsNoRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsNoRationale(Activity activity, String permission) {
        return !shouldShowRationale(activity, permission);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        boolean bRet = false;
        // shouldShowRequestPermissionRationale exists only from API 23, so older versions report
        // that no rationale is due.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bRet = activity.shouldShowRequestPermissionRationale(permission);
        }
        return bRet;
    }

    /**
     * 显示消息对话框
     *
     * @param activity        activity
     * @param message         消息
     * @param positiveButton  positive
     * @param okListener      dialoglister
     */
    public static void showMessageDialog(Activity activity, String message, String positiveButton, DialogInterface.OnClickListener okListener) {
        // The dialog has only a positive button, and okListener runs on its click. It is built and
        // shown in one chain, so no reference is kept for dismissing it later.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveButton, okListener)
                .create()
                .show();
    }

    /**
     * 提示非png提示
     *
     * @param activity activity
     */
    public static void showNoPngToast(Activity activity) {
        // The message is looked up by resource name at run time rather than through generated ids,
        // and the toast is centered on screen.
        Toast toast = Toast.makeText(activity, activity.getString(ResourceUtils.getResourceId(activity, "string", "no_png_upload")), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 输入文字限制的提示Toast
     *
     * @param activity activity
     */
    public static void showTextLimitToast(Activity activity) {
        // The looked-up format string gets ChatConfig.getPageSize() as its only argument, so that
        // value is the limit the user sees.
        Toast toast = Toast.makeText(activity, String.format(activity.getString(ResourceUtils.getResourceId(activity, "string", "no_more_than_chars")), ChatConfig.getPageSize()), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 是否存在语音识别服务
     *
     * @param activity activity
     * @return 是否存在
     */
    public static boolean hasSpeechRecognizer(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        // Any installed activity that handles ACTION_RECOGNIZE_SPEECH counts. A null or empty
        // result means none.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return (activities != null && activities.size() > 0);
    }

    /**
     * 请求存储权限，已授权时处理所选图片
     *
     * @param activity    activity
     * @param data        intent
     * @param requestCode 请求code
     */
    public static void requestStoragePermissionThenRun(final Activity activity, final Intent data, final int requestCode) {
        // There are three outcomes. Below API 23, or with WRITE_EXTERNAL_STORAGE already granted,
        // the picked image is handled at once. If a rationale is due, a dialog comes first and its
        // OK button makes the request. Otherwise the request is made immediately. In both request
        // cases data is not kept, and the answer arrives in the activity's permission result under
        // requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ChatUtils.showMessageDialog(activity, activity.getString(ResourceUtils.getResourceId(activity, "string", "permission_denied_message")), "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The version check is repeated inside the listener because
                        // requestPermissions needs API 23 and this code runs later, on click.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                        }
                    }
                });
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            ImageUploadHelper.handlePickedImage(activity, data);
        }
    }

    /**
     * 跳转到app设置管理里面
     *
     * @param activity activity
     */
    public static void openAppSettings(Activity activity) {
        // Opens this app's details page. If starting it throws anything, the general application
        // list opens instead. An exception thrown by that fallback start is not caught here.
        try {
            Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(localIntent);
        } catch (Exception e) {
            Intent localIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(localIntent);
            e.printStackTrace();
        }

    }

    /**
     * Asks for a single free-form result with a fixed prompt, and the answer returns to the
     * activity's onActivityResult with requestCode. Exceptions, such as ActivityNotFoundException
     * when no recognizer exists, are only logged.
     */
    public static void startSpeechRecognition(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            String prompt = "Please Speak";
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转到应用市场
     *
     * @param activity activity
     */
    public static void openAppStore(Activity activity) {
        // Tries the market: scheme first. If no app resolves it, the same intent is retargeted to
        // the https store page for this package. If neither resolves, nothing happens.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * 得到规范的语言编码
     *
     * @param code 编码
     */
    public static String normalizeLanguageCode(String code) {
        // Empty or null gives "en". "in_id", "in" or "id", in any case, becomes "in_id". Any other
        // code only has each hyphen turned into an underscore, with case kept. For example,
        // "pt-BR" gives "pt_BR", "ID" gives "in_id", and "en" stays "en".
        String finalCode = "en";
        if (TextUtils.isEmpty(code)) {
            finalCode = "en";
        } else if (code.equalsIgnoreCase("in_id") || code.equalsIgnoreCase("in")
                || code.equalsIgnoreCase("id")) {
            finalCode = "in_id";
        } else {
            if (code.contains("-")) {
                finalCode = code.replace("-", "_");
            } else {
                finalCode = code;
            }
        }
        return finalCode;
    }

    /**
     * 得到规范的语言编码
     *
     * @param code 编码
     */
    public static String toLegacyLanguageCode(String code) {
        // Follows the same rules as normalizeLanguageCode, except the Indonesian forms map to
        // "id". So "in_ID" gives "id" here but "in_id" there.
        String finalCode = "en";
        if (TextUtils.isEmpty(code)) {
            finalCode = "en";
        } else if (code.equalsIgnoreCase("in_id") || code.equalsIgnoreCase("in")
                || code.equalsIgnoreCase("id")) {
            finalCode = "id";
        } else {
            if (code.contains("-")) {
                finalCode = code.replace("-", "_");
            } else {
                finalCode = code;
            }
        }
        return finalCode;
    }

    /**
     * 是否竖屏
     *
     * @param activity activity
     */
    @SuppressWarnings("deprecation")
    public static boolean isPortrait(Activity activity) {
        // Reads the default display's width and height. Equal sides count as portrait.
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getWidth() <= display.getHeight();
    }
}
