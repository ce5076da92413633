/*
 * Parsed into result, message and data. data carries the call-status options and an is_show flag
 * held as an int.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** addcalllog response (call-record form options). */
public class AddContactMdel {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private List<Callstatuslist> callstatus_list;
        private int is_show;

        public List<Callstatuslist> getCallstatus_list() { return callstatus_list; }
        public int getIs_show() { return is_show; }
    }

    /**
     * Non-static, unlike Data, so creating one in code needs an enclosing AddContactMdel instance.
     */
    public class Callstatuslist {
        private String callstatus;
        private String name;

        public String getCallstatus() { return callstatus; }
        public void setCallstatus(String callstatus) { this.callstatus = callstatus; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }
}
