/*
 * Holds a customer-list reply: an int result code, a message, and a data wrapper whose
 * customers_list carries the customer rows, all read through getters only.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** customerlist / nearbycustomer response. */
public class CustomersResult {
    private int result;
    private String message;
    private Data data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private List<Customers> customers_list;

        public List<Customers> getCustomers_list() { return customers_list; }
    }
}
