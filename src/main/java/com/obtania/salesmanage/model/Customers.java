/*
 * Holds a customer's identity, contact details, address, category, status code, position and
 * display texts. It has an empty constructor and one taking the first twelve fields. attend_str,
 * deal_str, can_add_visit and customer_role have no setters. A row built with the second
 * constructor keeps them at null or 0.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;

/**
 * A customer row of the customer lists and maps; goes through Intent extras, so Serializable.
 */
public class Customers implements Serializable {
    private String cid;
    private String name;
    private String contactname;
    private String mobile;
    private String tel;
    private String addr;
    private String catename;
    private int checkstatus;
    private int gps_id;
    /**
     * Coordinates are strings; callers must parse them, and handle null or empty values, before
     * using them as a position.
     */
    private String lat;
    private String lng;
    private String tips;
    private String attend_str;
    private String deal_str;
    private int can_add_visit;
    private int can_view_detail;
    private String latest_time;
    private String manager_name;
    private CustomerRole customer_role;

    public Customers() {
    }

    public Customers(String cid, String name, String contactname, String mobile, String tel, String addr, String catename,
                     int checkstatus, int gps_id, String lat, String lng, String tips) {
        this.cid = cid;
        this.name = name;
        this.contactname = contactname;
        this.mobile = mobile;
        this.tel = tel;
        this.addr = addr;
        this.catename = catename;
        this.checkstatus = checkstatus;
        this.gps_id = gps_id;
        this.lat = lat;
        this.lng = lng;
        this.tips = tips;
    }

    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getContactname() { return contactname; }
    public void setContactname(String contactname) { this.contactname = contactname; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getAddr() { return addr; }
    public void setAddr(String addr) { this.addr = addr; }
    public String getCatename() { return catename; }
    public void setCatename(String catename) { this.catename = catename; }
    public int getCheckstatus() { return checkstatus; }
    public void setCheckstatus(int checkstatus) { this.checkstatus = checkstatus; }
    public int getGps_id() { return gps_id; }
    public void setGps_id(int gps_id) { this.gps_id = gps_id; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLng() { return lng; }
    public void setLng(String lng) { this.lng = lng; }
    public String getTips() { return tips; }
    public void setTips(String tips) { this.tips = tips; }
    public String getAttend_str() { return attend_str; }
    public String getDeal_str() { return deal_str; }
    // the server sends 1/0
    public boolean getCan_add_visit() { return 1 == can_add_visit; }
    /**
     * Returned as the raw int, unlike can_add_visit, so callers compare it themselves.
     */
    public int getCan_view_detail() { return can_view_detail; }
    public void setCan_view_detail(int can_view_detail) { this.can_view_detail = can_view_detail; }
    public String getLatest_time() { return latest_time; }
    public void setLatest_time(String latest_time) { this.latest_time = latest_time; }
    public String getManager_name() { return manager_name; }
    public void setManager_name(String manager_name) { this.manager_name = manager_name; }
    /**
     * Null when the JSON had no customer_role object or the row was built in code, so check it
     * before reading its rights.
     */
    public CustomerRole getCustomer_role() { return customer_role; }

    /** Per-customer button rights (1 show, 0 hide; e_apply -1 shows the status text). */
    public static class CustomerRole implements Serializable {
        public int e_apply;
        public int e_clock_in;
        public int e_contact;
        public int e_visit;
    }
}
