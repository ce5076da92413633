/*
 * Models a map customer search response: result and message strings plus a Result payload of
 * customers and filter lists. convertDataSource parses the raw response text separately with
 * org.json, turning each key of data.data_source into a DataSourceBean. All nested classes here
 * are static and Serializable, so they need no outer instance.
 */
package com.obtania.salesmanage.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NewMapSearchBean implements Serializable {

    public String result;
    public Result data;
    public String message;

    public static List<DataSourceBean> convertDataSource(String responseStr) {
        List<DataSourceBean> list = new ArrayList<>();
        // Null text, unparsable JSON, or a missing data or data_source object each yield an empty
        // list instead of an error.
        if (responseStr == null) return list;
        JSONObject jsonObject = null;
        try {
            JSONObject _response = new JSONObject(responseStr);
            jsonObject = _response.optJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject == null) return list;
        jsonObject = jsonObject.optJSONObject("data_source");
        if (jsonObject == null) return list;
        Iterator<String> keySet = jsonObject.keys();
        while (keySet.hasNext()) {
            String key = keySet.next();
            DataSourceBean bean = new DataSourceBean();
            // The key becomes value and the mapped text becomes name: {"data_source":{"7":"Fair"}}
            // under data yields one bean with value 7 and name Fair.
            bean.name = jsonObject.optString(key, "");
            bean.value = key;
            list.add(bean);
        }
        return list;
    }

    public static class Result implements Serializable {
        public List<Customer> customers;
        public List<CityBean> city_list;
        public List<CheckStatusBean> checkstatus_list;
        public List<AddClientModle.DataBean.StatusListBean> status_list;
        public LevelBean level_list;
        public List<DataSourceBean> dataSourceList;
    }

    public static class Customer implements Serializable {
        public String cid;
        public String name;
        public String add_plan;
        public String c_addr;
        public String contactname, mobile, tel;
        /**
         * lat, lng and distance are strings, so callers must convert them before using them as
         * numbers.
         */
        public String lat;
        public String lng;
        public String checkstatus_name;
        public String e_clock_in;
        public String distance;
        public VisitLog visit_log;
        public TelLog tel_log;
        public String sale_name;
        public String manager_uid_name;
        public boolean isLoadMoreFlag = false;
    }

    public static class VisitLog implements Serializable {
        public String visit_num;
        public String sale_num;
    }

    public static class TelLog implements Serializable {
        public String num;
        public String on_rate;
    }

    public static class CityBean implements Serializable {
        public String areaid;
        public String name;
    }

    public static class CheckStatusBean implements Serializable {
        public String key;
        public String name;
    }


    public static class LevelBean implements Serializable {
        @SerializedName("1")
        public String _1;
        @SerializedName("2")
        public String _2;
        @SerializedName("3")
        public String _3;
        @SerializedName("4")
        public String _4;
        @SerializedName("5")
        public String _5;
        @SerializedName("6")
        public String _6;
        @SerializedName("7")
        public String _7;
        @SerializedName("8")
        public String _8;
        @SerializedName("9")
        public String _9;
    }

    public static class DataSourceBean implements Serializable {
        /**
         * checked starts false, and convertDataSource leaves it that way.
         */
        public boolean checked = false;
        public String name;
        public String value;
    }
}
