package com.obtania.salesmanage.model;

import java.io.Serializable;

/** The customer of today's first clock-in, cached (serialised) in preferences until the second one. */
public class CenterDetails implements Serializable {
    private String cid;
    private String name;
    private String addre;
    private double lat;
    private double lng;
    // day of month of the clock-in
    private String time;
    // true until the leave reminder is answered
    private boolean bool = true;

    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAddre() { return addre; }
    public void setAddre(String addre) { this.addre = addre; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public boolean isBool() { return bool; }
    public void setBool(boolean bool) { this.bool = bool; }
}
