/*
 * Holds the deal-customer list reply: result code, message and customer rows. Each row carries
 * display text, coordinates, string flags and int flags. Two int flags are read differently:
 * getCan_add_visit turns 1 into true, while getTransfer_allowed returns the raw int. ifclose alone
 * has a setter, so it is the one field the app changes per row.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** customerlist response for deal customers (checkstatus 4,5,6). */
public class SingleCustomerModle {
    private int result;
    private String message;
    private DataBean data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public DataBean getData() { return data; }

    public static class DataBean {
        private List<CustomersListBean> customers_list;

        public List<CustomersListBean> getCustomers_list() { return customers_list; }

        public static class CustomersListBean {
            private String cid;
            private String name;
            private String addr;
            private String contactname;
            private String mobile;
            private String level;
            private String last_call_info;
            private String cityname;
            private String checkstatusname;
            private String username;
            private String tips;
            /**
             * Coordinates are text; a map or distance caller must parse lat and lng and cope with
             * null or empty values.
             */
            private String lat;
            private String lng;
            private String attend_str;
            private String deal_str;
            // "1" shows the expiry tag
            private String is_expire;
            /**
             * Read only as a boolean through getCan_add_visit, which is true for exactly 1; 0, 2
             * or any other value gives false.
             */
            private int can_add_visit;
            // non-zero shows "transfer"
            private int transfer_allowed;
            // app-side: 1 when the row is folded
            private int ifclose;

            public String getCid() { return cid; }
            public String getName() { return name; }
            public String getAddr() { return addr; }
            public String getContactname() { return contactname; }
            public String getMobile() { return mobile; }
            public String getLevel() { return level; }
            public String getLast_call_info() { return last_call_info; }
            public String getCityname() { return cityname; }
            public String getCheckstatusname() { return checkstatusname; }
            public String getUsername() { return username; }
            public String getTips() { return tips; }
            public String getLat() { return lat; }
            public String getLng() { return lng; }
            public String getAttend_str() { return attend_str; }
            public String getDeal_str() { return deal_str; }
            public String getIs_expire() { return is_expire; }
            public boolean getCan_add_visit() { return 1 == can_add_visit; }
            public int getTransfer_allowed() { return transfer_allowed; }
            public int getIfclose() { return ifclose; }
            /**
             * The value lives only on this row object; a freshly parsed response without this key
             * starts every row at 0, unfolded.
             */
            public void setIfclose(int ifclose) { this.ifclose = ifclose; }
        }
    }
}
