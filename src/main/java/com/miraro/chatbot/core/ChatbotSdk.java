/*
 * Holds the SDK's shared state as a lazily created singleton and drives startup. `init` copies the
 * host parameters into the shared `AppInfo` settings. With an activity, it records that activity,
 * sets up `ChatConfig` and calls `loadInitData`, which enables login and fetches device info on a
 * background thread. `sendInitRequest`, `setVip` and `startChatSession` come later and read the
 * settings stored by `init`. The window and background calls in `SdkManager` do nothing but log
 * until `init` has enabled login through `loadInitData`.
 */
package com.miraro.chatbot.core;

import android.app.Activity;

import com.miraro.chatbot.faq2.ChatState;
import com.miraro.chatbot.faq2.LanguageDownloader;
import com.miraro.chatbot.net.task.SetVipTask;
import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.helper.InfoFetcher;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.util.DebugFlags;
import com.miraro.chatbot.util.callback.ViewCallback;
import com.miraro.chatbot.model.AppInfo;
import com.miraro.chatbot.model.ChatListener;
import com.miraro.chatbot.model.ChatSession;
import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.TitleInfo;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ChatbotSdk {
    /**
     * Counter changed by `setState` and `addState`; `addState` adds `num` to the current value, so
     * with state 2, `addState(3)` gives 5.
     */
    private int state;
    private boolean chatOpen;
    private boolean sessionActive;
    public boolean chatEnabled;
    public boolean faqLoaded;
    public int cacheVersion;
    public boolean hasUnread;
    private ChatListener listener;
    private boolean logEnabled;
    /**
     * Reset to false each time `loadInitData` runs, and set to true only by `pause`, and only when
     * a view callback is present.
     */
    private boolean initFinished;
    private ViewCallback activeView;
    /**
     * The four info holders are created with the singleton and never reassigned in this class, so
     * their getters never return null.
     */
    private ChatSession userInfo = new ChatSession();
    private DeviceInfo deviceInfo = new DeviceInfo();
    private AppInfo settings = new AppInfo();
    private TitleInfo titleInfo = new TitleInfo();
    private int unreadCount;
    public static String sdkTag = "";
    public String appIdValue = "";
    private String customTag = "";
    private String apiDomain = "";
    private String lastSecret = "";
    private String lastHost = "";
    private String lastLanguage = "";
    public boolean showFloatingIcon = true;
    public boolean enableSound = true;
    public boolean enableVibrate = true;
    public boolean enableNotify = true;

    /**
     * The JVM creates the single instance when `getInstance` first touches this holder, and class
     * initialization makes it visible to all threads.
     */
    private static class InstanceHolder {
        private static final ChatbotSdk instance = new ChatbotSdk();
    }

    private ChatbotSdk() {
    }

    public static ChatbotSdk getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Copies the six host parameters from `apiParams` into the shared settings; a missing key
     * stores null. Only a non-null activity leads on to recording the activity, setting up
     * `ChatConfig` and running `loadInitData`. With a null activity the settings are stored but
     * login is never enabled, so later window calls only log.
     */
    public void init(Activity activity, Map<String, String> apiParams) {
        String appSecret = apiParams.get("appSecret");
        String domain = apiParams.get("domain");
        String appId = apiParams.get("appId");
        String hostPackageName = apiParams.get("hostPackageName");
        String hostAppVersion = apiParams.get("hostAppVersion");
        String hostApplicationName = apiParams.get("hostApplicationName");
        ChatbotSdk.getInstance().getSettings().setDeviceId(appSecret);
        ChatbotSdk.getInstance().getSettings().setSecret(domain);
        ChatbotSdk.getInstance().getSettings().setAppId(appId);
        ChatbotSdk.getInstance().getSettings().setPackageName(hostApplicationName);
        ChatbotSdk.getInstance().getSettings().setChannel(hostAppVersion);
        ChatbotSdk.getInstance().getSettings().setDeviceToken(hostPackageName);
        if (activity != null) {
            ActivityHolder.setActivity(activity);
            ChatConfig config = ChatConfig.getInstance();
            // A failing config init is printed and skipped, and `loadInitData` still runs, but the
            // device id and app id may then be unset in `ChatConfig`.
            try {
                config.init();
                ChatbotSdk.getInstance().getDeviceInfo().setDeviceId(config.getUuid());
                // An empty `appId` leaves whatever id `ChatConfig` already holds.
                if (!StringUtils.isEmpty(appId)) {
                    config.setAppId(appId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadInitData();
        }
    }


        /**
         * Enables login first, which `SdkManager`'s window and background calls check before doing
         * anything. It then fetches device info on a new thread so the caller is not blocked. The
         * JSON reaches `DeviceInfo` later, so code reading it right after `init` may find it
         * unset.
         */
        private void loadInitData(){
            SdkManager.getInstance().enableLogin();
            System.out.println("Elva init------");
            initFinished = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InfoFetcher fetcher = InfoFetcher.fetch(ActivityHolder.getActivity());
                        String infoJson = fetcher.load();
                        ChatbotSdk.getInstance().getDeviceInfo().setInfoJson(infoJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
    }

    /**
     * Needs the activity recorded by `init`. Builds the per-app download folder under the external
     * files directory and stores it as the region; for example, external dir `/x/files` with app
     * id 42 gives `/x/files/SupportSDK/DownloadFiles/42/`. The window is requested in both
     * branches; only the language download and `ChatState` setup depend on that directory
     * existing.
     */
    public void sendInitRequest() {
        if (ActivityHolder.getActivity() != null) {
            File cacheDir = ActivityHolder.getActivity().getExternalFilesDir(null);
            if(cacheDir != null) {
                String filePath = cacheDir.toString() + "/SupportSDK/DownloadFiles/" + ChatbotSdk.getInstance().getSettings().getAppId() + "/";
                ChatbotSdk.getInstance().getSettings().setRegion(filePath);
                LanguageDownloader.startDownload();
                ChatState.setup(ChatbotSdk.getInstance().getSettings().getAppId(), ChatbotSdk.getInstance().getUserInfo().getTicketId());
            } else {
                ChatbotSdk.getInstance().getSettings().setRegion("");
            }
            SdkManager.getInstance().showWindow(ActivityHolder.getActivity());
        } else {
            System.out.println("Elva sendInitRequest currentActivity null ----");
        }
    }

    /**
     * Pauses the active view when one is set, and only then marks init as finished.
     */
    public void pause() {
        if (activeView != null) {
            activeView.onPause();
            initFinished = true;
        }
        checkPendingUrl();
    }

    /**
     * Runs the VIP request on its own thread, passing the configured app id as the last argument
     * next to the given `appId`; with no configured app id nothing is sent.
     */
    public void setVip(String appId, String deviceToken, String uid) {
        String configuredAppId = ChatbotSdk.getInstance().getSettings().getAppId();
        if (!StringUtils.isEmpty(configuredAppId)) {
            SetVipTask vipTask = new SetVipTask(appId, deviceToken, uid, configuredAppId);
            Thread thread = new Thread(vipTask);
            thread.start();
        } else {
            System.out.println("Elva setVIP appid null");
        }
    }

    private void checkPendingUrl() {
        if (DebugFlags.enabled) {
            StringUtils.isEmpty(apiDomain);
        }
    }

    /**
     * Returns a new empty map for null input; otherwise it changes and returns the given map.
     * Metadata is read from `hs-custom-metadata`, falling back to `elva-custom-metadata`. The
     * values are cast to `HashMap` and `ArrayList`, so other types throw `ClassCastException`.
     */
    public HashMap normalizeMetadata(HashMap map) {
        HashMap metaData = new HashMap();
        if(map == null){
            return metaData;
        }
        HashMap customMetadata = (HashMap) map.get("hs-custom-metadata");
        HashMap elvaMetadata = (HashMap) map.get("elva-custom-metadata");
        customMetadata = (customMetadata == null) ? elvaMetadata: customMetadata;
        if (customMetadata != null) {
            ArrayList<String> hstags = (ArrayList<String>) customMetadata.get("hs-tags");
            ArrayList<String> elvaTags = (ArrayList<String>) customMetadata.get("elva-tags");
            // `elva-tags` wins unless it is null or empty; then `hs-tags` is used.
            elvaTags = (elvaTags == null || elvaTags.size() == 0) ? hstags : elvaTags;
            // Tags are lowercased and comma-joined with no spaces, so `[VIP, Pay]` becomes
            // `vip,pay`, and that string replaces the `hs-tags` list inside the metadata map.
            if (elvaTags != null && elvaTags.size() > 0) {
                String[] str = new String[elvaTags.size()];
                elvaTags.toArray(str);
                StringBuilder strTag = new StringBuilder();
                for (int i = 0; i < str.length; i++) {
                    String nametag = str[i];
                    if (i > 0) {
                        strTag.append(",");
                    }
                    strTag.append(nametag.toLowerCase());
                }
                customMetadata.put("hs-tags", strTag.toString());
            }
            // The metadata is stored back as a `JSONObject` under `hs-custom-metadata` even when
            // it came from `elva-custom-metadata`, and the elva key is left in place.
            JSONObject jsonObject = new JSONObject(customMetadata);
            map.put("hs-custom-metadata", jsonObject);
        }
        return map;
    }



    /**
     * Uses the same source and tag precedence as `normalizeMetadata` but changes nothing. Returns
     * the lowercased comma-joined tags, or an empty string for null input, missing metadata or no
     * tags.
     */
    public String extractTags(HashMap map) {
        String strTag = "";
        HashMap metaData = new HashMap();
        if(map == null){
            return "";
        }
        HashMap customMetadata = (HashMap) map.get("hs-custom-metadata");
        customMetadata = customMetadata == null ? (HashMap) map.get("elva-custom-metadata") : customMetadata;
        if (customMetadata != null) {
            ArrayList<String> hstags = (ArrayList<String>) customMetadata.get("hs-tags");
            ArrayList<String> elvaTags = (ArrayList<String>) customMetadata.get("elva-tags");
            elvaTags = (elvaTags == null || elvaTags.size() == 0) ? hstags : elvaTags;
            if (elvaTags != null && elvaTags.size() > 0) {
                String[] str = new String[elvaTags.size()];
                elvaTags.toArray(str);
                StringBuilder strTags = new StringBuilder();
                for (int i = 0; i < str.length; i++) {
                    String nametag = str[i];
                    if (i > 0) {
                        strTags.append(",");
                    }
                    strTags.append(nametag.toLowerCase());
                }
                strTag = strTags.toString();
            }
        }
        return strTag;
    }

    /**
     * Delegates to `SdkManager`, which starts the background thread only after `init` has enabled
     * login.
     */
    public void startChatSession() {
        SdkManager.getInstance().startBackgroundTask();
    }

    public boolean isChatOpen() {
        return chatOpen;
    }

    public void setChatOpen(boolean chatOpen) {
        this.chatOpen = chatOpen;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public ChatListener getListener() {
        return listener;
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isInitFinished() {
        return initFinished;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void addState(int num) {
        this.state = state + num;
    }

    public AppInfo getSettings() {
        return settings;
    }

    public ChatSession getUserInfo() {
        return userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public TitleInfo getTitleInfo() {
        return titleInfo;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Stores the value as the settings' base URL.
     */
    public void setSettingsValue(String value) {
        ChatbotSdk.getInstance().getSettings().setBaseUrl(value);
    }

    /**
     * Updates only `AppInfo`; `ChatConfig` keeps the app id set during `init`.
     */
    public void setAppId(String appId) {
        ChatbotSdk.getInstance().getSettings().setAppId(appId);
    }

    public String getCustomTag() {
        return customTag;
    }

    public void setLanguage(String language) {
        ChatConfig.getInstance().changeLanguage(language);
    }
}
