/*
 * Mirrors a visit clock list response: a message, an integer result and a Data block that holds
 * Punchlist entries and visit_time_list. Each Punchlist carries a customer name, address, call
 * time and its own list of Punch records with address, time and distance. Data, Punchlist and
 * Punch are inner classes, so code that creates one directly needs an enclosing instance, as in
 * outer.new Data().
 */
package com.obtania.salesmanage.model;

import java.util.LinkedHashMap;
import java.util.List;

public class MyVisitClockListModel {

    public String message;    public int result;    public MyVisitClockListModel.Data data;
    public String getMessage() { return message;}
    public void setMessage(String message) {this.message = message;}
    public int getResult() {return result;}
    public void setResult(int result) {this.result = result;}
    public MyVisitClockListModel.Data getData() {return data;}
    public void setData(MyVisitClockListModel.Data data) {this.data = data;}

    public class Data {
        /**
         * visit_time_list is a LinkedHashMap, so iterating it keeps the order in which its keys
         * were inserted.
         */
        public List<Punchlist> list;        public LinkedHashMap<String,String> visit_time_list;
        public LinkedHashMap<String, String> getVisit_time_list() { return visit_time_list;}
        public void setVisit_time_list(LinkedHashMap<String, String> visit_time_list) {this.visit_time_list = visit_time_list;}
        public List<Punchlist> getList() {return list;}
        public void setList(List<Punchlist> list) {this.list = list;}
    }
    /**
     * One entry of Data.list, grouping a customer's Punch records in call_log_list.
     */
    public class Punchlist {
        public String customer_name;        public String addr;
        public String call_time;        public List<Punch> call_log_list;
        /**
         * isShowAll starts false; setShowAll and direct writes to the public field change the same
         * value.
         */
        public boolean isShowAll;
        public String getCustomer_name() {
            return customer_name;
        }
        public void setCustomer_name(String customer_name) {
            this.customer_name = customer_name;
        }
        public String getAddr() {
            return addr;
        }
        public void setAddr(String addr) {
            this.addr = addr;
        }
        public String getCall_time() {
            return call_time;
        }
        public void setCall_time(String call_time) {
            this.call_time = call_time;
        }
        public List<Punch> getCall_log_list() {
            return call_log_list;
        }
        public void setCall_log_list(List<Punch> call_log_list) {
            this.call_log_list = call_log_list;
        }
        public boolean isShowAll() {
            return isShowAll;
        }
        public void setShowAll(boolean showAll) {
            isShowAll = showAll;
        }
    }
    public class Punch {
        /**
         * call_distance is kept as a string, so callers must parse it before doing arithmetic.
         */
        public String addr;        public String call_time;  public String call_distance;
        /**
         * The same per-item isShowAll flag as on Punchlist, held separately for each Punch.
         */
        public boolean isShowAll;
        public String getAddr() {
            return addr;
        }
        public void setAddr(String addr) {
            this.addr = addr;
        }
        public String getCall_time() {
            return call_time;
        }
        public void setCall_time(String call_time) {
            this.call_time = call_time;
        }
        public String getCall_distance()    {
            return call_distance;
        }
        public void setCall_distance(String call_distance) {
            this.call_distance = call_distance;
        }
        public boolean isShowAll() {
            return isShowAll;
        }
        public  void setShowAll(boolean showAll) {
            isShowAll = showAll;
        }
    }
}
