/*
 * Read-only holder of cid, cp_id, contact name and phone, all strings. Each number carries its own
 * cid alongside cp_id.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;

/** One number of a phone-list customer. */
public class CustomerPhone implements Serializable {
    private String cid;
    private String cp_id;
    private String contactname;
    private String phone;

    public String getCid() { return cid; }
    public String getCp_id() { return cp_id; }
    public String getContactname() { return contactname; }
    public String getPhone() { return phone; }
}
