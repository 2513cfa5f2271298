/*
 * Robolectric tests of the live chat with an agent: each opens the chat window through ChatWindow,
 * then works both ends, pushing server lines through ChatMqttServer and awaiting the commands the
 * client publishes. MqttManager's statics, the open connection and the SDK's unread state all
 * outlive a test, so reset() first runs after() and ChatWindow.servers(), then empties the
 * server's message queue. The helpers poll instead of blocking: waitFor and received idle the main
 * looper between tries so posted UI work and callbacks run, and each fails the test when its time
 * runs out.
 */
package chattest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatMqttServer;

import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.helper.ChatFlags;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.model.ChatSettings;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 6: the live chat with an agent over MQTT against the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    /**
     * The window the current test opened; after() pauses it only when it is set.
     */
    OPActivity op;
    ChatFragment chat;
    /**
     * The server-side id from the login, which addresses every pushed line.
     */
    String player;

    @Before
    public void reset() throws Exception {
        // Clears what an earlier test left before servers() points MqttManager at the test servers
        // again.
        after();
        ChatFlags.setUnread(false);
        ChatbotSdk.getInstance().setUnreadCount(0);
        ChatbotSdk.getInstance().setChatOpen(false);
        ChatWindow.servers();
        ChatWindow.chat.rewardEnabled = true;
        // Rewards are on unless a test turns them off, and clear() drops queued commands so
        // received() sees only this test's.
        ChatWindow.chat.clear();
    }

    @After
    public void after() {
        if (op != null) ChatWindow.window.pause(); // its network receiver stops
        op = null;
        if (ActivityHolder.getActivity() != null) MqttManager.getInstance().disconnectWhenActive();
        // A static flag, so it is reset here rather than left for the next test.
        MqttManager.sendInitAfterLogin = false;
    }

    /** Waits until the client has closed its connection, so the broker can take the same client id again. */
    void closed() throws Exception {
        // Status code 8 is awaited first, and the status text then confirms the disconnect.
        waitFor(() -> MqttManager.mqttStatus == 8);
        assertEquals("disconnect", MqttManager.getInstance().getStatusText());
    }

    /** Opens the chat window on its chat tab with the given show type and waits for the login. */
    ChatMqttServer.Message open(int showType, String... extras) throws Exception {
        after(); // a window's connection stays open until its chat is closed
        Bundle b = new Bundle();
        // Index 99 is beyond the tab count and is clamped to the last page, the chat page.
        b.putInt("showType", showType);
        b.putInt("defaultTabIndex", 99);
        // Extras come in key/value pairs; an odd trailing key has no value and is dropped.
        for (int i = 0; i + 1 < extras.length; i += 2) b.putString(extras[i], extras[i + 1]);
        op = ChatWindow.open(b);
        chat = ActivityHolder.getChatFragment();
        ChatMqttServer.Message login = received("login");
        // Every later push and assertion about the player uses this id from the login.
        player = login.player();
        // An empty status text is the same ready signal ChatWindow.close waits for.
        waitFor(() -> MqttManager.getInstance().getStatusText().isEmpty());
        return login;
    }

    View v(String id) {
        return op.findViewById(ResourceUtils.getResourceId(op, "id", id));
    }

    /**
     * Tries every 20 ms for up to 5 s, idling the main looper each round; the final idle runs UI
     * work posted by the event that made the condition true.
     */
    void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Up to 100 awaits of 50 ms each, about 5 s; idling before each lets the client publish work
     * queued on the main thread.
     */
    ChatMqttServer.Message received(String cmd) throws Exception {
        ChatMqttServer.Message m = null;
        for (int t = 0; t < 100 && m == null; t++) {
            ShadowLooper.idleMainLooper();
            m = ChatWindow.chat.await(cmd, 50);
        }
        assertNotNull(cmd + " not received", m);
        return m;
    }

    /** The rows the chat list shows. */
    List<ChatSettings> rows() {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) v("ab__msg_list");
        List<ChatSettings> out = new ArrayList<>();
        // Reads the adapter instead of the laid-out children, so rows scrolled off screen count
        // too; with no adapter the list is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) out.add((ChatSettings) list.getAdapter().getItem(i));
        return out;
    }

    String lastRow() {
        List<ChatSettings> r = rows();
        // Formatted as sender, colon, message, the form push() compares against; an empty list
        // gives an empty string.
        return r.isEmpty() ? "" : r.get(r.size() - 1).getSenderName() + ": " + r.get(r.size() - 1).getMessage();
    }

    void push(String nick, String msg) throws Exception {
        // Returns only once the pushed line is the last row shown.
        ChatWindow.chat.pushChat(player, nick, msg);
        waitFor(() -> lastRow().equals(nick + ": " + msg));
    }

    Object field(String name) throws Exception {
        // Private ChatFragment fields are read by reflection; a renamed field fails with
        // NoSuchFieldException.
        Field f = ChatFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(chat);
    }

    @Test
    public void conversationConnectsAndLogsIn() throws Exception {
        // without login enabled a connection sends nothing
        ChatWindow.init();
        Field enabled = MqttManager.class.getDeclaredField("loginEnabled");
        enabled.setAccessible(true);
        // With loginEnabled false, the 500 ms await below finding no login shows the connection
        // published nothing.
        enabled.set(MqttManager.getInstance(), false);
        MqttManager.getInstance().connect(true);
        waitFor(() -> MqttManager.getInstance().getStatusText().isEmpty());
        assertNull(ChatWindow.chat.await("login", 500));
        MqttManager.getInstance().disconnectWhenActive();

        // The player id is built by ChatMqttServer.player from the app id and the user id, and the
        // login carries all three given parameters.
        ChatMqttServer.Message login = open(3, "userId", "u61", "userName", "Ann", "serverId", "s9");
        assertEquals(ChatMqttServer.player("chatdemo", "u61"), player);
        assertEquals("chatdemo", login.params().getString("appId"));
        assertEquals("u61 Ann s9", login.params().getString("userId") + " " + login.params().getString("userName") + " " + login.params().getString("serverId"));
        // Once logged in, the input shows, the loading bar is gone and MqttManager holds the
        // login's session id.
        waitFor(() -> v("ab__input_edit").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v("pb_loading_op").getVisibility());
        assertEquals(login.sessionId(), MqttManager.getSessionId());

        // shown again on the live connection, the window shows no loading that no login would end
        Bundle again = new Bundle();
        again.putInt("showType", 3);
        again.putInt("defaultTabIndex", 99);
        // A second window on the still-open connection gets no new login, so the loop checks 25
        // times over about half a second that its loading bar never appears.
        ChatbotSdk.getInstance().sendInitRequest();
        op = ChatWindow.started(again);
        for (int i = 0; i < 25; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, v("pb_loading_op").getVisibility());
        }
        assertEquals(View.VISIBLE, v("ab__input_edit").getVisibility());
    }

    @Test
    public void agentLinesInConversationAndRobotWindow() throws Exception {
        open(3);
        push("Agent Bob", "Hello there");
        ChatWindow.chat.pushOverflagChat(player, "Agent Bob");
        // The overflag push adds a second row, of message type 10.
        waitFor(() -> rows().size() == 2 && rows().get(1).getMessageType() == 10);
        // Pipe-separated keywords and tags arrive as lists in the fragment's private fields.
        ChatWindow.chat.pushFormChat(player, "Bot", "Pick one", "refund|login", "pay|vip");
        waitFor(() -> lastRow().equals("Bot: Pick one"));
        assertEquals(List.of("refund", "login"), field("keywords"));
        assertEquals(List.of("pay", "vip"), field("tags"));

        // in the robot window a line raises the unread state and the tip shows the red dot
        ChatMqttServer.Message login = open(0, "userId", "u62", "showConversationFlag", "1", "parseId", "t7");
        assertEquals("t7", login.params().getString("parseId")); // the session token, not the conversation flag
        // The conversation tip shows with no red dot until a line arrives.
        assertEquals(View.VISIBLE, v("tv_op_conversation").getVisibility());
        assertEquals(View.GONE, v("iv_op_reddot_alert").getVisibility());
        ChatWindow.chat.pushChat(player, "Agent Bob", "Are you there?");
        // A line pushed outside agent mode counts as exactly one unread.
        waitFor(() -> ChatbotSdk.getInstance().hasUnread);
        assertEquals(1, ChatbotSdk.getInstance().getUnreadCount());
        assertFalse(chat.isAgentMode());
        assertEquals(View.VISIBLE, v("iv_op_reddot_alert").getVisibility());
        // Clicking the tip enters agent mode, shows the line and clears the red dot.
        v("tv_op_conversation").performClick();
        assertTrue(chat.isAgentMode());
        assertEquals("Agent Bob: Are you there?", lastRow());
        assertEquals(View.GONE, v("iv_op_reddot_alert").getVisibility());

        // leaving that conversation returns to the robot window, nothing is closed
        op.onBackPressed();
        // Lets the back handling posted to the main thread run.
        ShadowLooper.idleMainLooper();
        assertFalse(chat.isAgentMode());
        assertFalse(op.isFinishing());
        assertEquals(View.VISIBLE, v("tv_op_conversation").getVisibility());
        // No close command arrives within 300 ms.
        assertNull(ChatWindow.chat.await("close", 300));
    }

    @Test
    public void playerLineIsShownSentAndMarked() throws Exception {
        open(3, "userName", "Ann");
        EditText input = (EditText) v("ab__input_edit");
        input.append("I need help");
        v("ab__input_send_btn").performClick();
        // The line shows at once under the user name passed at open, before the server has seen
        // it.
        assertEquals("Ann: I need help", lastRow());
        ChatMqttServer.Message sent = received("chat.send");
        assertEquals("I need help", sent.params().getString("msg"));
        // imgFlag "0" marks a text line, sent with the current session id.
        assertEquals("0", sent.params().getString("imgFlag"));
        assertEquals(MqttManager.getSessionId(), sent.params().getString("sessionId"));
        // The row's state later turns 2 and it takes the session key of the sent message.
        waitFor(() -> rows().get(0).getState() == 2);
        assertEquals(sent.sessionKey(), rows().get(0).getSessionKey());
    }

    @Test
    public void rewardAfterAgentReply() throws Exception {
        // Turned off before open, so the first login carries rewards disabled.
        ChatWindow.chat.rewardEnabled = false;
        open(3);
        push("System", "Welcome");
        push("Agent Bob", "Hi");
        assertEquals(View.GONE, v("iv_conversation_reward").getVisibility()); // rewards off

        ChatWindow.chat.rewardEnabled = true;
        // A forced reconnect logs in again, and that login picks up rewards now enabled.
        MqttManager.getInstance().forceConnect(true);
        received("login");
        waitFor(MqttManager::isRewardEnabled);
        // A System line alone leaves the reward button hidden; the agent line after it shows the
        // button.
        push("System", "Agent left");
        assertEquals(View.GONE, v("iv_conversation_reward").getVisibility());
        push("Agent Bob", "Anything else?");
        assertEquals(View.VISIBLE, v("iv_conversation_reward").getVisibility());

        ChatWindow.chat.rewardAnswer = new CountDownLatch(1); // the answer comes after the click has opened the dialog
        v("iv_conversation_reward").performClick();
        // Released only after the click, so the dialog opens before the answer fills it.
        ChatWindow.chat.rewardAnswer.countDown();
        assertEquals(MqttManager.getSessionId(), received("points.send.reward").params().getString("sessionId"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(ResourceUtils.getResourceId(op, "id", "tv_op_dialog"));
        // The dialog text is filled later, when the answer arrives.
        waitFor(() -> text.getText().length() > 0);
        assertTrue(dialog.isShowing());
        assertEquals("+10 points", text.getText().toString());
        dialog.dismiss();
    }

    @Test
    public void closeDisconnects() throws Exception {
        // Back in the agent window sends close with type 2, finishes the window and clears the
        // chat fragment before the connection closes.
        open(3);
        op.onBackPressed();
        ChatMqttServer.Message close = received("close");
        assertEquals(2, close.params().getInt("type"));
        assertTrue(op.isFinishing());
        assertNull(ActivityHolder.getChatFragment());
        closed();

        // with no chat window open, the server's logout or completion ends the connection
        for (String cmd : List.of("logout", "alice.message.complete")) {
            // With no window open, startChatSession connects and logs in; the server then sends
            // logout or completion, and each must close the connection.
            ChatbotSdk.getInstance().startChatSession();
            ChatMqttServer.Message login = received("login");
            waitFor(() -> MqttManager.getInstance().getStatusText().isEmpty());
            ChatWindow.chat.send(login.player(), cmd, Map.of());
            closed();
        }
    }

    @Test
    public void reconnectSendsPendingLineAndNetworkReturnReconnects() throws Exception {
        open(3);
        ((EditText) v("ab__input_edit")).append("lost line");
        v("ab__input_send_btn").performClick();
        received("chat.send");
        // The forced reconnect logs in again, and the following init carries the line sent before
        // it, under the new login's session id.
        MqttManager.getInstance().forceConnect(true);
        ChatMqttServer.Message login = received("login");
        ChatMqttServer.Message init = received("init");
        assertEquals("lost line", init.params().getString("msg"));
        assertEquals(login.sessionId(), init.sessionId());

        ConnectivityManager cm = (ConnectivityManager) op.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        try {
            // No active network plus a connectivity broadcast; the finally restores the network
            // even if a step throws, so later tests keep it.
            shadowOf(cm).setActiveNetworkInfo(null);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        // The broadcast with the network back must bring a new login.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        received("login");
        waitFor(() -> MqttManager.getInstance().getStatusText().isEmpty());
    }
}
