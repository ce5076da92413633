/*
 * Holds the reply for quitting a meeting: result code, message, and data with the meeting's name
 * and domain plus the give-up reasons as key/value pairs.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** accounttalksquit response. */
public class GiveUpMeeting {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private String name;
        private String domain;
        private List<Quit> quit_list;

        public String getName() { return name; }
        public String getDomain() { return domain; }
        public List<Quit> getQuit_list() { return quit_list; }
    }

    /** A reason for giving up; key "6" needs a remark. */
    public static class Quit {
        /**
         * A String, so the reason needing a remark is matched as the text "6", not the number 6.
         */
        private String key;
        private String value;

        public String getKey() { return key; }
        public String getValue() { return value; }
    }
}
