/*
 * Wraps a visit-list response: a message, an integer result code and a data section. VisitListData
 * holds two ordered string maps plus the list of VisitCustomerModel records. The class has no
 * logic beyond getters and setters.
 */
package com.obtania.salesmanage.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 拜访列表结果
 */

public class VisitListResultModel {
    public String message;
    public int result;
    public VisitListData data;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public VisitListData getData() {
        return data;
    }

    public void setData(VisitListData data) {
        this.data = data;
    }

    /**
     * Declared as a non-static inner class, so each instance is tied to an enclosing
     * VisitListResultModel and can only be created through one.
     */
    public class VisitListData {
        /**
         * LinkedHashMap keeps insertion order, so iterating these maps gives entries in the order
         * they were put in.
         */
        public LinkedHashMap<String, String> visit_time_list;
        public LinkedHashMap<String, String> visit_status_list;
        public List<VisitCustomerModel> list;

        public LinkedHashMap<String, String> getVisit_time_list() {
            return visit_time_list;
        }

        public void setVisit_time_list(LinkedHashMap<String, String> visit_time_list) {
            this.visit_time_list = visit_time_list;
        }

        public LinkedHashMap<String, String> getVisit_status_list() {
            return visit_status_list;
        }

        public void setVisit_status_list(LinkedHashMap<String, String> visit_status_list) {
            this.visit_status_list = visit_status_list;
        }

        public List<VisitCustomerModel> getList() {
            return list;
        }

        public void setList(List<VisitCustomerModel> list) {
            this.list = list;
        }
    }

}
