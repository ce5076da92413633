/*
 * Holds the meeting list reply for the sales view: result code and message, then a title, two
 * filter option lists and the meeting rows. Status is the shared {key, name} option type; TimeKey
 * here and the filter types in ManagerTalkMeet extend it without adding fields, and
 * ManagerTalkMeet.Talk extends Talk. Each Talk row lists my signed-up customers as TalkRelation
 * rows with click and deal fields as text.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** saletalkslist (sales / member-manager meeting list) response. */
public class TalkMeet {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private String title;
        private List<Status> status_list;
        private List<TimeKey> time_key_list;
        private List<Talk> talks_list;

        public String getTitle() { return title; }
        public List<Status> getStatus_list() { return status_list; }
        public List<TimeKey> getTime_key_list() { return time_key_list; }
        public List<Talk> getTalks_list() { return talks_list; }
    }

    /** A {key, name} filter option. */
    public static class Status {
        private String key;
        private String name;

        /**
         * Keys are text even when they look numeric, so filter matching compares strings with
         * equals.
         */
        public String getKey() { return key; }
        public String getName() { return name; }
    }

    /**
     * Adds nothing to Status, so code written for Status options handles time filters too.
     */
    public static class TimeKey extends Status {
    }

    public static class Talk {
        private String id;
        private String number;
        private String start_time;
        private String product_name;
        private String purchase_name;
        private String host_name;
        // "1": new
        private String new_talks;
        // "2" cancelled, "3" held
        private String status;
        private String pdf;
        private List<TalkRelation> talks_relation;

        public String getId() { return id; }
        public String getNumber() { return number; }
        public String getStart_time() { return start_time; }
        public String getProduct_name() { return product_name; }
        public String getPurchase_name() { return purchase_name; }
        public String getHost_name() { return host_name; }
        public String getNew_talks() { return new_talks; }
        /**
         * Compared as text; "2" and "3" are the documented values, and anything else, including
         * null, matches neither.
         */
        public String getStatus() { return status; }
        public String getPdf() { return pdf; }
        public List<TalkRelation> getTalks_relation() { return talks_relation; }
    }

    /** One of my customers signed up for the meeting. */
    public static class TalkRelation {
        private String cid;
        private String name;
        private String status_name;
        /**
         * is_click and open_click are String flags, not booleans; compare the text rather than
         * parsing it.
         */
        private String is_click;
        private String open_click;
        private String open_str;
        private String deal;
        private String deal_str;

        public String getCid() { return cid; }
        public String getName() { return name; }
        public String getStatus_name() { return status_name; }
        public String getIs_click() { return is_click; }
        public String getOpen_click() { return open_click; }
        public String getOpen_str() { return open_str; }
        public String getDeal() { return deal; }
        public String getDeal_str() { return deal_str; }
    }
}
