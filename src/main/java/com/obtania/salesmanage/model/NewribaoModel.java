/*
 * Holds one daily report for viewing or for a new report form: a result code and message, then
 * data with the report header and call counts and three lists of the day's own visits, visits as
 * assistant, and clock-ins. Assistlist adds nothing to Myvistlist, so one row binder can take
 * either list. PunchList is also the base of Myclocklistmodle.Punchlist.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** report (one daily report / new-report form) response. */
public class NewribaoModel {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private Report report;
        /**
         * The field is spelled myvisit_list while its row type is Myvistlist; the field name is
         * the one tied to the response key.
         */
        private List<Myvistlist> myvisit_list;
        private List<Assistlist> assist_list;
        /**
         * PunchList is the base of Myclocklistmodle.Punchlist, so adding a field here changes both
         * row types.
         */
        private List<PunchList> punch_list;

        public Report getReport() { return report; }
        public List<Myvistlist> getMyvisit_list() { return myvisit_list; }
        public List<Assistlist> getAssist_list() { return assist_list; }
        public List<PunchList> getPunch_list() { return punch_list; }
    }

    public static class Report {
        private String user_name;
        private String user_department;
        private String report_date;
        /**
         * amount1, amount1_1, amount2 and amount2_2 are text, not numbers; a caller doing
         * arithmetic must parse them and handle empty strings or null.
         */
        private String amount1;
        private String amount1_1;
        private String amount2;
        private String amount2_2;
        /**
         * The call_* counts are Strings too; call_in_system and call_out_system also appear on
         * each RibaoModel.Report list row.
         */
        private String call_in_system;
        private String call_follow;
        private String call_no_follow;
        private String call_no_answer;
        private String call_empty;
        private String call_out_system;
        private String summary;

        public String getUser_name() { return user_name; }
        public String getUser_department() { return user_department; }
        public String getReport_date() { return report_date; }
        public String getAmount1() { return amount1; }
        public String getAmount1_1() { return amount1_1; }
        public String getAmount2() { return amount2; }
        public String getAmount2_2() { return amount2_2; }
        public String getCall_in_system() { return call_in_system; }
        public String getCall_follow() { return call_follow; }
        public String getCall_no_follow() { return call_no_follow; }
        public String getCall_no_answer() { return call_no_answer; }
        public String getCall_empty() { return call_empty; }
        public String getCall_out_system() { return call_out_system; }
        public String getSummary() { return summary; }
    }

    /** A visit of the day (myvisit_list). */
    public static class Myvistlist {
        private String customername;
        private String username;
        private String assistname;
        private String typestr;
        private String visittime;
        private String addtime;
        // "1": has photos
        private String has_img;

        public String getCustomername() { return customername; }
        public String getUsername() { return username; }
        public String getAssistname() { return assistname; }
        public String getTypestr() { return typestr; }
        public String getVisittime() { return visittime; }
        public String getAddtime() { return addtime; }
        /**
         * Returns the raw flag; only "1" means photos, so test with "1".equals(getHas_img()) to
         * stay null-proof.
         */
        public String getHas_img() { return has_img; }
    }

    /** A visit of the day as assistant (assist_list); same fields. */
    public static class Assistlist extends Myvistlist {
    }

    /** A clock-in of the day (punch_list). */
    public static class PunchList {
        private String customername;
        private String customeraddr;
        private String addr;
        private String calltime;

        public String getCustomername() { return customername; }
        public String getCustomeraddr() { return customeraddr; }
        public String getAddr() { return addr; }
        public String getCalltime() { return calltime; }
    }
}
