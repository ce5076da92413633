/*
 * Serializable holder for a list of CustomerInfo phone entries, with accessors and a debug string.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;
import java.util.List;

public class CustomerInfoList implements Serializable {
    // 联系电话
    public List<CustomerInfo> phone_list;

    public List<CustomerInfo> getPhone_list() {
        return phone_list;
    }

    public void setPhone_list(List<CustomerInfo> phone_list) {
        this.phone_list = phone_list;
    }

    /**
     * Element text comes from each CustomerInfo's own toString.
     */
    @Override
    public String toString() {
        return "CustomerInfoList{" +
                "phone_list=" + phone_list +
                '}';
    }
}
