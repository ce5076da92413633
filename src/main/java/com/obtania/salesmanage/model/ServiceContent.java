package com.obtania.salesmanage.model;

import java.io.Serializable;

/** A service content option of the visit-service form; handed to DialogActivity. */
public class ServiceContent implements Serializable {
    // key of service_content_list
    public String idStr;
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
