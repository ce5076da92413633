package com.obtania.salesmanage.model;

/** An account manager of the manager filter (accountcustomerlist data.account_list). */
public class ReManager {
    private String email;
    private String name;

    public String getEmail() { return email; }
    public String getName() { return name; }
}
