/*
 * Holds one visit record with every value kept as a string, the time and the status included. The
 * class has only getters and no setters or constructor, so its private fields are filled by
 * whatever writes them directly.
 */
package com.obtania.salesmanage.model;

/** A visit row of the member-manager customer detail (visit_logs_list). */
public class VisitMemCusLog {
    private String id;
    private String cid;
    private String username;
    private String type_name;
    private String visit_time;
    // numeric string: 1, 2, ...
    private String visit_status;
    private String visit_status_msg;

    public String getId() { return id; }
    public String getCid() { return cid; }
    public String getUsername() { return username; }
    public String getType_name() { return type_name; }
    public String getVisit_time() { return visit_time; }
    /**
     * Returns the raw numeric string as received, so callers compare or parse it themselves.
     */
    public String getVisit_status() { return visit_status; }
    public String getVisit_status_msg() { return visit_status_msg; }
}
