package com.obtania.salesmanage.model;

import java.io.Serializable;

/** A service type option of the visit-service form; handed to DialogActivity. */
public class ServiceType implements Serializable {
    // key of service_type_list
    public String idStr;
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
