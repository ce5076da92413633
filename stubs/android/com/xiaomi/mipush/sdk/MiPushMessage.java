// Stand-in for Xiaomi push: a received push message.
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Xiaomi's class, this stub has no setters.
 */
public class MiPushMessage {
    String content, topic, alias, userAccount;
    final Map<String, String> extra = new HashMap<>();

    public String getContent() { return content; }

    public String getTopic() { return topic; }

    public String getAlias() { return alias; }

    public String getUserAccount() { return userAccount; }

    public Map<String, String> getExtra() { return extra; }
}
