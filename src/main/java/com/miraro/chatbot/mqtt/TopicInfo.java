package com.miraro.chatbot.mqtt;

/**
 * The MQTT topics of one player: the server writes to the subscribe topic, the player publishes
 * each command under publish topic + "/" + command name.
 */
public class TopicInfo {
    private final String subscribeTopic;
    private final String publishTopic;

    public TopicInfo(String id, String appId) {
        // Example: appId "a1" and id "p7" give "elva/a1/p7/down" to subscribe and "elva/a1/p7/up"
        // to publish.
        String base = "elva/" + appId + "/" + id;
        subscribeTopic = base + "/down";
        publishTopic = base + "/up";
    }

    public String getSubscribeTopic() {
        return subscribeTopic;
    }

    public String getPublishTopic() {
        return publishTopic;
    }
}
