/*
 * Values are filled only from parsing: every field has a getter, with no setters or constructor.
 */
package com.obtania.salesmanage.model;

/** Contact card shown by LinkmaninfoActivity (contactshow data.contact). */
public class Attn {
    private String contactname;
    private String jobtitle;
    private String email;
    private String mobile;
    /**
     * tel is one string here, unlike the list used in AddClientModle's CustomerBean.
     */
    private String tel;
    private String qq;
    private String imgs;
    private String addname;

    public String getContactname() { return contactname; }
    public String getJobtitle() { return jobtitle; }
    public String getEmail() { return email; }
    public String getMobile() { return mobile; }
    public String getTel() { return tel; }
    public String getQq() { return qq; }
    public String getImgs() { return imgs; }
    public String getAddname() { return addname; }
}
