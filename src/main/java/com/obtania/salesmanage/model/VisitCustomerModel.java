/*
 * Data holder for one visit record, with fields for list and detail display, kept private behind
 * matching getter and setter pairs. The class does no parsing, checking or defaulting, so every
 * field stays null until its setter is called. toString prints each private field in declaration
 * order. The public followvisit_name field at the end has no accessors and is left out of
 * toString.
 */
package com.obtania.salesmanage.model;

import java.util.HashMap;

/**
 * 拜访客户详情
 */

public class VisitCustomerModel {
    private String id;//列表是拜访id,展示ID
    private String cid;//跳转cid
    private String visit_status;//列表 拜访状态
    private String visit_status_name;//列表 拜访状态名称


    private String customer_name;//列表展示
    private String uid;//列表展示
    /**
     * Like every other value here it is stored as a String with no format check, even where it
     * holds an id or a number.
     */
    private String assist_uid;
    private String visittime;//列表展示

    private String customers_cnname;
    private String customers_name;//详情展示
    private String nowuser;//详情展示
    private String customers_checkstatus;//详情展示
    private String attentednum;//详情展示
    /**
     * Held as a String even though it is a number, so any numeric comparison needs a conversion by
     * the caller.
     */
    private String level;//级别号
    private String customer_level;//级别名称
    private String c_reviewstatus;//是否续约审核中
    private String c_adderuid;
    private String visit_service;
    private String custcityid;
    private String uid_name;
    private String assist_name;
    private String student_name;
    private String c_uid;
    //按钮权限
    private HashMap<String, Integer> btn_jurisdiction;

    /**
     * Each getter returns the field as stored, with no fallback, so an unset field returns null.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getVisit_status() {
        return visit_status;
    }

    public void setVisit_status(String visit_status) {
        this.visit_status = visit_status;
    }

    public String getVisit_status_name() {
        return visit_status_name;
    }

    public void setVisit_status_name(String visit_status_name) {
        this.visit_status_name = visit_status_name;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAssist_uid() {
        return assist_uid;
    }

    public void setAssist_uid(String assist_uid) {
        this.assist_uid = assist_uid;
    }

    public String getVisittime() {
        return visittime;
    }

    public void setVisittime(String visittime) {
        this.visittime = visittime;
    }

    public String getCustomers_cnname() {
        return customers_cnname;
    }

    public void setCustomers_cnname(String customers_cnname) {
        this.customers_cnname = customers_cnname;
    }

    public String getCustomers_name() {
        return customers_name;
    }

    public void setCustomers_name(String customers_name) {
        this.customers_name = customers_name;
    }

    public String getNowuser() {
        return nowuser;
    }

    public void setNowuser(String nowuser) {
        this.nowuser = nowuser;
    }

    public String getCustomers_checkstatus() {
        return customers_checkstatus;
    }

    public void setCustomers_checkstatus(String customers_checkstatus) {
        this.customers_checkstatus = customers_checkstatus;
    }

    public String getAttentednum() {
        return attentednum;
    }

    public void setAttentednum(String attentednum) {
        this.attentednum = attentednum;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getCustomer_level() {
        return customer_level;
    }

    public void setCustomer_level(String customer_level) {
        this.customer_level = customer_level;
    }

    public String getC_reviewstatus() {
        return c_reviewstatus;
    }

    public void setC_reviewstatus(String c_reviewstatus) {
        this.c_reviewstatus = c_reviewstatus;
    }

    public String getC_adderuid() {
        return c_adderuid;
    }

    public void setC_adderuid(String c_adderuid) {
        this.c_adderuid = c_adderuid;
    }

    public String getVisit_service() {
        return visit_service;
    }

    public void setVisit_service(String visit_service) {
        this.visit_service = visit_service;
    }

    public String getCustcityid() {
        return custcityid;
    }

    public void setCustcityid(String custcityid) {
        this.custcityid = custcityid;
    }

    public String getUid_name() {
        return uid_name;
    }

    public void setUid_name(String uid_name) {
        this.uid_name = uid_name;
    }

    public String getAssist_name() {
        return assist_name;
    }

    public void setAssist_name(String assist_name) {
        this.assist_name = assist_name;
    }

    public String getStudent_name() {
        return student_name;
    }

    public void setStudent_name(String student_name) {
        this.student_name = student_name;
    }

    public String getC_uid() {
        return c_uid;
    }

    public void setC_uid(String c_uid) {
        this.c_uid = c_uid;
    }

    /**
     * Returns the stored map reference itself, so changes made through it show up in this object.
     */
    public HashMap<String, Integer> getBtn_jurisdiction() {
        return btn_jurisdiction;
    }

    /**
     * Stores the given reference without copying, and a null argument clears the permissions.
     */
    public void setBtn_jurisdiction(HashMap<String, Integer> btn_jurisdiction) {
        this.btn_jurisdiction = btn_jurisdiction;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so an unset field prints as 'null', and the map
        // prints through its own toString inside quotes.
        return "VisitCustomerModel{" +
                "id='" + id + '\'' +
                ", cid='" + cid + '\'' +
                ", visit_status='" + visit_status + '\'' +
                ", visit_status_name='" + visit_status_name + '\'' +
                ", customer_name='" + customer_name + '\'' +
                ", uid='" + uid + '\'' +
                ", assist_uid='" + assist_uid + '\'' +
                ", visittime='" + visittime + '\'' +
                ", customers_cnname='" + customers_cnname + '\'' +
                ", customers_name='" + customers_name + '\'' +
                ", nowuser='" + nowuser + '\'' +
                ", customers_checkstatus='" + customers_checkstatus + '\'' +
                ", attentednum='" + attentednum + '\'' +
                ", level='" + level + '\'' +
                ", customer_level='" + customer_level + '\'' +
                ", c_reviewstatus='" + c_reviewstatus + '\'' +
                ", c_adderuid='" + c_adderuid + '\'' +
                ", visit_service='" + visit_service + '\'' +
                ", custcityid='" + custcityid + '\'' +
                ", uid_name='" + uid_name + '\'' +
                ", assist_name='" + assist_name + '\'' +
                ", student_name='" + student_name + '\'' +
                ", c_uid='" + c_uid + '\'' +
                ", btn_jurisdiction='" + btn_jurisdiction + '\'' +
                '}';
    }

    /**
     * Public and written directly, with no getter or setter, and not part of toString.
     */
    public String followvisit_name;
}
