/*
 * Holds result and message, with data as a CustomerInfoList, all read-only through getters.
 */
package com.obtania.salesmanage.model;

/** phonelist response. */
public class CustomerPhoneResult {
    private int result;
    private String message;
    private CustomerInfoList data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public CustomerInfoList getData() { return data; }
}
