/*
 * Holds a response envelope of result, message and a data payload. The payload's type_tree nests
 * TypeBean entries, each with k, v and a list of KVV pairs. All fields are public and unchecked,
 * and every class is Serializable.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;
import java.util.List;

public class AddContactRecordBeanWrapper implements Serializable {
    public String result;
    public String message;
    public AddContactRecordBean data;

    public static class AddContactRecordBean implements Serializable{

        public List<TypeBean> type_tree;
        public String cp_mobile_show;
        public String cp_name;
        public String cpb_top;
        public String cpb_id;
    }

    public static class TypeBean implements Serializable{

        public String k;
        public String v;
        public List<KVV> list;
    }

    public static class KVV implements Serializable{
        public String k;
        public String v;
    }
}
