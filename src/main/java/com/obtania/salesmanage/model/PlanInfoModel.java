package com.obtania.salesmanage.model;

import java.io.Serializable;

/** A plan entry of a day (accountcplinfo am_list/pm_list). */
public class PlanInfoModel implements Serializable {
    private String id;
    private String name;

    public String getId() { return id; }
    public String getName() { return name; }
}
