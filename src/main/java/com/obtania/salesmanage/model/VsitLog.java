/*
 * Plain holder for a visit log row, with String fields and their getters and setters. The fields
 * have no access modifier, so code in the same package can also read and write them directly.
 */
package com.obtania.salesmanage.model;

/**
 * Unlike VisitLog, this class does not implement Serializable.
 */
public class VsitLog {
    String id;
    String username;//服务人姓名
    String assistname;//协助人员姓名
    String type;//类型
    String visittime;//拜访时间
    String addtime;//添加时间

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAssistname() {
        return assistname;
    }

    public void setAssistname(String assistname) {
        this.assistname = assistname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVisittime() {
        return visittime;
    }

    public void setVisittime(String visittime) {
        this.visittime = visittime;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }
}
