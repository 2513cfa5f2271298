package chattest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import chatserver.ChatHttpServer;
import chatserver.ChatMqttServer;

import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.model.ChatSession;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the chat window against the stand-in servers as a host app would. */
public final class ChatWindow {
    public static ChatHttpServer http;
    public static ChatMqttServer chat;
    public static FragmentActivity host;
    public static ActivityController<OPActivity> window;

    private ChatWindow() {
    }

    /** Starts the stand-ins (once per JVM), points MqttManager at them, clears the SDK's carried-over session state. */
    public static void servers() throws Exception {
        http = ChatHttpServer.shared();
        chat = ChatMqttServer.shared();
        MqttManager.setUserToken(http.host());
        MqttManager.setFaqUrl(http.url("/elva/mFAQ/show.aspx"));
        MqttManager.setHost("localhost");
        MqttManager.setPort(chat.port());
        // The SDK singleton outlives each test in this JVM, so a new empty session replaces
        // whatever user info an earlier test's login left on it.
        Field f = ChatbotSdk.class.getDeclaredField("userInfo");
        f.setAccessible(true);
        f.set(ChatbotSdk.getInstance(), new ChatSession());
        // connects counted since start: more than five turn a dropped connection into a full disconnect
        Field count = MqttManager.class.getDeclaredField("connectCount");
        count.setAccessible(true);
        // Reset to zero so a run of tests never piles up enough connects to reach that limit.
        count.set(MqttManager.getInstance(), 0);
        if (ActivityHolder.getActivity() != null) MqttManager.getInstance().disconnectWhenActive(); // an earlier window's chat
        // With no chat fragment held, close() returns at once after a test that never opened a
        // window.
        ActivityHolder.setFragment(null);
    }

    /** After a test that opened a window: waits (bounded) for its chat connection, then disconnects, so none outlives the test. */
    public static void close() throws InterruptedException {
        if (ActivityHolder.getChatFragment() == null) return;
        // An empty status text means the chat connection is up; after 5 s the loop gives up and
        // disconnects anyway.
        for (long end = System.currentTimeMillis() + 5000; !MqttManager.getInstance().getStatusText().isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        MqttManager.getInstance().disconnectWhenActive();
    }

    /** servers(), then a new host activity calls ChatbotSdk.init with app id "chatdemo" plus the given key/value pairs. */
    public static FragmentActivity init(String... keyValues) throws Exception {
        servers();
        Map<String, String> params = new HashMap<>();
        params.put("appId", "chatdemo");
        // Keys and values come in pairs: an odd trailing key is dropped, and a later pair can
        // replace appId.
        for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatbotSdk.getInstance().init(host, params);
        return host;
    }

    /** init(), sendInitRequest, waits for the started window, and builds it with extras added. */
    public static OPActivity open(Bundle extras) throws Exception {
        init();
        ChatbotSdk.getInstance().sendInitRequest();
        return started(extras);
    }

    /** Waits (bounded) for the OPActivity the host started, then sets that window up. */
    public static OPActivity started(Bundle extras) throws Exception {
        Intent intent;
        // Polls every 20 ms for up to 15 s; getNextStartedActivity consumes the intent, so each
        // window is taken once.
        for (long end = System.currentTimeMillis() + 15000; (intent = shadowOf(host).getNextStartedActivity()) == null && System.currentTimeMillis() < end; ) Thread.sleep(20);
        if (intent == null) throw new AssertionError("no window started");
        // Extras are put after the host's own, so a key given here replaces the same key set by
        // the SDK.
        if (extras != null) intent.putExtras(extras);
        window = Robolectric.buildActivity(OPActivity.class, intent).setup();
        // Runs the work that create and resume posted, so the returned window is already laid out.
        ShadowLooper.idleMainLooper();
        return window.get();
    }
}
