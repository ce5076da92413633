/*
 * Serializable holder for one customer record waiting for assignment, covering the application,
 * service person, review node, address and location. Every value, coordinates included, is stored
 * as a String. Getters and setters pass values through unchanged.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;

public class WaitAllotCustomer implements Serializable {

    private String oriderid;//授权id   审核页标识
    private String name;//申请编号   审核页标识
    private String customertypename;//客户类型
    private String salername;//服务人
    private String csname;//审核节点
    private String addr;//地址

    /**
     * gpsid, lat and lng are kept as Strings, so any map or distance use needs the caller to parse
     * them, and an empty or null value will not parse as a number.
     */
    private String gpsid;
    private String lat;//纬度
    private String lng;//经度

    private String officename;//客户经理
    private String cmname;//客户经理所属校区

    /**
     * The time is kept as the raw string given to the setter, with no date parsing or format check
     * here.
     */
    private String createtime;//申请时间

    public String getOriderid() {
        return oriderid;
    }

    public void setOriderid(String oriderid) {
        this.oriderid = oriderid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomertypename() {
        return customertypename;
    }

    public void setCustomertypename(String customertypename) {
        this.customertypename = customertypename;
    }

    public String getSalername() {
        return salername;
    }

    public void setSalername(String salername) {
        this.salername = salername;
    }

    public String getCsname() {
        return csname;
    }

    public void setCsname(String csname) {
        this.csname = csname;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getGpsid() {
        return gpsid;
    }

    public void setGpsid(String gpsid) {
        this.gpsid = gpsid;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getOfficename() {
        return officename;
    }

    public void setOfficename(String officename) {
        this.officename = officename;
    }

    public String getCmname() {
        return cmname;
    }

    public void setCmname(String cmname) {
        this.cmname = cmname;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}
