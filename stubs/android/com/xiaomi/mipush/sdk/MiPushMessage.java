// Stand-in for the Xiaomi push SDK: one push message as handed to PushMessageReceiver.
package com.xiaomi.mipush.sdk;

/**
 * Holds only five strings. The real MiPushMessage also carries a message id, extras and more.
 */
public class MiPushMessage {
    private final String topic;
    private final String alias;
    private final String content;
    private final String title;
    private final String description;

    MiPushMessage(String topic, String alias, String content, String title, String description) {
        this.topic = topic;
        this.alias = alias;
        this.content = content;
        this.title = title;
        this.description = description;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "MiPushMessage{topic=" + topic + ", alias=" + alias + ", title=" + title
                + ", description=" + description + ", content=" + content + "}";
    }
}
