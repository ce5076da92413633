/*
 * Carries a logistics-company profile for editing: a result code, then a data wrapper holding the
 * company record plus two plain string option lists. The company record nests three row kinds:
 * id/name pairs for branch cities and service zones, contact rows, and logistics-mode rows. The
 * id/name pairs are Serializable, so they can travel in Intent extras. Contact and logistics-mode
 * rows have setters, so an edit form can change them before they are sent back as JSON. Top-level
 * and company fields have getters only.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;
import java.util.List;

/** getlogisticsinfo response. */
public class EditLogisticsModel {
    private int result;
    private DataBean data;

    public int getResult() { return result; }
    public DataBean getData() { return data; }

    public static class DataBean {
        /**
         * Named data like the outer field, so a caller reaches the company record through
         * getData().getData().
         */
        private CompanyDataBean data;
        /**
         * Company-scale choices as plain strings; unlike the city and zone rows they carry no ids.
         */
        private List<String> company_scale;
        /**
         * Mode choices as strings; the company record's logistics_mode under the same key is a
         * list of LogisticsMode rows, not strings.
         */
        private List<String> logistics_mode;

        public CompanyDataBean getData() { return data; }
        public List<String> getCompany_scale() { return company_scale; }
        public List<String> getLogistics_mode() { return logistics_mode; }

        public static class CompanyDataBean {
            private String company_name;
            private String company_site;
            private String company_addr;
            private String industry;
            private String establishment_date;
            /**
             * Numeric-looking values such as this and registered_capital are held as text; a
             * caller doing arithmetic must parse them and cope with null or empty.
             */
            private String employees_num;
            private String registered_capital;
            private String certification;
            /**
             * Branch cities and service_zone both hold CommonInfo rows, so one id/name picker
             * result fits either list.
             */
            private List<CommonInfo> filiale_city;
            private List<CommonInfo> service_zone;
            private List<Contact> contacts;
            private List<LogisticsMode> logistics_mode;

            public String getCompany_name() { return company_name; }
            public String getCompany_site() { return company_site; }
            public String getCompany_addr() { return company_addr; }
            public String getIndustry() { return industry; }
            public String getEstablishment_date() { return establishment_date; }
            public String getEmployees_num() { return employees_num; }
            public String getRegistered_capital() { return registered_capital; }
            public String getCertification() { return certification; }
            public List<CommonInfo> getFiliale_city() { return filiale_city; }
            public List<CommonInfo> getService_zone() { return service_zone; }
            public List<Contact> getContacts() { return contacts; }
            public List<LogisticsMode> getLogistics_mode() { return logistics_mode; }

            /** A city or country {id, name}; goes through Intent extras. */
            public static class CommonInfo implements Serializable {
                /**
                 * Both id and name have setters, so a picker can build new entries rather than
                 * only read parsed ones.
                 */
                private String id;
                private String name;

                public String getId() { return id; }
                public void setId(String id) { this.id = id; }
                public String getName() { return name; }
                public void setName(String name) { this.name = name; }
            }

            /** Sent back as JSON (field names are the keys). */
            public static class Contact {
                /**
                 * Setters on all four fields let the edit form rewrite a contact in place;
                 * whatever the fields hold at send time is what gets serialized.
                 */
                private String contacts_name;
                private String tel;
                private String wechat;
                private String qq;

                public String getContacts_name() { return contacts_name; }
                public void setContacts_name(String contacts_name) { this.contacts_name = contacts_name; }
                public String getTel() { return tel; }
                public void setTel(String tel) { this.tel = tel; }
                public String getWechat() { return wechat; }
                public void setWechat(String wechat) { this.wechat = wechat; }
                public String getQq() { return qq; }
                public void setQq(String qq) { this.qq = qq; }
            }

            /** Sent back as JSON (field names are the keys). */
            public static class LogisticsMode {
                /**
                 * Same key as the option list in DataBean, but here it is the single chosen mode
                 * of one row, next to its volume and amount as text.
                 */
                private String logistics_mode;
                private String export_volume;
                private String export_amount;

                public String getLogistics_mode() { return logistics_mode; }
                public void setLogistics_mode(String logistics_mode) { this.logistics_mode = logistics_mode; }
                public String getExport_volume() { return export_volume; }
                public void setExport_volume(String export_volume) { this.export_volume = export_volume; }
                public String getExport_amount() { return export_amount; }
                public void setExport_amount(String export_amount) { this.export_amount = export_amount; }
            }
        }
    }
}
