/*
 * Holds the daily report list reply: result code and message, then data with report rows,
 * department filter rows and a draft count as text. Report rows give per-person call counts and a
 * status string. Department is an inner, non-static class, so building one by hand needs an
 * enclosing RibaoModel instance, as in outer.new Department(level, name).
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** reportlist response. */
public class RibaoModel {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private List<Report> report_list;
        private List<Department> department_list;
        /**
         * Text, not an int; a caller showing the count must parse it and handle null.
         */
        private String draft_count;

        public List<Report> getReport_list() { return report_list; }
        public List<Department> getDepartment_list() { return department_list; }
        public String getDraft_count() { return draft_count; }
    }

    public static class Report {
        private String uid;
        private String user_name;
        private String user_department;
        private String report_date;
        // "1" draft
        private String report_status;
        private String call_in_system;
        private String call_out_system;

        public String getUid() { return uid; }
        public String getUser_name() { return user_name; }
        public String getUser_department() { return user_department; }
        public String getReport_date() { return report_date; }
        public String getReport_status() { return report_status; }
        public String getCall_in_system() { return call_in_system; }
        public String getCall_out_system() { return call_out_system; }
    }

    /** A department filter row; the popup also builds its time rows as Department(4, label). */
    public class Department {
        private int level;
        private String department_name;
        private int area;
        private int place;
        private int ministry;

        /**
         * Sets only level and name; area, place and ministry stay 0, so hand-built rows such as
         * the popup's level-4 time rows carry no department ids.
         */
        public Department(int level, String department_name) {
            this.level = level;
            this.department_name = department_name;
        }

        public int getLevel() { return level; }
        public String getDepartment_name() { return department_name; }
        public int getArea() { return area; }
        public int getPlace() { return place; }
        public int getMinistry() { return ministry; }
    }
}
