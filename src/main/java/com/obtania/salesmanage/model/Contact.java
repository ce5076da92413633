/*
 * Holds a contact's id, name, job title and reach details, all strings with getters and setters.
 * It also carries two booleans that hold app-side state.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;

/** A customer's contact person; goes through Intent extras. */
public class Contact implements Serializable {
    private String id;
    private String contactname;
    private String jobtitle;
    private String mobile;
    private String tel;
    private String qq;
    private String email;
    // set by the app for entries of master_contact_list
    private boolean maincontact;
    // selection state in the choose-contact list
    public boolean checked;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getContactname() { return contactname; }
    public void setContactname(String contactname) { this.contactname = contactname; }
    public String getJobtitle() { return jobtitle; }
    public void setJobtitle(String jobtitle) { this.jobtitle = jobtitle; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getQq() { return qq; }
    public void setQq(String qq) { this.qq = qq; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public boolean isMaincontact() { return maincontact; }
    public void setMaincontact(boolean maincontact) { this.maincontact = maincontact; }
}
