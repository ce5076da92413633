/*
 * Holds a single Attn contact behind a plain getter and setter.
 */
package com.obtania.salesmanage.model;

public class ContactshowinfoData {
    Attn contact;

    public Attn getContact() {
        return contact;
    }

    public void setContact(Attn contact) {
        this.contact = contact;
    }

}
