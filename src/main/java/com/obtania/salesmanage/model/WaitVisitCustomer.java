/*
 * Holds one customer row that several lists share, exposed only through getters, with no setters
 * or constructor. Most values are passed back exactly as stored. The exceptions are four of the
 * five right flags, whose getters turn the stored 1/0 into a boolean. Coordinates and times stay
 * strings, so callers parse them where they need numbers.
 */
package com.obtania.salesmanage.model;

/**
 * A customer row of the account-manager lists (accountcustomerlist) and the member-manager lists
 * (membermanagercustomer); each list fills its own subset of the fields.
 */
public class WaitVisitCustomer {
    private String cid;
    private String crm_cid;
    private String ta_cid;
    private String name;
    private String addr;
    private String domain;
    private String agency_name;
    private String managerid_name;
    private String contactname;
    private String mobile;
    private String tel;
    private String cityname;
    /**
     * Coordinates are strings, so a map caller must parse lat and lng and handle an empty or
     * missing value itself.
     */
    private String lat;
    private String lng;
    private int mine;
    private String latest_time;
    private String last_time;
    private String onlinetime;
    // 1 over target, 0 met, -1 under
    private int qualified_num;
    private int term_target;
    private int term_actual;
    private int scm_status;
    private String scm_status_name;
    // rights, sent as 1/0
    private int can_add_clock;
    private int can_add_plan;
    private int can_add_record;
    private int can_add_visit;
    private int can_view_detail;

    public String getCid() { return cid; }
    public String getCrm_cid() { return crm_cid; }
    public String getTa_cid() { return ta_cid; }
    public String getName() { return name; }
    public String getAddr() { return addr; }
    public String getDomain() { return domain; }
    public String getAgency_name() { return agency_name; }
    public String getManagerid_name() { return managerid_name; }
    public String getContactname() { return contactname; }
    public String getMobile() { return mobile; }
    public String getTel() { return tel; }
    public String getCityname() { return cityname; }
    public String getLat() { return lat; }
    public String getLng() { return lng; }
    public int getMine() { return mine; }
    public String getLatest_time() { return latest_time; }
    public String getLast_time() { return last_time; }
    public String getOnlinetime() { return onlinetime; }
    public int getQualified_num() { return qualified_num; }
    public int getTerm_target() { return term_target; }
    public int getTerm_actual() { return term_actual; }
    public int getScm_status() { return scm_status; }
    public String getScm_status_name() { return scm_status_name; }
    /**
     * Only a stored 1 gives true. A 0, the unset default of 0, or any other number gives false.
     */
    public boolean getCan_add_clock() { return 1 == can_add_clock; }
    public boolean getCan_add_plan() { return 1 == can_add_plan; }
    public boolean getCan_add_record() { return 1 == can_add_record; }
    public boolean getCan_add_visit() { return 1 == can_add_visit; }
    /**
     * Unlike the four getters above, this right comes back as the raw int, so a caller must
     * compare it with 1 itself.
     */
    public int getCan_view_detail() { return can_view_detail; }
}
