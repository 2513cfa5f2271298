/*
 * Holds a single MQTT connection and routes the chat's requests and server replies over it.
 * Connecting builds a client, closes any old connection, and binds a listener before starting a
 * new connect. It then subscribes, and only after the subscription succeeds does it send the
 * login. Replies arrive through the listener's onPublish, are parsed, and are dispatched by
 * command name. Callbacks wait in a static map under their command name and are removed once
 * answered. Static fields hold session, user and URL settings that all callers share, and
 * mqttStatus records the last step that was reached.
 */
package com.miraro.chatbot.mqtt;

import android.app.Activity;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.callback.event.CloseEvent;
import com.miraro.chatbot.command.request.InitCommand;
import com.miraro.chatbot.command.request.LoginCommand;
import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.core.SdkManager;
import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.helper.ChatFlags;
import com.miraro.chatbot.helper.JsonFileUtil;
import com.miraro.chatbot.helper.LogHelper;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * MQTT 通信管理器
 * 负责连接、订阅、接收与发送消息
 */
public class MqttManager {

    /**
     * Replies are matched to requests by command name alone, so a second request with the same
     * name replaces the first callback until a reply removes it.
     */
    private static Map<String, SdkCallback> pendingRequests = new HashMap<String, SdkCallback>();
    private TopicInfo topicInfo;
    /**
     * Connect, subscribe and publish all use the current connection. Callbacks compare their own
     * captured reference against this field to tell whether their connection has since been
     * replaced.
     */
    private CallbackConnection connection;
    private boolean loginEnabled;
    private boolean autoReconnect;
    /**
     * This flag is set by the listener's onConnected and cleared by disconnect and onDisconnected.
     * While it is false, sendCommand publishes only login commands.
     */
    private boolean connected;
    public static boolean statusFlag;
    public static boolean sendInitAfterLogin;
    /**
     * Codes are set as follows: 0 after a connect failure or a drop, 1 when connected, 2 when the
     * subscribe fails, 3 when subscribed, 4 when a login is being sent, 5 when the login is
     * answered, 8 when a disconnect succeeds, and 7 when it fails.
     */
    public static int mqttStatus = 0;
    public static boolean anonymous;
    /** The chat can be reached: the window may offer the conversation (set when connecting). */
    public static boolean autoConnect;
    private static boolean rewardEnabled;
    private static boolean customFlag;
    private static int port = 1883;
    private static String host = "wss142.chat.example";
    private static String faqUrl = "https://chat.example/elva/mFAQ/show.aspx";
    private static String chatPath = "";
    private static String sessionId = "";
    private static String lang = "";
    private static String userToken = "";
    private static String userEmail = "";
    private static String userNickname = "";
    private static String gameId = "";
    private static String platform = "";
    private static String appVersion = "";
    /**
     * bindConnection sets this when allowConnect is true, and disconnect clears it. While it is
     * set, connect and forceConnect skip doConnect.
     */
    private static boolean connectionOpen;
    /**
     * Counts onConnected calls and is only ever incremented. Once it is above five, every later
     * drop closes the connection.
     */
    private int connectCount;
    public static String lastTypeStatus = "";
    public static String lastMessage = "";

    private MqttManager() {

    }

    public static synchronized MqttManager getInstance() {
        // The nested holder class creates the instance the first time it is used.
        return InstanceHolder.instance;
    }

    public void enableLogin() {
        // Without this, subscribing still succeeds, but sendLogin returns before sending anything,
        // so no login reply ever comes.
        this.loginEnabled = true;
    }

    /**
     * 前台连接，确保 Activity 可用
     */
    public void connectWhenActive(boolean reconnect) {
        Activity activity = ActivityHolder.getActivity();
        // Only connects when a valid activity is shown. It passes allowConnect false, so this path
        // ignores connectionOpen and does not set it.
        if (activity == null || !ChatFlags.isValid(activity)) {
            return;
        }
        autoReconnect = reconnect;
        doConnect(false);
    }

    /**
     * 连接到 MQTT 服务
     */
    public void connect(boolean reconnect) {
        // autoReconnect is updated even when the open check below skips the connect, so a later
        // login built from buildLoginParams uses the new value.
        autoReconnect = reconnect;
        if (!isConnectionOpen()) {
            doConnect(true);
        }
    }

    /**
     * 强制连接
     */
    public void forceConnect(boolean reconnect) {
        // Makes the next login reply also send an InitCommand through handleLogin.
        sendInitAfterLogin = true;
        autoReconnect = reconnect;
        // The old connection is closed, so it cannot deliver messages twice next to the new one.
        disconnect();
        // If there was no connection to close, disconnect changes nothing, and an earlier
        // connectionOpen still blocks this connect.
        if (!isConnectionOpen()) {
            doConnect(true);
        }
    }

    /**
     * A call on a live connection returns first, so it shows no loading or connecting state that no
     * login reply would clear.
     */
    private void doConnect(boolean allowConnect) {
        if (this.connected && connection != null) {
            return;
        }
        showLoading();
        notifyConnecting();
        ChatFlags.resetFlag(false);
        String appId = ChatbotSdk.getInstance().getSettings().getAppId();
        String userId = ChatbotSdk.getInstance().getUserInfo().getUserId();
        // A null or empty user id falls back to the device id.
        if (userId == null || userId.equals("")) {
            userId = ChatbotSdk.getInstance().getDeviceInfo().getDeviceId();
        }
        // With unread messages the topic is keyed by the device id, while the client below is
        // still built with userId.
        if (ChatbotSdk.getInstance().hasUnread) {
            topicInfo = new TopicInfo(ChatbotSdk.getInstance().getDeviceInfo().getDeviceId(), appId);
        } else {
            topicInfo = new TopicInfo(userId, appId);
        }

        // Failures in building, binding or subscribing are only printed. The loading view shown
        // above stays up, since only a login reply hides it.
        try {
            MQTT mqtt = ChatFlags.buildClient(topicInfo, appId, userId);
            ChatFlags.applyFlags(autoReconnect, allowConnect);
            bindConnection(mqtt, allowConnect);
            // This must run after bindConnection, because it subscribes on the connection field
            // that bindConnection assigns.
            subscribeTopic();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyConnecting() {
        ChatFragment chatFragment = ActivityHolder.getChatFragment();
        if (chatFragment != null) {
            chatFragment.onConnecting();
        }
    }

    private void bindConnection(MQTT mqtt, final boolean allowConnect) {
        // A connection still connecting is closed, not left open beside the new one.
        disconnect();
        connection = mqtt.callbackConnection();
        final CallbackConnection own = connection;
        // The listener is created after the field is set, so its captured reference is this new
        // connection.
        connection.listener(new MqttListener());
        connection.connect(new Callback<Void>() {
            public void onSuccess(Void value) {
                mqttStatus = 1;
                LogHelper.getInstance().print("Elva connect onSuccess! mqttTypeStatus:" + mqttStatus);
            }

            public void onFailure(Throwable value) {
                mqttStatus = 0;
                LogHelper.print("Elva", "connect onFailure! mqttTypeStatus:" + mqttStatus);
                value.printStackTrace();
                // A failed connect is torn down only while a valid activity is shown; otherwise
                // the connection stays as is. A replaced connection leaves the new one alone.
                if (own == connection) {
                    disconnectWhenActive();
                }
            }
        });
        if (allowConnect) {
            // Marked open at once, before the connect succeeds, so further connect calls are
            // skipped while this one is pending.
            setConnectionOpen(true);
        }
    }

    private void subscribeTopic() {
        Topic[] topics = {
                new Topic(topicInfo.getSubscribeTopic(), QoS.AT_MOST_ONCE)
        };
        connection.subscribe(topics, new Callback<byte[]>() {
            public void onSuccess(byte[] qoses) {
                mqttStatus = 3;
                LogHelper.getInstance().print("Elva subscribe.onSuccess 订阅主题成功..." + topicInfo.getSubscribeTopic() + " mqttTypeStatus:" + mqttStatus);
                // Login goes out only once the reply topic is subscribed.
                sendLogin();
            }

            @Override
            public void onFailure(Throwable value) {
                // Neither a login nor a retry follows a failed subscribe.
                mqttStatus = 2;
                LogHelper.getInstance().print("Elva subscribe.onSuccess 订阅主题失败!" + value.getMessage() + "mqttTypeStatus:" + mqttStatus);
                value.printStackTrace();
            }
        });
    }

    private void sendLogin() {
        // Status 4 is set before the loginEnabled check, so it shows even when no login is sent.
        mqttStatus = 4;
        LogHelper.getInstance().print("Elva sendLoginCommand! mqttTypeStatus:" + mqttStatus);
        if (!loginEnabled) {
            return;
        }
        Map<String, Object> loginParams = ChatFlags.buildLoginParams(autoReconnect);
        // A null parameter map from buildLoginParams sends nothing.
        if (loginParams != null) {
            LoginCommand loginCommand = new LoginCommand(loginParams);
            sendCommand(loginCommand);
            pendingRequests.put(loginCommand.getName(), loginCommand);
        }
    }

    public void disconnectWhenActive() {
        Activity activity = ActivityHolder.getActivity();
        if (activity == null || !ChatFlags.isValid(activity)) {
            return;
        }
        disconnect();
    }

    /**
     * 断开 MQTT 连接
     */
    private void disconnect() {
        // With no connection, connected and connectionOpen keep their values.
        if (connection != null) {
            // This is cleared before the close, so the listener's onDisconnected for this
            // connection returns early.
            connected = false;
            // Closed, so connect and forceConnect may open a new one.
            setConnectionOpen(false);
            connection.disconnect(new Callback<Void>() {
                public void onSuccess(Void value) {
                    mqttStatus = 8;
                    LogHelper.getInstance().print("Elva mqtt disconnect onSuccess mqttTypeStatus:" + mqttStatus);
                }

                @Override
                public void onFailure(Throwable value) {
                    mqttStatus = 7;
                    LogHelper.getInstance().print("Elva mqtt disconnect onFailure mqttTypeStatus:" + mqttStatus);
                }
            });
            // The field is cleared without waiting for the disconnect callback, so a later
            // sendCommand returns early until a new connection is bound.
            connection = null;
        }
    }

    public void sendCommand(final SdkCallback callback) {
        if (connection == null) {
            return;
        }
        // A non-login command sent while not connected is dropped, not queued.
        if (connected || callback instanceof LoginCommand) {
            String content = JsonFileUtil.toJsonString(callback.getParams());
            LogHelper.getInstance().print("Elva sendToServer topic:" + topicInfo.getPublishTopic() + "/" + callback.getName());
            LogHelper.getInstance().print("Elva sendToServer json:" + content);
            try {
                // The topic is the publish topic plus "/" and the command name. The payload bytes
                // use the platform's default charset.
                connection.publish(topicInfo.getPublishTopic() + "/" + callback.getName(), content.getBytes(),
                        QoS.AT_MOST_ONCE, false, new Callback<Void>() {
                            public void onSuccess(Void value) {
                                LogHelper.getInstance().print("Elva sendToServer onSuccess " + callback.getName());
                                // Once a CloseEvent is published, the connection is closed if a
                                // valid activity is shown.
                                if (callback instanceof CloseEvent) {
                                    disconnectWhenActive();
                                }
                            }

                            @Override
                            public void onFailure(Throwable value) {
                                LogHelper.getInstance().print("Elva sendToServer onFailure " + callback.getName());
                                value.printStackTrace();
                            }
                        });
            } catch (IllegalStateException e) {
                // Only an IllegalStateException closes the connection; any other exception is just
                // printed.
                e.printStackTrace();
                disconnectWhenActive();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void registerCommand(SdkCallback callback) {
        // CloseEvent is not stored, so a reply carrying its name finds no callback.
        if (callback instanceof CloseEvent) {
            return;
        }
        pendingRequests.put(callback.getName(), callback);
    }

    private void handleMessage(Map<String, Object> result) {
        ChatFragment chatFragment = ActivityHolder.getChatFragment();

        if (result == null || chatFragment == null) {
            // With no chat fragment, every message is dropped. Only "alice.message.complete" and
            // "logout" also close the connection.
            if (result != null) {
                String cmd = (String) result.get("cmd");
                if (cmd != null && (cmd.equals("alice.message.complete") || cmd.equals("logout"))) {
                    disconnectWhenActive();
                }
            }
            return;
        }

        // The cast assumes parseMessage stored a JsonParams under "params"; any other type throws
        // a ClassCastException, which onPublish catches.
        JsonParams params = (JsonParams) result.get("params");
        String cmd = (String) result.get("cmd");
        // This check also keeps null out of the string switch below, which would throw on it.
        if (StringUtils.isEmpty(cmd)) {
            return;
        }

        switch (cmd) {
            case "login":
                handleLogin(cmd, params);
                break;
            case "pushChat":
                ChatFlags.handlePush(chatFragment, params);
                break;
            case "pushFormChat":
                ChatFlags.handleForm(chatFragment, params);
                break;
            case "pushOverflagChat":
                ChatFlags.handleOverflag(chatFragment, params);
                break;
            case "points.read.balance":
                handlePointsBalance(cmd, params);
                break;
            case "points.send.reward":
                handlePointsReward(cmd, params);
                break;
            default:
                // Every other command goes to whatever callback is waiting under its name.
                dispatchPending(cmd, params);
        }
    }

    private void handleLogin(String cmd, JsonParams params) {
        // The loading view is hidden even when no login callback is waiting.
        hideLoading();
        SdkCallback callback = pendingRequests.get(cmd);
        if (callback != null) {
            mqttStatus = 5;
            LogHelper.getInstance().print("Elva Mqtt responseLogin mqttTypeStatus:" + mqttStatus);
            callback.onResponse(params);
            // The callback is removed once answered, so a second login reply sets no status and
            // sends no init.
            pendingRequests.remove(cmd);
            // The flag is not cleared here, so every answered login after forceConnect sends an
            // init again.
            if (sendInitAfterLogin) {
                sendInitCommand();
            }
        }
    }

    private void showLoading() {
        ChatFragment chatFragment = ActivityHolder.getChatFragment();
        if (chatFragment != null) {
            chatFragment.showLoading();
        }
    }

    private void hideLoading() {
        ChatFragment chatFragment = ActivityHolder.getChatFragment();
        if (chatFragment != null) {
            chatFragment.hideLoading();
        }
    }

    private void sendInitCommand() {
        // The init carries the last message and type status from static fields, and it runs
        // through SdkManager instead of being published here.
        InitCommand command = new InitCommand(lastMessage, lastTypeStatus, anonymous);
        SdkManager.getInstance().runCallbackTask(command);
    }

    private void handlePointsBalance(String cmd, JsonParams params) {
        SdkCallback callback = pendingRequests.get(cmd);
        if (callback != null) {
            callback.onResponse(params);
            pendingRequests.remove(cmd);
        }
    }

    private void handlePointsReward(String cmd, JsonParams params) {
        SdkCallback callback = pendingRequests.get(cmd);
        if (callback != null) {
            callback.onResponse(params);
            pendingRequests.remove(cmd);
        }
    }

    private void dispatchPending(String cmd, JsonParams params) {
        // Map keys are unique, so the loop calls at most one callback before the entry is removed.
        // A reply with no waiting entry is dropped.
        if (pendingRequests.containsKey(cmd)) {
            Iterator<Map.Entry<String, SdkCallback>> pendingIter = pendingRequests.entrySet().iterator();
            while (pendingIter.hasNext()) {
                Map.Entry<String, SdkCallback> entry = pendingIter.next();
                if (entry.getKey().equals(cmd) && entry.getValue() != null) {
                    entry.getValue().onResponse(params);
                }
            }
            pendingRequests.remove(cmd);
        }
    }

    public static void setSessionId(String value) {
        sessionId = value;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setLang(String value) {
        lang = value;
    }

    public static String getLang() {
        return lang;
    }

    public static String getUserToken() {
        return userToken;
    }

    public static void setUserToken(String value) {
        userToken = value;
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static void setUserEmail(String value) {
        userEmail = value;
    }

    public static boolean getCustomFlag() {
        return customFlag;
    }

    public static void setCustomFlag(boolean value) {
        customFlag = value;
    }

    private static boolean isConnectionOpen() {
        return connectionOpen;
    }

    public static void setConnectionOpen(boolean value) {
        connectionOpen = value;
    }

    public static void setChatPath(String value) {
        chatPath = value;
    }

    public static String getChatPath() {
        return chatPath;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String value) {
        appVersion = value;
    }

    public static String getUserNickname() {
        return userNickname;
    }

    public static void setUserNickname(String value) {
        userNickname = value;
    }

    public static String getGameId() {
        return gameId;
    }

    public static void setGameId(String value) {
        gameId = value;
    }

    public static String getPlatform() {
        return platform;
    }

    public static void setPlatform(String value) {
        platform = value;
    }

    public static String getHelpUrl() {
        // Each URL is built by buildUrl, whose type number picks the page: 1 for help, 2 for a
        // section, 3 for a FAQ.
        return buildUrl(1);
    }

    public static String getSectionUrl(String helpSectionId) {
        return buildUrl(2) + "&sectionid=" + helpSectionId;
    }

    public static String getFaqUrl(String faqId) {
        return buildUrl(3) + "&faqid=" + faqId;
    }

    private static String buildUrl(int type) {
        String language = ChatConfig.getInstance().getLanguage();
        String appId = ChatbotSdk.getInstance().getSettings().getAppId();
        // For example, type 2 with language en, app id A and section 7 gives
        // faqUrl?type=2&l=en&appid=A&sectionid=7. All values are concatenated unencoded.
        return faqUrl + "?type=" + type + "&l=" + language + "&appid=" + appId;
    }

    public static void setFaqUrl(String value) {
        faqUrl = value;
    }

    public static boolean isRewardEnabled() {
        return rewardEnabled;
    }

    public static void setRewardEnabled(boolean value) {
        rewardEnabled = value;
    }

    public boolean isLoginEnabled() {
        return loginEnabled;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String value) {
        host = value;
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int value) {
        port = value;
    }

    public String getStatusText() {
        // Returns an empty string when connected, and "disconnect" otherwise.
        return connected ? "" : "disconnect";
    }

    private static class InstanceHolder {
        private static final MqttManager instance = new MqttManager();
    }

    /**
     * MQTT 监听回调
     */
    class MqttListener implements Listener {
        /**
         * Captured when the listener is built in bindConnection, right after the connection field
         * is assigned.
         */
        private final CallbackConnection own = connection;

        public void onDisconnected() {
            // A connection closed here (disconnect has cleared connected) or replaced must not
            // mark the new one disconnected.
            if (own != connection || !connected) {
                return;
            }
            mqttStatus = 0;
            connected = false;
            LogHelper.print("Elva", "MsgListener onDisconnected mqttTypeStatus:" + mqttStatus);
            // Up to the sixth connect, a drop only updates the state. After that, every drop also
            // closes the connection while a valid activity is shown.
            if (connectCount > 5) {
                disconnectWhenActive();
            }
        }

        public void onConnected() {
            mqttStatus = 1;
            LogHelper.print("Elva", "MsgListener onConnected mqttTypeStatus:" + mqttStatus);
            // Once set, sendCommand may publish commands other than login.
            connected = true;
            connectCount++;
        }

        public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
            // Decoded with the platform's default charset and logged before parsing.
            String message = new String(body.toByteArray());
            LogHelper.getInstance().print("Elva Mqtt onPublish Listener 接收成功! topic : " + topic.toString() + " ------ message : " + message);
            try {
                // The message is acknowledged before parsing, so a message that fails to parse or
                // to be handled is still acknowledged.
                ack.run();
                Map<String, Object> msgResult = ChatFlags.parseMessage(topic, body);
                if (msgResult != null) {
                    handleMessage(msgResult);
                }
            } catch (Exception e) {
                LogHelper.getInstance().print("Elva Mqtt onPublish response error:" + e.getMessage());
                e.printStackTrace();
            }
        }

        public void onFailure(Throwable value) {
            // Listener failures are only logged; the state is left unchanged.
            LogHelper.getInstance().print("Elva Mqtt onPublish Listener onFailure" + value.getMessage());
        }
    }
}
