/*
 * Holds a customer's cid and name with its list of CustomerPhone entries, all with getters and
 * setters. The nested list serialises along with it because CustomerPhone is Serializable too.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;
import java.util.List;

/** One customer of the phone list (phonelist data.phone_list) with its numbers. */
public class CustomerInfo implements Serializable {
    private String cid;
    private String name;
    private List<CustomerPhone> tel_list;

    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<CustomerPhone> getTel_list() { return tel_list; }
    public void setTel_list(List<CustomerPhone> tel_list) { this.tel_list = tel_list; }
}
