/*
 * Holds the visit-plan list reply: result code, then data with plan rows, three key/label option
 * maps, visitor and assistor pickers, and customer cities. The maps are LinkedHashMap, so
 * iterating them keeps insertion order, which a filter menu can rely on. VisitApply rows are
 * Serializable for Intent extras and have setters for assistant, status and the four button flags,
 * so a screen can update a row in place after an action. Saler and AddressBean expose public
 * fields with no accessors.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/** visitapply (visit-plan list) response. */
public class VisitApplyListResultModel {
    private int result;
    private Data data;

    public int getResult() { return result; }
    public Data getData() { return data; }

    public static class Data {
        private List<VisitApply> list;
        private LinkedHashMap<String, String> visit_time_list;
        private LinkedHashMap<String, String> apply_status_list;
        private LinkedHashMap<String, String> apply_assist_list;
        private List<Saler> visitor_list;
        private List<Saler> assistor_list;
        /**
         * Rows are AddressBean items of parent_id and province_name, read directly from the public
         * fields.
         */
        private List<AddressBean> custcity;

        public List<VisitApply> getList() { return list; }
        public LinkedHashMap<String, String> getVisit_time_list() { return visit_time_list; }
        public LinkedHashMap<String, String> getApply_status_list() { return apply_status_list; }
        public LinkedHashMap<String, String> getApply_assist_list() { return apply_assist_list; }
        public List<Saler> getVisitor_list() { return visitor_list; }
        public List<Saler> getAssistor_list() { return assistor_list; }
        public List<AddressBean> getCustcity() { return custcity; }
    }

    /** One visit plan; goes through Intent extras. */
    public static class VisitApply implements Serializable {
        private String id;
        private String cid;
        private String customer_name;
        /**
         * cn_addr and addr are two separate address strings; neither is derived from the other
         * here.
         */
        private String cn_addr;
        private String addr;
        private String lat;
        private String lng;
        private String apply_username;
        private String visit_time;
        private String visit_content;
        private String assist_username;
        private String apply_status;
        private String status_name;
        // 1 shows the button
        private int but_claim;
        /**
         * but_cancel, e_clock_in and btn_confirm follow the same rule as but_claim: 1 shows the
         * matching control, and an absent field leaves 0, hidden.
         */
        private int but_cancel;
        private int e_clock_in;
        private int btn_confirm;

        public String getId() { return id; }
        public String getCid() { return cid; }
        public String getCustomer_name() { return customer_name; }
        public String getCn_addr() { return cn_addr; }
        public String getAddr() { return addr; }
        /**
         * lat and lng are text; map callers must parse them and handle null or empty.
         */
        public String getLat() { return lat; }
        public String getLng() { return lng; }
        public String getApply_username() { return apply_username; }
        public String getVisit_time() { return visit_time; }
        public String getVisit_content() { return visit_content; }
        public String getAssist_username() { return assist_username; }
        /**
         * hasAssistant() reads this field: null or "" mean unclaimed and any other text, even a
         * single space, means claimed, so setting a name here marks the row claimed.
         */
        public void setAssist_username(String assist_username) { this.assist_username = assist_username; }
        public void setApply_status(String apply_status) { this.apply_status = apply_status; }
        public void setStatus_name(String status_name) { this.status_name = status_name; }
        public int getBut_claim() { return but_claim; }
        public void setBut_claim(int but_claim) { this.but_claim = but_claim; }
        public int getBut_cancel() { return but_cancel; }
        public void setBut_cancel(int but_cancel) { this.but_cancel = but_cancel; }
        public int getE_clock_in() { return e_clock_in; }
        public void setE_clock_in(int e_clock_in) { this.e_clock_in = e_clock_in; }
        public int getBtn_confirm() { return btn_confirm; }
        public void setBtn_confirm(int btn_confirm) { this.btn_confirm = btn_confirm; }

        /** Claimed: an assistant name is set. */
        public boolean hasAssistant() { return assist_username != null && assist_username.length() > 0; }
    }

    public static class Saler {
        public String uid;
        public String name;
    }

    public static class AddressBean {
        public String parent_id;
        public String province_name;
    }
}
