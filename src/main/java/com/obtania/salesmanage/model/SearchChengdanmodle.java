/*
 * Carries a deal-customer search reply in the same shape as SingleCustomerModle; its row type only
 * subclasses that model's row, so each row can be passed wherever a SingleCustomerModle row is
 * expected.
 */
package com.obtania.salesmanage.model;

import java.util.List;

/** customerlist search response for deal customers; rows as in SingleCustomerModle. */
public class SearchChengdanmodle {
    private int result;
    private String message;
    private DataBean data;

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public DataBean getData() { return data; }

    public static class DataBean {
        private List<CustomersListBean> customers_list;

        public List<CustomersListBean> getCustomers_list() { return customers_list; }

        public static class CustomersListBean extends SingleCustomerModle.DataBean.CustomersListBean {
        }
    }
}
