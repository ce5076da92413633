/*
 * Holds the customer list for one meeting in the sales view: result code, message, and rows with
 * contact details, attendance and deal text, a status code with its name, a sign name and a click
 * flag. All row fields are Strings with getters only.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** saletalkscustomer response. */
public class TalkMeetCustomer {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private List<Customers> customers_list;

        public List<Customers> getCustomers_list() { return customers_list; }
    }

    public static class Customers {
        private String cid;
        private String name;
        private String tips;
        private String contactname;
        private String mobile;
        private String addr;
        private String attend_str;
        private String deal_str;
        // "0" not signed up, "1" signed, "2" attended
        private String status;
        private String status_name;
        private String sign_name;
        /**
         * A text flag, like open_click on TalkMeet.TalkRelation meeting rows.
         */
        private String open_click;

        public String getCid() { return cid; }
        public String getName() { return name; }
        public String getTips() { return tips; }
        public String getContactname() { return contactname; }
        public String getMobile() { return mobile; }
        public String getAddr() { return addr; }
        public String getAttend_str() { return attend_str; }
        public String getDeal_str() { return deal_str; }
        /**
         * Compare with "0", "1" or "2" as text; null matches none of them.
         */
        public String getStatus() { return status; }
        public String getStatus_name() { return status_name; }
        public String getSign_name() { return sign_name; }
        public String getOpen_click() { return open_click; }
    }
}
