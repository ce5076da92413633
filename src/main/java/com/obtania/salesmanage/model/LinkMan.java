package com.obtania.salesmanage.model;

/** A contact row of a customer detail page (contact_list). */
public class LinkMan {
    private String id;
    private String contactname;
    private String mobile;
    private String tel;

    public String getId() { return id; }
    public String getContactname() { return contactname; }
    public String getMobile() { return mobile; }
    public String getTel() { return tel; }
}
