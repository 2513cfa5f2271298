/*
 * Static helpers shared by the chat window and the MQTT connection: activity liveness checks,
 * setters for session-wide state held here, in ChatbotSdk and in MqttManager, a client and login
 * map built for connecting, and the handling of incoming commands. parseMessage turns a raw
 * message into a command name and JsonParams. The handle methods pass those params to a
 * ChatFragment as a string map built by toMessage, and raiseUnread counts the line when the
 * fragment is not in agent mode. markSent records the server's session key before telling any open
 * fragment. All state is static, so the last writer wins.
 */
package com.miraro.chatbot.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.model.ChatSession;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.mqtt.TopicInfo;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.MQTT;
import org.json.JSONObject;

/**
 * Chat session flags, activity checks, and the MQTT side's client, login params and incoming
 * commands.
 */
public class ChatFlags {
    /**
     * Last session key recorded by markSent; it is "" until then, or when the acknowledgement
     * carried no key.
     */
    private static String sessionKey = "";
    private static boolean sessionFlag;
    private static String lastSearch = "";

    /**
     * The caller must pass a non-null activity, and isActivityReady adds that check. Returns false
     * once finishing has begun or the activity is destroyed.
     */
    public static boolean isValid(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityReady(Activity activity) {
        return activity != null && isValid(activity);
    }

    /** Logging is off unless the app is built debuggable. */
    public static boolean isLogDisabled(Context context) {
        // Masks the debuggable bit: a release build leaves it clear, so the result is true and
        // logging stays off.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    public static void setSessionFlag(boolean flag) {
        sessionFlag = flag;
    }

    public static void setLastSearch(String text) {
        lastSearch = text;
    }

    public static void setUnread(boolean unread) {
        ChatbotSdk.getInstance().hasUnread = unread;
    }

    public static void resetFlag(boolean flag) {
        MqttManager.statusFlag = flag;
    }

    /**
     * The client id joins app and user with underscores, so appId "a1" and userId "u9" give
     * "elva_a1_u9". A clean session keeps no subscriptions or queued messages across connections,
     * and the keep-alive is 60 seconds. This only configures the client; connecting is left to the
     * caller.
     */
    public static MQTT buildClient(TopicInfo topicInfo, String appId, String userId) throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost(MqttManager.getHost(), MqttManager.getPort());
        mqtt.setVersion("3.1.1");
        mqtt.setClientId("elva_" + appId + "_" + userId);
        mqtt.setCleanSession(true);
        mqtt.setKeepAlive((short) 60);
        return mqtt;
    }

    /** A reconnecting window or a background/forced connect keeps the chat reachable, so its tips may show. */
    public static void applyFlags(boolean autoReconnect, boolean allowConnect) {
        // Either flag alone turns autoConnect on; only both false turn it off.
        MqttManager.autoConnect = autoReconnect || allowConnect;
    }

    public static Map<String, Object> buildLoginParams(boolean autoReconnect) {
        ChatSession session = ChatbotSdk.getInstance().getUserInfo();
        String deviceId = ChatbotSdk.getInstance().getDeviceInfo().getDeviceId();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", ChatbotSdk.getInstance().getSettings().getAppId());
        // isEmpty covers both null and "", so a player without a user id logs in under the device
        // id, which is also sent as deviceId.
        params.put("userId", StringUtils.isEmpty(session.getUserId()) ? deviceId : session.getUserId());
        params.put("userName", session.getPlayerName());
        params.put("serverId", session.getServerId());
        params.put("parseId", session.getParseId());
        params.put("customData", session.getCustomData());
        params.put("language", ChatConfig.getInstance().getLanguage());
        params.put("deviceId", deviceId);
        params.put("deviceInfo", ChatbotSdk.getInstance().getDeviceInfo().getInfoJson());
        params.put("timeStamp", ChatConfig.getInstance().getLastTimeStamp());
        // Sent as a Boolean, unlike the string values above.
        params.put("reconnect", autoReconnect);
        return params;
    }

    /** {"cmd":..,"params":{..}} as "cmd" (String) and "params" (JsonParams); null when unreadable. */
    public static Map<String, Object> parseMessage(UTF8Buffer topic, Buffer body) {
        try {
            // The body is decoded as UTF-8 before parsing; a body that is not a JSON object throws
            // and falls to the catch, which returns null, so callers must check for it.
            JSONObject json = new JSONObject(new String(body.toByteArray(), "UTF-8"));
            JSONObject params = json.optJSONObject("params");
            Map<String, Object> result = new HashMap<String, Object>();
            // A missing cmd becomes "", and missing or non-object params become an empty object,
            // so a parsed map always holds both keys.
            result.put("cmd", json.optString("cmd"));
            result.put("params", new JsonParams(params != null ? params : new JSONObject()));
            return result;
        } catch (Exception e) {
            // The topic is used only here, to identify the failing message in the log.
            LogHelper.getInstance().print("Elva parseMessage error:" + e.getMessage() + " topic:" + topic);
            return null;
        }
    }

    /** An agent's line; in the robot window it raises the unread state. */
    public static void handlePush(ChatFragment fragment, JsonParams params) {
        fragment.onNicknameReply(toMessage(params));
        raiseUnread(fragment);
    }

    /** A bot form line with its keywords and tags. */
    public static void handleForm(ChatFragment fragment, JsonParams params) {
        // Set before onNicknameReply, so they are already in place when the fragment receives the
        // line.
        fragment.setKeywordsAndTags(params.getString("keywords"), params.getString("tags"));
        fragment.onNicknameReply(toMessage(params));
        raiseUnread(fragment);
    }

    /** An agent has joined the conversation. */
    public static void handleOverflag(ChatFragment fragment, JsonParams params) {
        fragment.onAgentJoin();
    }

    /** The server's acknowledgement of the player's lines: they are marked sent. */
    public static void markSent(JsonParams params) {
        String key = params.getString("sessionKey");
        // A null key is stored as "", but the fragment receives the key as sent, null included.
        setSessionKey(key == null ? "" : key);
        ChatFragment chatFragment = ActivityHolder.getChatFragment();
        // With no chat window open, only the key is recorded.
        if (chatFragment != null) {
            chatFragment.markAgentMessagesSent(params.getString("sessionId"), key);
        }
    }

    private static void raiseUnread(ChatFragment fragment) {
        // In agent mode the line is not counted. Otherwise the count grows by one, the SDK's
        // unread flag is set and the fragment switches to mode 1.
        if (!fragment.isAgentMode()) {
            ChatbotSdk.getInstance().setUnreadCount(ChatbotSdk.getInstance().getUnreadCount() + 1);
            setUnread(true);
            fragment.switchMode(1);
        }
    }

    private static Map<String, String> toMessage(JsonParams params) {
        Map<String, String> message = new HashMap<String, String>();
        try {
            // Every value goes through optString, so numbers become text and nested objects become
            // their JSON text; {"msg":"hi","n":3} gives msg="hi", n="3". On a parse error the map
            // comes back empty or partial, never null.
            JSONObject json = new JSONObject(params.getJsonText());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                message.put(key, json.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }
}
