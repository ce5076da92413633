/*
 * Holds only result and data; unlike the sibling responses, it has no message field.
 */
package com.obtania.salesmanage.model;

/** customershow response. */
public class ClientResults {
    private int result;
    private ClientResultsdata data;

    public int getResult() { return result; }
    public ClientResultsdata getData() { return data; }
}
