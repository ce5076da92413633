/*
 * Holds the message list reply: a result code, then data with the message rows and an unread
 * count. Each row has an int read flag and an int navigation flag that isNaveInfo turns into a
 * boolean; info carries a map title and coordinates only for rows where that flag is 1.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** messagelist response. */
public class NoticeModles {
    private int result;
    private DataBean data;

    public int getResult() { return result; }
    public DataBean getData() { return data; }

    public static class DataBean {
        private List<MessageListBean> message_list;
        /**
         * Sent as its own count beside the rows; it is not recomputed from the rows' is_read
         * values.
         */
        private int no_read_num;

        public List<MessageListBean> getMessage_list() { return message_list; }
        public int getNo_read_num() { return no_read_num; }

        public static class MessageListBean {
            private String id;
            private String title;
            private String content;
            private String addtime;
            // 1 read, 0 unread
            private int is_read;
            // 1: the notice carries a place to navigate to, in info
            private int naveInfo;
            private NaveInfo info;

            public String getId() { return id; }
            public String getTitle() { return title; }
            public String getContent() { return content; }
            public String getAddtime() { return addtime; }
            public int getIs_read() { return is_read; }
            /**
             * Any value other than 1 reads as false, including an absent field, which leaves the
             * int at 0.
             */
            public boolean isNaveInfo() { return 1 == naveInfo; }
            public NaveInfo getInfo() { return info; }
        }
    }

    /** Place of a navigation notice. */
    public static class NaveInfo {
        private String map_tit;
        private String lat;
        private String lng;

        public String getMap_tit() { return map_tit; }
        public String getLat() { return lat; }
        public String getLng() { return lng; }
    }
}
