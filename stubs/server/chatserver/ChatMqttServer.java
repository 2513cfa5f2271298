// Stands in for the chat service's MQTT side: an in-process moquette broker on localhost plus the
// chat server. Players publish params JSON to "<base>/up/<cmd>" and get {"cmd":..,"params":{..}} on
// "<base>/down" (base = "elva/<appId>/<id>", see mqtt.TopicInfo). The server answers login with a new
// session id and the reward flag, acknowledges every other message with the session id and a new
// key, answers the points commands, and hands the players' messages to the agent side (a test or
// the example), which pushes agent lines back with pushChat/pushFormChat/pushOverflagChat/send.
package chatserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ChatMqttServer extends AbstractInterceptHandler {
    /** A player's message as the agent side sees it; player is the topic base to answer to. */
    public record Message(String player, String cmd, JSONObject params, String sessionId, String sessionKey) {}

    /** Every message received, in order; await takes from pending. */
    public final List<Message> received = new CopyOnWriteArrayList<>();
    private final LinkedList<Message> pending = new LinkedList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> balances = new ConcurrentHashMap<>();
    private final Set<String> rewarded = ConcurrentHashMap.newKeySet();
    private final Server broker = new Server();
    /** What login answers (reward on/off) and what one reward is worth; set by the agent side. */
    public volatile boolean rewardEnabled = true;
    public volatile int rewardPoints = 10;
    /** When set, the reward answer waits (up to 10 s) until the agent side counts it down: a slow network. */
    public volatile CountDownLatch rewardAnswer;
    private static ChatMqttServer shared;

    /** One server for the whole test JVM, started on first use. */
    public static synchronized ChatMqttServer shared() throws Exception {
        return shared != null ? shared : (shared = start());
    }

    public static ChatMqttServer start() throws Exception {
        ChatMqttServer chat = new ChatMqttServer();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "0");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false"); // moquette would report to its makers otherwise
        p.setProperty("netty.mqtt.message_size", "1048576");
        chat.broker.startServer(new MemoryConfig(p), List.of(chat));
        return chat;
    }

    /** The broker's port, what MqttManager.setPort takes (host: "localhost"). */
    public int port() {
        return broker.getPort();
    }

    @Override
    public String getID() {
        return "chatserver";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        try {
            String topic = msg.getTopicName();
            int up = topic.lastIndexOf("/up/");
            if (up > 0) handle(topic.substring(0, up), topic.substring(up + 4), msg.getPayload().toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onPublish(msg);
        }
    }

    private void handle(String player, String cmd, String body) throws Exception {
        JSONObject params = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        String sid = sessions.getOrDefault(player, ""), key = "";
        switch (cmd) {
            case "login":
                sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(player, sid);
                send(player, cmd, Map.of("sessionId", sid, "reward", rewardEnabled ? 1 : 0));
                break;
            case "points.send.reward":
                CountDownLatch hold = rewardAnswer;
                if (hold != null) hold.await(10, TimeUnit.SECONDS);
                int points = sid.isEmpty() || !rewarded.add(sid) ? 0 : rewardPoints;
                int balance = balances.merge(player, points, Integer::sum);
                send(player, cmd, Map.of("code", points > 0 ? 0 : 1, "points", points, "balance", balance,
                        "msg", points > 0 ? "+" + points + " points" : "Already rewarded"));
                break;
            case "points.read.balance":
                send(player, cmd, Map.of("balance", balances.getOrDefault(player, 0)));
                break;
            case "close":
                sessions.remove(player);
                break;
            default:
                key = UUID.randomUUID().toString().replace("-", "");
                send(player, cmd, Map.of("sessionId", sid, "sessionKey", key));
        }
        synchronized (pending) {
            Message m = new Message(player, cmd, params, sid, key);
            received.add(m);
            pending.add(m);
            pending.notifyAll();
        }
    }

    /** Forgets the messages received so far (between tests). */
    public void clear() {
        synchronized (pending) {
            received.clear();
            pending.clear();
        }
    }

    /** Takes the next message of this command not taken yet, waiting up to ms; null when none came. */
    public Message await(String cmd, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (pending) {
            while (true) {
                for (Iterator<Message> it = pending.iterator(); it.hasNext(); ) {
                    Message m = it.next();
                    if (m.cmd.equals(cmd)) {
                        it.remove();
                        return m;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                pending.wait(left);
            }
        }
    }

    /** The topic base of a player (what Message.player holds), as mqtt.TopicInfo builds it. */
    public static String player(String appId, String id) {
        return "elva/" + appId + "/" + id;
    }

    /** An agent's line. */
    public void pushChat(String player, String nickname, String msg) {
        send(player, "pushChat", Map.of("nickname", nickname, "msg", msg));
    }

    /** A bot form line with keywords and tags ("a|b"). */
    public void pushFormChat(String player, String nickname, String msg, String keywords, String tags) {
        send(player, "pushFormChat", Map.of("nickname", nickname, "msg", msg, "keywords", keywords, "tags", tags));
    }

    /** An agent has joined the conversation. */
    public void pushOverflagChat(String player, String nickname) {
        send(player, "pushOverflagChat", Map.of("nickname", nickname));
    }

    /** Any command to the player's topic, e.g. "logout" or "alice.message.complete" with Map.of(). */
    public void send(String player, String cmd, Map<String, ?> params) {
        String json = new JSONObject(Map.of("cmd", cmd, "params", new JSONObject(params))).toString();
        broker.internalPublish(MqttMessageBuilders.publish().topicName(player + "/down").retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(), getID());
    }
}
