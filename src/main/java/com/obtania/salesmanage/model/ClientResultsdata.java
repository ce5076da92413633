/*
 * Groups one customer's detail payload: the Client record, its visit, contact and call log lists,
 * and a ClientRole of int flags. Getters return the stored objects themselves, so callers edit
 * this holder's lists directly. Nothing is copied or null-checked.
 */
package com.obtania.salesmanage.model;

import java.util.List;

public class ClientResultsdata {
    Client customer;
    List<VsitLog> visit_logs_list;
    List<LinkMan> contact_list;
    List<CallLog> call_logs_list;
    public ClientRole customer_role;

    public Client getCustomer() {
        return customer;
    }

    public void setCustomer(Client customer) {
        this.customer = customer;
    }

    public List<VsitLog> getVisit_logs_list() {
        return visit_logs_list;
    }

    public void setVisit_logs_list(List<VsitLog> visit_logs_list) {
        this.visit_logs_list = visit_logs_list;
    }

    public List<LinkMan> getContact_list() {
        return contact_list;
    }

    public void setContact_list(List<LinkMan> contact_list) {
        this.contact_list = contact_list;
    }

    public List<CallLog> getCall_logs_list() {
        return call_logs_list;
    }

    public void setCall_logs_list(List<CallLog> call_logs_list) {
        this.call_logs_list = call_logs_list;
    }

    public ClientRole getCustomer_role() {
        return customer_role;
    }

    public void setCustomer_role(ClientRole customer_role) {
        this.customer_role = customer_role;
    }

    /**
     * ClientRole is a non-static inner class, so creating one needs an enclosing ClientResultsdata
     * instance. Its int fields default to 0.
     */
    public class ClientRole{
        public int e_apply;
        public int e_clock_in;
        public int e_contact;
        public int e_person;
        public int e_visit;
    }
}
