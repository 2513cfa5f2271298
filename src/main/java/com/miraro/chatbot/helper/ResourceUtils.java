/*
 * Resource lookup by name, and display of resources in the SDK's chosen language. The language is
 * applied either by changing an activity's configuration or by reading one string through a
 * separate configuration context.
 */
package com.miraro.chatbot.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.Locale;

/**
 * Resources looked up by name, and the SDK language applied to them.
 */
public class ResourceUtils {

    public static int getResourceId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** "pt_BR" gives Locale("pt", "BR"), "fr" gives Locale("fr"). */
    private static Locale toLocale(String language) {
        String[] parts = language.split("_");
        // Parts after the second are dropped, so "a_b_c" gives Locale("a", "b").
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static void applyLocale(Activity activity, String language) {
        Resources res = activity.getResources();
        // Copied, so the live configuration changes only through updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(toLocale(language));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static String getLocalizedString(Context context, String language, int resId) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(toLocale(ChatUtils.normalizeLanguageCode(language)));
        // The activity's own resources keep their locale; only this single lookup uses the
        // requested language.
        return context.createConfigurationContext(config).getString(resId);
    }

    /** Applies the SDK language to the host activity's resources again. */
    public static void refreshResources() {
        Activity activity = ActivityHolder.getActivity();
        if (activity != null) {
            applyLocale(activity, ChatUtils.normalizeLanguageCode(ChatConfig.getInstance().getLanguage()));
        }
    }
}
