// Stand-in for Xiaomi push: the result of a push command such as "register" or "set-alias".
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    String command;
    List<String> commandArguments;
    long resultCode;

    public String getCommand() { return command; }

    public List<String> getCommandArguments() { return commandArguments; }

    public long getResultCode() { return resultCode; }
}
