package com.obtania.salesmanage.model;

import java.io.Serializable;

/** An account manager an order can be allotted to (accountorder data.account_list); handed to DialogActivity. */
public class Manager implements Serializable {
    private String uid;
    private String name;

    public String getUid() { return uid; }
    public String getName() { return name; }
}
