/*
 * Gson model of the add/edit-customer form response. It holds result and message, plus data with
 * the form's option lists and defaults: cities, customer types, status texts, levels, natures,
 * scales and regions. When editing, data also carries the existing customer. convert parses a JSON
 * string with a new Gson each call. Fields are matched by name, so they must keep the JSON key
 * spellings. The outer class and DataBean expose only getters; the option beans also have setters.
 */
package com.obtania.salesmanage.model;

import com.google.gson.Gson;
import com.obtania.salesmanage.ui.view.regionselectview.RegionBean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** addcustomer (add/edit-customer form) response. */
public class AddClientModle {
    private int result;
    private String message;
    private DataBean data;

    public static AddClientModle convert(String json) {
        // Gson fills private fields by reflection, without setters. A key missing from the JSON
        // leaves its field at the default: null for objects, 0 for int.
        return new Gson().fromJson(json, AddClientModle.class);
    }

    public int getResult() { return result; }
    public String getMessage() { return message; }
    public DataBean getData() { return data; }

    public static class DataBean {
        private String city_default_name;
        private int city_default_id;
        private List<CityListBean> city_list;
        private List<StatusListBean> status_list;
        private List<StatusTextBean> status_text;
        private String add_source;
        private String add_name;
        // 1 shows the customer-type row
        private int show_addto;
        private Map<String, String> customer_level;
        private List<String> customer_nature;
        private List<String> customer_scale;
        /**
         * Holds RegionBean entries, the same type AreaModel returns for sub-regions.
         */
        private List<RegionBean> customer_addr;
        // 1 locks name, contact and address
        private int customer_order_disabled;
        // the customer being edited, null when adding
        public CustomerBean customer;

        public String getCity_default_name() { return city_default_name; }
        public int getCity_default_id() { return city_default_id; }
        public List<CityListBean> getCity_list() { return city_list; }
        public List<StatusListBean> getStatus_list() { return status_list; }
        public List<StatusTextBean> getStatus_text() { return status_text; }
        public String getAdd_source() { return add_source; }
        public String getAdd_name() { return add_name; }
        public int getShow_addto() { return show_addto; }
        public Map<String, String> getCustomer_level() { return customer_level; }
        public List<String> getCustomer_nature() { return customer_nature; }
        public List<String> getCustomer_scale() { return customer_scale; }
        public List<RegionBean> getCustomer_addr() { return customer_addr; }
        public int getCustomer_order_disabled() { return customer_order_disabled; }

        /**
         * Serializable, like the two option beans below it, so instances can be put into a Bundle
         * or Intent extra.
         */
        public static class CityListBean implements Serializable {
            private String city_id;
            private String city_name;

            public String getCity_id() { return city_id; }
            public void setCity_id(String city_id) { this.city_id = city_id; }
            public String getCity_name() { return city_name; }
            public void setCity_name(String city_name) { this.city_name = city_name; }
        }

        /** A customer type (checkstatus) with how many more may be added (num null = no limit). */
        public static class StatusListBean implements Serializable {
            private int status;
            private String name;
            /**
             * Kept as a String, so a null from the server stays null instead of becoming 0 as an
             * int field would.
             */
            private String num;

            public int getStatus() { return status; }
            public void setStatus(int status) { this.status = status; }
            public String getName() { return name; }
            public void setName(String name) { this.name = name; }
            public String getNum() { return num; }
            public void setNum(String num) { this.num = num; }
        }

        public static class StatusTextBean implements Serializable {
            private String name;
            private String text;

            public String getName() { return name; }
            public String getText() { return text; }
        }

        /**
         * Not Serializable, unlike the option beans, and all public fields; Gson fills it the same
         * way as the rest.
         */
        public static class CustomerBean {
            public String cn_name;
            public String name;
            public String contactname;
            public String mobile;
            // [number] or [prefix, number]
            public List<String> tel;
            public String customer_province;
            public String customer_city;
            public String customer_district;
            public String customer_province_name;
            public String customer_city_name;
            public String customer_district_name;
            public String areaid;
            public String areaid_name;
            public String cn_addr;
            public String addr;
            public String factory_addr;
            public String custcityid;
            public String level;
            public String website;
            public String legal_person;
            public String c_establish;
            public String c_nature;
            public String c_scale;
            public String c_turnover;
            public String c_product;
            public String remarks;
            public String c_industry;
            public String curl;
            public String qq;
            public String email;
            /**
             * Coordinates are strings here; callers must parse them, and allow for null, before
             * using them as a position.
             */
            public String lat;
            public String lng;
            /**
             * A nested object that stays null when the JSON has no cc_extent.
             */
            public CcExtent cc_extent;
        }

        public static class CcExtent {
            public String channel_source;
            // JSON array (as a string) of image addresses
            public String source_credentials;
        }
    }
}
