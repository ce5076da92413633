/*
 * Holds the customer list for one meeting in the account-manager view: result code, message and
 * rows carrying three ids, meeting number, company, two staff names, inquiry time and a status
 * code with its name.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** accounttalkscustomer response. */
public class TalkMeetManagerCustomer {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private List<Customer> customers_list;

        public List<Customer> getCustomers_list() { return customers_list; }
    }

    public static class Customer {
        /**
         * crm_cid, ta_cid and tr_id sit side by side and none is derived from another here; a
         * caller must pick the one its next request expects.
         */
        private String crm_cid;
        private String ta_cid;
        private String tr_id;
        private String number;
        private String company_name;
        private String servuid_name;
        private String managerid_name;
        private String inquiry_time;
        // "0", "1", "2", "100"
        private String status;
        private String status_name;
        /**
         * Spelled sing_name here but sign_name in TalkMeetCustomer, so the two row types cannot
         * share one getter name.
         */
        private String sing_name;

        public String getCrm_cid() { return crm_cid; }
        public String getTa_cid() { return ta_cid; }
        public String getTr_id() { return tr_id; }
        public String getNumber() { return number; }
        public String getCompany_name() { return company_name; }
        public String getServuid_name() { return servuid_name; }
        public String getManagerid_name() { return managerid_name; }
        public String getInquiry_time() { return inquiry_time; }
        public String getStatus() { return status; }
        public String getStatus_name() { return status_name; }
        public String getSing_name() { return sing_name; }
    }
}
