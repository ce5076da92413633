/*
 * Holds the reply listing colleagues a customer can be transferred to: result code, message, and
 * user rows of uid and username read through getters.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** transferlist response: colleagues a customer can be transferred to. */
public class Turnout_modles {
    private int result;
    private String message;
    private DataBean data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public DataBean getData() { return data; }

    public static class DataBean {
        private List<UserListBean> user_list;

        public List<UserListBean> getUser_list() { return user_list; }

        public static class UserListBean {
            /**
             * Both values are text, so a chosen uid is compared with equals, not ==.
             */
            private String uid;
            private String username;

            public String getUid() { return uid; }
            public String getUsername() { return username; }
        }
    }
}
