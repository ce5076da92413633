/*
 * Reuses TalkMeet shapes for the account-manager meeting list: three filter lists whose rows are
 * plain {key, name} options, and meeting rows that extend TalkMeet.Talk with two extra fields. The
 * nested Manager here is a different type from the top-level Manager model, so imports must pick
 * the right one.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** accounttalkslist (account-manager meeting list) response. */
public class ManagerTalkMeet {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private List<Status> status_list;
        private List<Manager> manager_list;
        private List<TimeKey> time_key_list;
        private List<Talk> talks_list;

        public List<Status> getStatus_list() { return status_list; }
        public List<Manager> getManager_list() { return manager_list; }
        public List<TimeKey> getTime_key_list() { return time_key_list; }
        public List<Talk> getTalks_list() { return talks_list; }
    }

    // {key, name} filter options
    public static class Status extends TalkMeet.Status {
    }

    public static class Manager extends TalkMeet.Status {
    }

    public static class TimeKey extends TalkMeet.Status {
    }

    public static class Talk extends TalkMeet.Talk {
        // customers that can still sign up
        private String count;
        private String service_name;

        /**
         * count is text, so a caller checking whether any customer can still sign up must parse it
         * and handle null.
         */
        public String getCount() { return count; }
        public String getService_name() { return service_name; }
    }
}
