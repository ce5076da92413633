/*
 * Holds one call-log row as plain strings behind getters and setters. Only calltime and username
 * substitute a placeholder when blank; every other getter returns whatever was set, including
 * null.
 */
package com.obtania.salesmanage.model;

public class CallLog {
         String id;
         String type;
         String calltime;
         String username;
         String callinfo;
         String status;
         String intentionstatus;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns 未填写 for null or empty, so callers never see a blank time, but they also cannot tell
     * a missing time from one stored with that text.
     */
    public String getCalltime() {
        if (calltime == null || calltime.isEmpty()) {
            return "未填写";
        }
        return calltime;
    }

    public void setCalltime(String calltime) {
        this.calltime = calltime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        if (username == null || username.isEmpty()) {
            return "未填写";
        }
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCallinfo() {
        return callinfo;
    }

    public void setCallinfo(String callinfo) {
        this.callinfo = callinfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIntentionstatus() {
        return intentionstatus;
    }

    public void setIntentionstatus(String intentionstatus) {
        this.intentionstatus = intentionstatus;
    }
}
