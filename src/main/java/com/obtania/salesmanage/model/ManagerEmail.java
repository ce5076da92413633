package com.obtania.salesmanage.model;

import java.io.Serializable;

/** An account manager a customer can be re-allotted to (account_email_list); handed to DialogActivity. */
public class ManagerEmail implements Serializable {
    private String email;
    private String name;

    public String getEmail() { return email; }
    public String getName() { return name; }
}
