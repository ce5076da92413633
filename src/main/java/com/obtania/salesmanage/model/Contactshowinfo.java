/*
 * Holds result, message and data, each read-only through a getter; data is the parsed
 * ContactshowinfoData.
 */
package com.obtania.salesmanage.model;

/** contactshow response. */
public class Contactshowinfo {
    private int result;
    private String message;
    private ContactshowinfoData data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public ContactshowinfoData getData() { return data; }
}
