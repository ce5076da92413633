/*
 * Holds result and message, with data as a flat list of RegionBean entries, the same type
 * AddClientModle uses for customer_addr.
 */
package com.obtania.salesmanage.model;

import com.obtania.salesmanage.ui.view.regionselectview.RegionBean;

import java.util.List;

/** getnextregion response: the sub-regions of a region. */
public class AreaModel {
    private int result;
    private String message;
    private List<RegionBean> data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public List<RegionBean> getData() { return data; }
}
