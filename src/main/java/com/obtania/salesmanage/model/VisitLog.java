/*
 * Serializable holder for one service-visit log entry, made of eight String fields with matching
 * getters and setters. The class does no parsing or checking.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;

/**
 * Every field starts as null and changes only through its setter; getters return the stored value
 * unchanged. The class implements Serializable without declaring a serialVersionUID, so Java
 * computes one from the class shape.
 */
public class VisitLog implements Serializable {

    private String id;
    private String service_uid_name;
    private String ta_cid;
    private String assist_uid_name;
    private String service_type_name;
    private String service_content_name;
    private String service_time;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getService_uid_name() {
        return service_uid_name;
    }

    public void setService_uid_name(String service_uid_name) {
        this.service_uid_name = service_uid_name;
    }

    public String getAssist_uid_name() {
        return assist_uid_name;
    }

    public void setAssist_uid_name(String assist_uid_name) {
        this.assist_uid_name = assist_uid_name;
    }

    public String getService_type_name() {
        return service_type_name;
    }

    public void setService_type_name(String service_type_name) {
        this.service_type_name = service_type_name;
    }

    public String getService_content_name() {
        return service_content_name;
    }

    public void setService_content_name(String service_content_name) {
        this.service_content_name = service_content_name;
    }

    public String getService_time() {
        return service_time;
    }

    public void setService_time(String service_time) {
        this.service_time = service_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * ta_cid's accessors come last, but they behave like all the others: plain read and write with
     * no conversion.
     */
    public String getTa_cid() {
        return ta_cid;
    }

    public void setTa_cid(String ta_cid) {
        this.ta_cid = ta_cid;
    }
}
